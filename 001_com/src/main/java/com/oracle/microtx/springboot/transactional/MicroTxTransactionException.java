/*
 * Unchecked Spring TransactionException that the transaction manager throws, either with a message
 * alone or wrapping the JTA exception that caused it.
 */
package com.oracle.microtx.springboot.transactional;

import org.springframework.transaction.TransactionException;

public class MicroTxTransactionException extends TransactionException {
    public MicroTxTransactionException(String msg) {
        super(msg);
    }

    public MicroTxTransactionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
