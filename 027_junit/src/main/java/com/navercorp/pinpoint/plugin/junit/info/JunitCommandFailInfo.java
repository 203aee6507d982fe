/*
 * Failure record for the JUnit command, carrying a message and a throwable that are set after
 * construction. JunitReporter builds a new one for each reported failure.
 */
package com.navercorp.pinpoint.plugin.junit.info;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFailInfo;

public class JunitCommandFailInfo implements CommandFailInfo {

    private final JunitCommandInfo junitCommandInfo;
    private Throwable ex;
    private String message;

    public JunitCommandFailInfo(JunitCommandInfo junitCommandInfo) {
        this.junitCommandInfo = junitCommandInfo;
    }

    /**
     * Both getters return null until the matching setter has been called.
     */
    @Override
    public Throwable getEx() {
        return ex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setEx(Throwable ex) {
        this.ex = ex;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public CommandCreatedInfo getCommandInfo() {
        return junitCommandInfo;
    }

}
