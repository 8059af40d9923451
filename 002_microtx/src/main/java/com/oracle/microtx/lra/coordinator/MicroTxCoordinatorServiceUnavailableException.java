package com.oracle.microtx.lra.coordinator;

/**
 * Unchecked, so it propagates without throws clauses.
 */
public class MicroTxCoordinatorServiceUnavailableException extends RuntimeException {

    /**
     * Exception to notify that transaction manager is not available.
     *
     * @param message exception cause message
     */
    public MicroTxCoordinatorServiceUnavailableException(String message) {
        super(message);
    }

}
