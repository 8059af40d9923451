/*
 * LRA states: Active, plus in-progress, done and failed variants of closing and cancelling.
 */
package com.oracle.microtx.lra.annotation;

public enum LRAStatus {
    Active,
    Cancelling,
    Cancelled,
    FailedToCancel,
    Closing,
    Closed,
    FailedToClose
}
