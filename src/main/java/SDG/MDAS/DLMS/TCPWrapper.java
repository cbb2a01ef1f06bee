/*
 * Frames payloads for a stream link with an 8-byte header and unwraps the single framed reply. The
 * header holds 0x00 0x01, the client address, the server address and the payload length, each as
 * two big-endian bytes. request uses the addresses given at construction and a header buffer kept
 * on the instance, while requestStatic does the same with streams and addresses passed per call.
 * Both wait, drain stale input, write, then check the reply's version bytes and addresses before
 * reading exactly the stated number of payload bytes. keepalive and close do nothing, and the
 * timeout is only stored and returned.
 */
package SDG.MDAS.DLMS;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class TCPWrapper extends DataLink {
	InputStream is;
	DataInputStream dis;
	OutputStream os;

	public static final int Management = 1;
	public static final int PublicClient = 16;

	/**
	 * Address written into the client field of each header and expected back in the reply;
	 * separate from DataLink.clientNum.
	 */
	int clientAddr;

	public static TCPWrapper open(InputStream is, OutputStream os, int serverAddrs, int clientAddr) {
		return new TCPWrapper(is, os, serverAddrs, clientAddr);
	}

	TCPWrapper(InputStream is, OutputStream os, int serverAddrs, int clientAddr) {
		System.out.println("serverLowerAddr is "+serverAddrs);
		System.out.println("clientAddr is "+clientAddr);
		this.is = is;
		this.os = os;
		this.dis = new DataInputStream(is);
		this.serverLowerAddr = serverAddrs;
		this.clientAddr = clientAddr;
		// Header buffer reused by every request call on this instance; each call overwrites all 8
		// bytes.
		hbuf = new byte[8];
	}

	int serverLowerAddr;
	byte[] hbuf = null;

	public byte[] request(byte[] data) throws IOException 
	{
		try
		{
			// Pause before each exchange; an interrupt restores the thread's flag and surfaces as
			// InterruptedIOException, so callers only need to handle IOException.
			Thread.sleep(800);
		}
		catch(InterruptedException e){ Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
		// discard any stale input before sending
		while(is.available() > 0)
		{
			// Inner loop empties what is buffered now; the outer loop then sleeps and rechecks, so
			// sending starts only after an 800 ms window with no new bytes.
			while(is.available() > 0)
			{
				is.read();
			}
			
			try
			{
				Thread.sleep(800);
			}
			catch(InterruptedException e){ Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
		}
		
		hbuf[0] = 0x00;
		hbuf[1] = 0x01;
		// Only the low 16 bits are sent, high byte first; e.g. clientAddr 16 gives 0x00 0x10.
		hbuf[2] = (byte)((clientAddr >> 8) & 0xff);
		hbuf[3] = (byte)(clientAddr & 0xff);
		hbuf[4] = (byte)((serverLowerAddr >> 8) & 0xff);
		hbuf[5] = (byte)(serverLowerAddr & 0xff);
		// Payload length, high byte first; e.g. a 300-byte payload gives 0x01 0x2C, and lengths
		// above 65535 keep only their low 16 bits.
		hbuf[6] = (byte)((data.length >> 8) & 0xff);
		hbuf[7] = (byte)(data.length & 0xff);

		byte[] buf = new byte[hbuf.length + data.length];

		System.arraycopy(hbuf, 0, buf, 0, hbuf.length);
		System.arraycopy(data, 0, buf, hbuf.length, data.length);

		System.out.println("Request:");
		HDLC.printBytesAsHex(buf, true);
		System.out.println("");

		os.write(buf);
		os.flush();
		
		{
			System.out.println("Sent:");
			for(int i = 0; i < buf.length; i++){
				String s = Integer.toString(buf[i]&0xff, 16);
				while(s.length()<2)
					s = "0"+s;
				System.out.print(" "+s);
			}
			System.out.println("");
			System.out.println("send " + (hbuf.length + data.length) + " bytes");
			System.out.println("available is: "+is.available());
		}

		// Leading 0xFE bytes are skipped, printing one "0" each; end of stream reads as -1, which
		// masks to 0xFF and fails the version check.
		int v= is.read() & 0xff;
		while(v == 0xfe)
		{
			System.out.print("0");
			v= is.read() & 0xff;
		}
		if(v != 0x00){
			throw new IOException("DLMS version Corruption1 "+v);
		}
		v= is.read() & 0xff;
		if(v != 0x01){
			throw new IOException("DLMS version Corruption2 "+v);
		}
				

		// The reply carries the server address before the client address, the reverse of the
		// request order; dis reads from the same stream without buffering, so it continues right
		// after the bytes read above.
		int saddr = dis.readUnsignedShort();
		if(saddr != serverLowerAddr){
			throw new IOException("Server adr corruption "+saddr +" instead of "+serverLowerAddr);
		}

		int caddr = dis.readUnsignedShort();
		if(caddr != clientAddr){
			throw new IOException("Client adr corruption "+caddr +" instead of "+clientAddr);
		}

		// readFully blocks until all dataLength bytes arrive or throws EOFException if the stream
		// ends first; a length of 0 returns an empty array.
		int dataLength = dis.readUnsignedShort();

		byte[] recv = new byte[dataLength];
		dis.readFully(recv);

		System.out.println("\r\nReceived:");
		HDLC.printBytesAsHex(recv, true);
		System.out.println();
		return recv;
	}
	
	/**
	 * Same exchange as request, but it allocates its own header buffer and DataInputStream on
	 * every call and compares the reply against the passed addresses.
	 */
	public static byte[] requestStatic(byte[] data, InputStream is, OutputStream os, 
		int serverAddrs, int clientAddr) throws IOException 
	{
		byte hbuf[] = new byte[8];
		DataInputStream dis = new DataInputStream(is);
		
		try
		{
			Thread.sleep(800);
		}
		catch(InterruptedException e){ Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
		// discard any stale input before sending
		while(is.available() > 0)
		{
			while(is.available() > 0)
			{
				is.read();
			}
			
			try
			{
				Thread.sleep(800);
			}
			catch(InterruptedException e){ Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
		}
		
		hbuf[0] = 0x00;
		hbuf[1] = 0x01;
		hbuf[2] = (byte)((clientAddr >> 8) & 0xff);
		hbuf[3] = (byte)(clientAddr & 0xff);
		hbuf[4] = (byte)((serverAddrs >> 8) & 0xff);
		hbuf[5] = (byte)(serverAddrs & 0xff);
		hbuf[6] = (byte)((data.length >> 8) & 0xff);
		hbuf[7] = (byte)(data.length & 0xff);

		byte[] buf = new byte[hbuf.length + data.length];

		System.arraycopy(hbuf, 0, buf, 0, hbuf.length);
		System.arraycopy(data, 0, buf, hbuf.length, data.length);

		System.out.println("Request:");
		HDLC.printBytesAsHex(buf, true);
		System.out.println("");

		os.write(buf);
		os.flush();
		
		{
			System.out.println("Sent:");
			for(int i = 0; i < buf.length; i++){
				String s = Integer.toString(buf[i]&0xff, 16);
				while(s.length()<2)
					s = "0"+s;
				System.out.print(" "+s);
			}
			System.out.println("");
			System.out.println("send " + (hbuf.length + data.length) + " bytes");
			System.out.println("available is: "+is.available());
			
		}

		int v= is.read() & 0xff;
		while(v == 0xfe)
		{
			System.out.print("0");
			v= is.read() & 0xff;
		}
		if(v != 0x00){
			throw new IOException("DLMS version Corruption1 "+v);
		}
		v= is.read() & 0xff;
		if(v != 0x01){
			throw new IOException("DLMS version Corruption2 "+v);
		}
				

		int saddr = dis.readUnsignedShort();
		if(saddr != serverAddrs){
			throw new IOException("Server adr corruption "+saddr +" instead of "+serverAddrs);
		}

		int caddr = dis.readUnsignedShort();
		if(caddr != clientAddr){
			throw new IOException("Client adr corruption "+caddr +" instead of "+clientAddr);
		}

		int dataLength = dis.readUnsignedShort();

		byte[] recv = new byte[dataLength];
		dis.readFully(recv);

		System.out.println("\r\nReceived:");
		HDLC.printBytesAsHex(recv, true);
		System.out.println();
		return recv;
	}

	public void keepalive() throws IOException {

	}

	public void close() throws IOException {

	}
	
	/**
	 * Milliseconds, defaulting to one minute.
	 */
	int timeout = 60000;
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}


}
