/*
 * An unchecked exception type holding a message and, if given, the cause behind it.
 */
package oracle.tmm.jta.exceptions;

public class TrmPromoteException extends RuntimeException{
	public TrmPromoteException() {
		super();
	}
	public TrmPromoteException(String message) {
		super(message);
	}
	public TrmPromoteException(String message , Throwable e) {
		super(message,e);
	}
}
