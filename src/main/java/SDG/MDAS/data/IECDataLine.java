/*
 * Holds one function code plus its parameter byte arrays and prints them as a single debug line.
 */
package SDG.MDAS.data;

import obrato.util.HexSpanner;

public class IECDataLine {
    public byte[] func;
    public byte[][] params;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Func:").append(func == null ? "null" : HexSpanner.bytes2Debug(func));
        // Needs params to be non-null, though single entries may be null and print as "null".
        for (int i = 0; i < params.length; i++) {
            sb.append(";Param ").append(i).append(":").append(params[i] == null ? "null" : HexSpanner.bytes2Debug(params[i]));
        }
        return sb.toString();
    }
}
