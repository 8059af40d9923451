package oracle.tmm.jta.nonxa;

import javax.transaction.xa.XAException;

/**
 * Failure of a non-XA (LLR or LRC) branch. It is an XAException, so it carries an XA errorCode;
 * raised with a message only, the code stays 0.
 */
public class NonXAException extends XAException {

    public NonXAException(String message) {
        super(message);
    }
}
