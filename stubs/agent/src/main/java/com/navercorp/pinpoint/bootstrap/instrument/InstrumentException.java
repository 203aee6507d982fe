/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  a failure to change a class.
 */
package com.navercorp.pinpoint.bootstrap.instrument;

public class InstrumentException extends Exception {

    public InstrumentException() {
    }

    public InstrumentException(String message) {
        super(message);
    }

    public InstrumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstrumentException(Throwable cause) {
        super(cause);
    }
}
