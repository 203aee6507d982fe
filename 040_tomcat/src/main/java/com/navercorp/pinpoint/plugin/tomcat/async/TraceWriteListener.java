/*
 * Passes every WriteListener callback unchanged to the wrapped listener. The wrapper's frame on
 * the call stack is what TomcatPluginTest uses to tell that the listener was replaced.
 */
package com.navercorp.pinpoint.plugin.tomcat.async;

import java.io.IOException;

import javax.servlet.WriteListener;

/**
 * Delegates every WriteListener callback unchanged to the wrapped listener.
 */
public class TraceWriteListener implements WriteListener {
    protected final WriteListener writeListener;

    public TraceWriteListener(WriteListener writeListener) {
        this.writeListener = writeListener;
    }

    public static WriteListener wrap(WriteListener writeListener) {
        return new TraceWriteListener(writeListener);
    }

    @Override
    public void onWritePossible() throws IOException {
        writeListener.onWritePossible();
    }

    @Override
    public void onError(Throwable t) {
        writeListener.onError(t);
    }
}
