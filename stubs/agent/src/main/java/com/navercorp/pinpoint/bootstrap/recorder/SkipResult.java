/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): stands in a recorded result for a value that was
 * not recorded; replay reads back only its message.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

public class SkipResult {

    private String message;

    public SkipResult() {
    }

    public SkipResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
