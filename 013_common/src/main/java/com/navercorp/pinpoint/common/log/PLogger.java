/*
 * Stand-in: the logger interface the plug-ins call (the agent's own logger is not part of this checkout).
 */
package com.navercorp.pinpoint.common.log;

public interface PLogger {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void trace(String msg, Object... args);

    void debug(String msg);

    void debug(String msg, Object... args);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Object... args);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void beforeInterceptor(Object target, Object[] args);

    void afterInterceptor(Object target, Object[] args);

    void afterInterceptor(Object target, Object[] args, Object result, Throwable throwable);
}
