package oracle.tmm.jta.common;

/**
 * Checked; the XA callbacks answer it with 404 NOT_FOUND.
 */
public class TransactionNotFoundException extends Exception {

	public TransactionNotFoundException(String message) {
		super(message);
	}
}
