/*
 * Holds one entry's fields for ArmsCollectorLoggerEncoder, which reads the package-private ones
 * directly. The trace and rpc ids are fixed at construction; the rest are set afterwards.
 */
package com.navercorp.pinpoint.common.arms.logger;

/**
 * One business log entry.
 */
public class BaseContext {

	final String traceId;
	final String rpcId;
	String logLevel;
	String loggerType;
	String clazzName;
	String methodName;

	public String callBackMsg;
	public long logTime;

	/**
	 * No trace: both ids are null, so their fields encode as empty.
	 */
	public BaseContext() {
		this(null, null);
	}

	public BaseContext(String traceId, String rpcId) {
		this.traceId = traceId;
		this.rpcId = rpcId;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public void setLoggerType(String loggerType) {
		this.loggerType = loggerType;
	}

	public void setClazzName(String clazzName) {
		this.clazzName = clazzName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
}
