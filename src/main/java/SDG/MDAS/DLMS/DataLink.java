/*
 * Abstract request/response link: subclasses send a byte payload and return the reply, and expose
 * keepalive, close and a timeout, alongside shared client/server numbers and a ping flag.
 */
package SDG.MDAS.DLMS;

import java.io.IOException;

public abstract class DataLink {
	public abstract byte[] request(byte[] data) throws IOException;
	public abstract void keepalive() throws IOException;
	public abstract void close() throws IOException;
	
	public abstract void setTimeout(int timeout);
	public abstract int getTimeout();
	
	

	int clientNum = 0;
	int serverNum = 0;
	
	public boolean ignoreWrongAddressReplies = false;
	boolean alwaysPing = false;
	
	public void setAlwaysPing(boolean alwaysPing)
	{
		this.alwaysPing = alwaysPing;
	}
	
	

}
