/*
 * Checked exception carrying a message, a cause or both, so callers must catch or declare it.
 */
package it.selvalia.myp3.mychannel.client.exception;

public class MyChannelException extends Exception
{

	public MyChannelException(String message, Throwable cause) {
		super(message, cause);
	}

	public MyChannelException(String message) {
		super(message);
	}

	public MyChannelException(Throwable cause) {
		super(cause);
	}	

}
