/*
 * Checked exception for heap-dump failures; throwException rethrows an existing JvmDumpException
 * as is and wraps any other throwable.
 */
package com.alibaba.arms.apm.jvmdump.jmap;

/**
 * 异常
 *
 */
public class JvmDumpException extends Exception {
    public JvmDumpException(Throwable cause) {
        super(cause);
    }

    public static final void throwException(Throwable e) throws JvmDumpException {
        if (e instanceof JvmDumpException) {
            throw (JvmDumpException) e;
        }
        throw new JvmDumpException(e);
    }
}
