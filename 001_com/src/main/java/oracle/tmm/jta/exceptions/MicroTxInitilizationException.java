/*
 * An unchecked start-up failure. The message constructor puts PREFIX_MESSAGE and a space in front
 * of the text, and the no-argument form carries no message.
 */
package oracle.tmm.jta.exceptions;

public class MicroTxInitilizationException extends RuntimeException {

	private static final String PREFIX_MESSAGE = "MicroTx library initilization failed.";

	public MicroTxInitilizationException() {
		super();
	}

	public MicroTxInitilizationException(String message) {
		super(String.format("%s %s", PREFIX_MESSAGE, message));
	}

}
