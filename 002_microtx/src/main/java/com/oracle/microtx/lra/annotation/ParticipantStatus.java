/*
 * Participant states: Active, plus in-progress, done and failed variants of completing and
 * compensating.
 */
package com.oracle.microtx.lra.annotation;

public enum ParticipantStatus {
    Active,
    Compensating,
    Compensated,
    FailedToCompensate,
    Completing,
    Completed,
    FailedToComplete
}
