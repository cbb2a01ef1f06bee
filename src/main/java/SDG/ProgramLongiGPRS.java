/*
 * Command-line tool that sets a meter's APN and IP:port over a serial port. main first opens the
 * port at 300 baud 7E1 and runs a sign-on through IEC61107, then reopens it at 9600 8N1 and opens
 * a Cosem session on it. It reads the APN object and writes the argument only if it differs, then
 * reads attribute 6 of a second object and writes IP:2248 only if that differs. The static
 * serialPort, in and out are shared by the JSSC stream adapters and the raw-frame helpers, each of
 * which writes a fixed frame and collects the reply with getHDLC.
 */
package SDG;

import SDG.MDAS.DLMS.Cosem;
import SDG.MDAS.DLMS.HDLC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import jssc.SerialPort;

public class ProgramLongiGPRS {
	
	/**
	 * 1.a what is the comport?
	 * 1.b the meter Serial number is?
	 * 1.c what is the apn?
	 * 1.d What is the IP address?
	 */
	public static void main(String[] args)
	{
		try
		{
			// Fewer than four arguments prints usage and exits with status 1; any extra arguments
			// are ignored.
			if(args.length < 4)
			{
				System.out.println(
					"run like this:\r\n" +
					"PLONGI.bat [comport] [meter] [apn] [IP]\r\n" +
					"e.g. \r\n" +
					"PLONGI.bat COM1 190800081513 internet 203.0.113.50\r\n\r\n" 
				);
				System.exit(1);
			}
			
			String comport = args[0];
			String meter = args[1];
			String apn = args[2];
			String IP = args[3];
			
			System.out.println("Going to use COM port: "+comport);
			System.out.println("Going to use Meter Serial number: "+meter);
			System.out.println("Going to use APN: "+apn);
			System.out.println("Going to use IP: "+IP);
			try
			{
				serialPort = new SerialPort(comport);
				serialPort.openPort();
				serialPort.setParams(SerialPort.BAUDRATE_300,SerialPort.DATABITS_7,SerialPort.STOPBITS_1,SerialPort.PARITY_EVEN);
				in = new JSSCInputStream();
				out = new JSSCOutputStream();
				
				System.out.println("serial port connected 300 baud "+comport);
				
				// Any failure in this low-speed sign-on is printed and the code still goes on to
				// reopen the port at 9600 baud.
				IEC61107 iec = new IEC61107(out, in);
				iec.flushInput(false);
				iec.setStage("read meter number and version");
				iec.writeLineAR("/?!".getBytes());
			    iec.readLine((byte)0x0A);
			    iec.setStage("negotiate baud rate");
			    iec.writeLine(new byte[] {(byte)0x06, (byte)0x32, (byte)0x35, (byte)0x32});          
			    iec.flushInput(false);
			}
			catch(Exception e){System.out.println("Going to except1"); e.printStackTrace();}
			System.out.println("init ok");
			try
			{
				// Errors closing the old port are ignored so that reopening at the new speed is
				// always attempted.
				serialPort.closePort();
			}
			catch(Exception e){}
			serialPort = new SerialPort(comport);
			serialPort.openPort();
			serialPort.setParams(SerialPort.BAUDRATE_9600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
			in = new JSSCInputStream();
			out = new JSSCOutputStream();
			
			System.out.println("serial port connected 9600 baud "+comport);
			
			Cosem cosem = Cosem.openCosem(true, 394745, 17, "12345678", in, out, meter, 14);
			byte[] apnx = (byte[])cosem.GET(45, new byte[]{ 0, 0 ,0x19, 4, 0, (byte)0xff});
			
			// Uses the platform default charset; the exact comparison below means any extra byte
			// or case difference causes a SET.
			String apnStr = new String(apnx);
			
			System.out.println("\r\n and the apn is: "+apnStr);
			
			if(!apnStr.equals(apn))
			{
				cosem.SET(45, new byte[]{ 0, 0 ,0x19, 4, 0, (byte)0xff}, apn.getBytes());
			}
			else
			{
				System.out.println("correct APN");
			}
			
			byte[] obis = new byte[]{ 0, 0 ,2, 1, 0, (byte)0xff};
			// This GET form returns an array whose first element holds the current "ip:port" text
			// as bytes.
			Object[] replies = (Object[])cosem.GET(29, obis, 6);
			String ipAndPort = new String((byte[])replies[0]);
			
			System.out.println("IP:PORT: "+ipAndPort);
			
			String ipAndPortCorrect = IP+":"+2248;
			
			if(!ipAndPort.equals(ipAndPortCorrect))
			{
				byte[] setTarget = new byte[]
				{
					(byte)0x01,(byte)0x01,(byte)0x09
				};
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				baos.write(setTarget);
				baos.write(ipAndPortCorrect.length());
				baos.write(ipAndPortCorrect.getBytes());
				baos.flush();
				
				cosem.SET(29, obis, null, 6, baos.toByteArray());
			}
			else
			{
				System.out.println("correct IP");
			}
			
			System.out.println("Done Programming");
		}
		catch(Exception e){System.out.println("Going to except2"); e.printStackTrace();}
		finally
		{
			try
			{
				// Runs after success or failure, so the exit status is 0 even when programming
				// failed; if logout throws, System.exit is skipped and main just returns.
				logout();
				System.exit(0);
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Plain holder for a connection type code, endpoint, sockets and streams, with no behavior of
	 * its own.
	 */
	public static class ConnectionInfo
	{

		public static final int TYPE_TCP = 1;
		public static final int TYPE_TCPSERVER = 2;
		public static final int TYPE_COM = 3;
		public static final int TYPE_STD = 4;

		public int type;
		public String ip;
		public int port;

		public Socket socket;
		public ServerSocket server;

		public InputStream is;
		public OutputStream os;
	}
	
	/**
	 * Shared by both adapters and all helpers; either adapter's close sets it to null under
	 * serialLock.
	 */
	public static SerialPort serialPort = null;
	
	public static Object serialLock = new Object();
	
	public static InputStream in = null;
	
	public static OutputStream out = null;
	
	static class JSSCInputStream extends InputStream
	{
		public JSSCInputStream()
		{
		}
		
		public int read() throws IOException
		{
			try
			{
				// jssc readBytes waits for the byte, so this never returns -1; port errors become
				// IOException.
				return serialPort.readBytes(1)[0]&0xff;
			}
			catch(Exception e)
			{
				throw new IOException(e);
			}
		}
		
		public int read(byte[] buf) throws IOException
		{
			return read(buf, 0, buf.length);
		}
	
		public int read(byte[] buf, int off, int len) throws IOException
		{
			try
			{
				// Waits for len bytes; the copy is clipped to the number actually returned.
				byte[] bts = serialPort.readBytes(len);
				if (bts.length < len)
				{
					len = bts.length;
				}
				System.arraycopy(bts, 0, buf, off, len);
				return len;
			}
			catch(Exception e)
			{
				throw new IOException(e);
			}
		}
	
		public long skip(long n) throws IOException
		{
			try
			{
				// Reads and discards n bytes; n is cast to int.
				return serialPort.readBytes((int) n).length;
			}
			catch(Exception e)
			{
				throw new IOException(e);
			}
		}

		public int available() throws IOException
		{
			try
			{
				return serialPort.getInputBufferBytesCount();
			}
			catch(Exception e)
			{
				throw new IOException(e);
			}
		}
		
		/**
		 * Closes the port shared with the output adapter, so closing either stream closes both,
		 * and the null check makes a second close do nothing.
		 */
		public void close() throws IOException
		{
			try
			{
				synchronized (serialLock)
				{
					if ( serialPort != null )
					{
						serialPort.closePort();
						serialPort = null;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	static class JSSCOutputStream extends OutputStream
	{
		public JSSCOutputStream()
		{
		}
		
		public void write(int b) throws IOException
		{
			try
			{
				serialPort.writeByte((byte)b);
			}
			catch(Exception e)
			{
				throw new IOException(e);
			}
		}
		
		public void write(byte[] buf) throws IOException
		{
			try
			{				
				serialPort.writeBytes(buf);
			}
			catch(Exception e)
			{
				throw new IOException(e);
			}
		}
	
		public void write(byte[] buf, int off, int len)
			throws IOException
		{
			// Copies the requested slice, because the port write takes a whole array.
			byte[] bts = new byte[len];
			System.arraycopy(buf, off, bts, 0, len);
			write(bts);
		}

		/**
		 * Nothing to do, since each write goes straight to the port.
		 */
		public void flush() throws IOException
		{
		}
		
		public void close() throws IOException
		{
			try
			{
				synchronized (serialLock)
				{
					if ( serialPort != null )
					{
						serialPort.closePort();
						serialPort = null;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	
    /**
     * Sends a fixed frame and reports true if getHDLC collected any reply bytes; init, login and
     * logout all follow this pattern.
     */
    static boolean init() throws Exception {
	    out.write(HDLC.getHexStringAsBytes("7EA00A003016F32393C5877E"));
	    out.flush();
	    long end = System.currentTimeMillis()+17000;
	    byte[] response = getHDLC(in);
	    if(response.length>0)  {
	        return true;
	    }
	    return false;
	}

	static boolean login() throws Exception {
	    out.write(HDLC.getHexStringAsBytes("7EA047003016F323101FD8E6E6006036A1090607608574050801018A0207808B0760857405080201AC0A80083132333435363738BE10040E01000000065F1F0400007E1F04b0d0F57E"));
	    out.flush();
	    long end = System.currentTimeMillis()+17000;
	    byte[] response = getHDLC(in);
	    if(response.length>0)  {
	        return true;
	    }
	    return false;
	}
	
	static boolean logout() throws Exception {
	    out.write(HDLC.getHexStringAsBytes("7EA00A003016F32353C9417E"));
	    out.flush();
	    long end = System.currentTimeMillis()+17000;
	    byte[] response = getHDLC(in);
	    if(response.length>0)  {
	        return true;
	    }
	    return false;
	}
	
	
	
	static boolean readApn() throws Exception {
		out.write(HDLC.getHexStringAsBytes("7EA01C003016F3233242DEE6E600C00181002D0000190400FF0200BC1C7E"));
		out.flush();
		long end = System.currentTimeMillis()+17000;
		boolean ok = false;
		byte[] hdlc = getHDLC(in);
		// Keeps the bytes after the first 20 and drops the last 3; a reply shorter than 23 bytes
		// gives a negative length and the String constructor throws.
		String apn = new String(hdlc, 20, hdlc.length-3-20);
		System.out.println("APN: "+apn);
		return ok;
	}
	
	/**
	 * Collects one frame until its stated length is reached or no byte arrives before a deadline
	 * 10 seconds from the call, returning whatever arrived, possibly nothing.
	 */
	static byte[] getHDLC(InputStream is) throws Exception {
	    ByteArrayOutputStream ba = new ByteArrayOutputStream();
	    int expectedLength = 1000;
	    long end = System.currentTimeMillis()+10000;
	    while(true) {
	        while(is.available()>0) {
	            int b = is.read();
	            ba.write(b);
	            // third byte of the HDLC frame carries the frame length
	            if(ba.size()==3)  {
	                // Total length is the third byte plus 2; e.g. a third byte of 0x0A means 12
	                // bytes, and only that byte's value is used.
	                expectedLength = b+2;
	            }
	            System.out.print(" "+Integer.toString(b, 16));
	        }
	        System.out.println();
	        if(ba.size()>=expectedLength)  {
	            break;
	        }
	        // Polls in 100 ms steps; once the deadline has passed an empty buffer ends the loop.
	        while(is.available()<=0 && System.currentTimeMillis()<end) {
	            Thread.sleep(100);
	        }
	        if(is.available()<=0)  {
	            break;
	        }
	    }
	    ba.flush();
	    return ba.toByteArray();
	}
	
	/**
	 * Sends the sign-on line and prints every reply byte until 5 seconds from the call pass with
	 * nothing waiting; returns true if any byte came back.
	 */
	static boolean init2() throws Exception {
	    out.write("/?!\r\n".getBytes());
	    out.flush();
	    long end = System.currentTimeMillis()+5000;
	    boolean ok = false;
	    while(true) {
	        while(in.available()>0) {
	            ok=true;
	            int b = in.read();
	            System.out.print(" "+Integer.toString(b, 16));
	        }
	        System.out.println();
	        while(in.available()<=0 && System.currentTimeMillis()<end) {
	            Thread.sleep(100);
	        }
	        if(in.available()<=0)  {
	            break;
	        }
	    }
	    return ok;
	}
}
