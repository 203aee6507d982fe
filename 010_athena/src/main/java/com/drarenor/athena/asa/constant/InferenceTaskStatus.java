/*
 * The two states of an inference task, each with the lowercase string getStatus returns.
 */
package com.drarenor.athena.asa.constant;

/**
 * State of an inference task.
 */
public enum InferenceTaskStatus {
    DOING("doing"),
    DONE("done");

    private final String status;

    InferenceTaskStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
