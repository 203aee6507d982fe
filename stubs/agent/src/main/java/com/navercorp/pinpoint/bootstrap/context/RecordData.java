/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one recorded call (the span's request or one span
 * event): its meta, result or throwable. The ResultRecorder of the span keeps it.
 */
package com.navercorp.pinpoint.bootstrap.context;

import java.util.Arrays;

public class RecordData implements RecorderMeta {

    private final int id;
    private final boolean event;
    private short dataType;
    private String api;
    private String[] argTypes;
    private Object[] args;
    private String returnType;
    private String resultType;
    private Object result;
    private Throwable throwable;
    private Long nextSpanId;

    public RecordData(int id, boolean event) {
        this.id = id;
        this.event = event;
    }

    public int getId() {
        return id;
    }

    public boolean isEvent() {
        return event;
    }

    /** the form a throwable is kept in inside a recorded result */
    public Object throwableData(Throwable throwable) {
        return throwable;
    }

    @Override
    public void setApi(String api) {
        this.api = api;
    }

    @Override
    public void setArgs(Class<?>[] argTypes, Object[] args) {
        if (argTypes == null) {
            this.argTypes = null;
        } else {
            this.argTypes = new String[argTypes.length];
            for (int i = 0; i < argTypes.length; i++) {
                this.argTypes[i] = argTypes[i].getName();
            }
        }
        this.args = args == null ? null : Arrays.copyOf(args, args.length);
    }

    @Override
    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    @Override
    public void setDataType(short dataType) {
        this.dataType = dataType;
    }

    public void setNextSpanId(long nextSpanId) {
        this.nextSpanId = nextSpanId;
    }

    public void setResult(Object result) {
        setResult(result == null ? null : result.getClass(), result);
    }

    public void setResult(Class<?> resultType, Object result) {
        this.resultType = resultType == null ? null : resultType.getName();
        this.result = result;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public short getDataType() {
        return dataType;
    }

    public String getApi() {
        return api;
    }

    public String[] getArgTypes() {
        return argTypes;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getReturnType() {
        return returnType;
    }

    public String getResultType() {
        return resultType;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public Long getNextSpanId() {
        return nextSpanId;
    }

    @Override
    public String toString() {
        return "RecordData{id=" + id + ", event=" + event + ", dataType=" + dataType + ", api=" + api
                + ", args=" + Arrays.toString(args) + ", returnType=" + returnType + ", result=" + result
                + ", throwable=" + throwable + '}';
    }
}
