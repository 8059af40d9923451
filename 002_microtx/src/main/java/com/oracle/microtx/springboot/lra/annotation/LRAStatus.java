package com.oracle.microtx.springboot.lra.annotation;

/**
 * Constants keep their mixed-case names, so any text form from name() or valueOf() matches them
 * exactly. Cancelled, FailedToCancel, Closed and FailedToClose describe finished cancel or close
 * outcomes.
 */
public enum LRAStatus {
    
    /**
     * When the LRA is performing work, it is in the Active state. This
     * is the initial state of the LRA.
     */
    Active,

    /**
     * An LRA is in the Cancelling state when all the participants are being
     * told to compensate.
     */
    Cancelling,

    /**
     * When all participants have finished compensating, the LRA is in the Cancelled state.
     */
    Cancelled,

    /**
     * An LRA is in the FailedToCancel state when all of the participants have
     * been told to compensate but one or more fail to compensate.
     */
    FailedToCancel,

    /**
     * An LRA is in the Closing state when all participants are being told to complete.
     */
    Closing,

    /**
     * When all participants have finished completing,
     * the LRA is in the Closed state.
     */
    Closed,

    /**
     * An LRA is in the FailedToClose state when all of the participants
     * have been told to complete but one or more participants failed to complete.
     */
    FailedToClose

}
