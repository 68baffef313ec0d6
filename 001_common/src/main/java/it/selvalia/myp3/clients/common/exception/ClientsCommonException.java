/*
 * Checked exception for the client layer holding a message, an optional cause and an optional
 * error code; only the code-and-message constructor sets code, so getCode returns null for the
 * others.
 */
package it.selvalia.myp3.clients.common.exception;

public class ClientsCommonException extends Exception {
    private static final long serialVersionUID = 1L;
	private String code;
	
    public ClientsCommonException( String errorMessage, Throwable err ) {
        super( errorMessage, err );
    }
    
    public ClientsCommonException( String errorMessage ) {
        super( errorMessage );
    }
    
    public ClientsCommonException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.code = errorCode;
    }

	public String getCode() {
		return code;
	}
}
