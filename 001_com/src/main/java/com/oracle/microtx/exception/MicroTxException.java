package com.oracle.microtx.exception;

public class MicroTxException extends RuntimeException {
    public MicroTxException() {
        super();
    }

    public MicroTxException(String errMessage) {
        // String.format with "%s" turns a null message into the text "null" instead of leaving the
        // message null.
        super(String.format("%s", errMessage));
    }

    /**
     * Constructor for microtx exceptions.
     *
     * @param errMessage the exception status message
     * @param e          the cause of the exception
     */
    public MicroTxException(String errMessage, Throwable e) {
        super(String.format("%s", errMessage), e);
    }
}
