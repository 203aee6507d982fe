/*
 * Passes every ReadListener callback, exceptions included, unchanged to the wrapped listener.
 * Because the wrapper's own frame sits on the call stack during each callback, TomcatPluginTest
 * can tell that the listener was replaced.
 */
package com.navercorp.pinpoint.plugin.tomcat.async;

import java.io.IOException;

import javax.servlet.ReadListener;

/**
 * Delegates every ReadListener callback unchanged to the wrapped listener.
 */
public class TraceReadListener implements ReadListener {
    /**
     * Protected so that subclasses can reach the wrapped listener directly.
     */
    protected final ReadListener readListener;

    public TraceReadListener(ReadListener readListener) {
        this.readListener = readListener;
    }

    public static ReadListener wrap(ReadListener readListener) {
        return new TraceReadListener(readListener);
    }

    @Override
    public void onDataAvailable() throws IOException {
        readListener.onDataAvailable();
    }

    @Override
    public void onAllDataRead() throws IOException {
        readListener.onAllDataRead();
    }

    @Override
    public void onError(Throwable t) {
        readListener.onError(t);
    }
}
