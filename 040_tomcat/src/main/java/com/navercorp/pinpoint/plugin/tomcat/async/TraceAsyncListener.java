/*
 * Wraps an AsyncListener so that each callback is forwarded unchanged to the wrapped listener. The
 * static wrap factory is what the add-listener interceptor calls when it swaps in a wrapper.
 */
package com.navercorp.pinpoint.plugin.tomcat.async;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

public class TraceAsyncListener implements AsyncListener {
    /**
     * The constructor stores the delegate as given, so a null delegate fails only once a callback
     * runs.
     */
    protected final AsyncListener asyncListener;

    public TraceAsyncListener(AsyncListener asyncListener) {
        this.asyncListener = asyncListener;
    }

    public static AsyncListener wrap(AsyncListener asyncListener) {
        return new TraceAsyncListener(asyncListener);
    }

    @Override
    public void onComplete(AsyncEvent event) throws IOException {
        asyncListener.onComplete(event);
    }

    @Override
    public void onTimeout(AsyncEvent event) throws IOException {
        asyncListener.onTimeout(event);
    }

    @Override
    public void onError(AsyncEvent event) throws IOException {
        asyncListener.onError(event);
    }

    @Override
    public void onStartAsync(AsyncEvent event) throws IOException {
        asyncListener.onStartAsync(event);
    }


}
