/*
 * Holds a frame as a header byte array, a sequence of data lines and a closing byte, and prints it
 * as CRLF-separated debug text.
 */
package SDG.MDAS.data;

import obrato.util.HexSpanner;

public class IECData {
    public byte[] cmd;
    public IECDataLine[] lines;
    public byte endByte;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Head:").append(HexSpanner.bytes2Debug(cmd)).append("\r\n");
        // Needs lines to be non-null.
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i]).append("\r\n");

        }
        sb.append("end byte:").append(HexSpanner.byte2Debug(endByte)).append("\r\n");
        return sb.toString();
    }
}
