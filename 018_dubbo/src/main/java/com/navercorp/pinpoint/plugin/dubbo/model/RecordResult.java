package com.navercorp.pinpoint.plugin.dubbo.model;

import java.util.Map;

/**
 * What a recorded Dubbo call gave back: the result's attachments, the exception (as recorded),
 * the value, and whether the call was asynchronous.
 */
public class RecordResult {

    private Map<String, String> attachments;
    private Object exception;
    private Object result;
    private boolean async;

    public Map<String, String> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<String, String> attachments) {
        this.attachments = attachments;
    }

    public Object getException() {
        return exception;
    }

    public void setException(Object exception) {
        this.exception = exception;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }
}
