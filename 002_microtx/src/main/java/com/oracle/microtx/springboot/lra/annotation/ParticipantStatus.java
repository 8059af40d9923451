package com.oracle.microtx.springboot.lra.annotation;

/**
 * The JSON reply from a Status method must carry one of these names as its enumerated field. The
 * two Failed states are irrevocable, and a 409 from the LRAResponse failedTo methods leads to
 * them.
 */
public enum ParticipantStatus {
 
    /**
     * This state indicates that the participant has enlisted and
     * is doing work and might be asked to do further work
     * if it has indicated that it wants to receive more callbacks.
     */
    Active,

    /**
     * When a participant has been told to compensate,
     * the LRA implementation sets its state to Compensating.
     */
    Compensating,

    /**
     * When the participant has finished compensating, it is in the Compensated state.
     */
    Compensated,

    /**
     * If the LRA implementation thinks the participant
     * is in the Compensating state but receives either a 409 or 500 HTTP response code
     * (Java's IllegalStateException) from the participant,
     * it sets its state to FailedToCompensate to indicate that the participant
     * has irrevocably failed to compensate.
     */
    FailedToCompensate,

    /**
     * When a participant has been told to complete,
     * the LRA implementation sets its state to Completing.
     */
    Completing,

    /**
     * When the participant has finished completing, it is set into the Completed state.
     */
    Completed,

    /**
     * If the LRA implementation thinks the participant
     * is in the Completing state but receives either a 409 or 500 HTTP response code
     * (Java's IllegalStateException) from the participant,
     * the state is changed to FailedToComplete and this state indicates that the participant
     * has irrevocably failed to complete.
     */
    FailedToComplete

}
