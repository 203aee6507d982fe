/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one recorded call (the span's request or one span
 * event): its meta (with the argument types), result (with its type) or throwable. The ResultRecorder of the span
 * keeps it.
 */
package com.navercorp.pinpoint.bootstrap.context;

import java.util.Arrays;

public class RecordData implements RecorderMeta {

    private final int id;
    private final boolean event;
    private short dataType;
    private String api;
    private Class<?>[] argTypes;
    private Object[] args;
    private String returnType;
    private Class<?> resultType;
    private Object result;
    private Throwable throwable;

    public RecordData(int id, boolean event) {
        this.id = id;
        this.event = event;
    }

    public int getId() {
        return id;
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
        this.argTypes = argTypes == null ? null : Arrays.copyOf(argTypes, argTypes.length);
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

    /** the real host sends it to its collector; nothing here reads it */
    public void setNextSpanId(long nextSpanId) {
    }

    /** the result's type is taken from the result itself */
    public void setResult(Object result) {
        setResult(result == null ? null : result.getClass(), result);
    }

    public void setResult(Class<?> resultType, Object result) {
        this.resultType = resultType;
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

    public Object[] getArgs() {
        return args;
    }

    public Object getResult() {
        return result;
    }

    public boolean isEvent() {
        return event;
    }

    public Class<?>[] getArgTypes() {
        return argTypes;
    }

    public String getReturnType() {
        return returnType;
    }

    public Class<?> getResultType() {
        return resultType;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return "RecordData{id=" + id + ", event=" + event + ", dataType=" + dataType + ", api=" + api
                + ", args=" + Arrays.toString(args) + ", returnType=" + returnType + ", result=" + result
                + ", throwable=" + throwable + '}';
    }
}
