/*
 * A checked exception with an optional message. Because it is an IOException, IOException handlers
 * also catch it.
 */
package oracle.tmm.jta.exceptions;

import java.io.IOException;

public class XAPrepareException extends IOException {
	public XAPrepareException() {
		super();
	}

	public XAPrepareException(String message) {
		super(message);
	}

}
