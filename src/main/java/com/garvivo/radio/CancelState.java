package com.garvivo.radio;

/**
 * State of a playlist file store or expander job. Only CANCELLED is set from outside the job.
 */
public enum CancelState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
