/*
 * An unchecked exception for connection failures, with an optional message and an optional wrapped
 * cause.
 */
package oracle.tmm.jta.exceptions;

public class TrmConnectionException extends RuntimeException{
	public TrmConnectionException() {
		super();
	}
	public TrmConnectionException(String message) {
		super(message);
	}
	public TrmConnectionException(String message , Throwable e) {
		super(message,e);
	}
}
