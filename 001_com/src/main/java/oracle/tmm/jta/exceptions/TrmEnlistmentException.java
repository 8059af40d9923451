/*
 * A RuntimeException with an optional message and cause, so callers need not declare it.
 */
package oracle.tmm.jta.exceptions;

public class TrmEnlistmentException extends RuntimeException{
	public TrmEnlistmentException() {
		super();
	}
	public TrmEnlistmentException(String message) {
		super(message);
	}
	public TrmEnlistmentException(String message , Throwable e) {
		super(message,e);
	}
}
