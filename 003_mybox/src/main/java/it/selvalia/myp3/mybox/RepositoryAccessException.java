/*
 * Wraps the cause of any failed BoxRepository storage operation.
 */
package it.selvalia.myp3.mybox;

public class RepositoryAccessException extends Exception {

	public RepositoryAccessException(Throwable cause) {
		super(cause);
	}

}
