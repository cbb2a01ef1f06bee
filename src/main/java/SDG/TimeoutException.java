/*
 * Checked exception that carries only a message and an optional cause.
 */
package SDG;

public class TimeoutException extends Exception
{
	public TimeoutException(String message)
	{
		super(message);
	}
	
	public TimeoutException(String message, Throwable e)
	{
		super(message,e);
	}
}
