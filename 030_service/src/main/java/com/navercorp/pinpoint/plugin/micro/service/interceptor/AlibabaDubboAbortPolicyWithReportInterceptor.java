/*
 * Writes a thread dump before the hooked call on a thread-pool rejection policy target, unless the
 * target's class declares a method named dumpJStack in any letter case. That check runs only on
 * the first call. Its outcome is kept in two static flags shared by all instances, so one scan
 * decides for every later target. The after hook does nothing.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.common.DumpJstack;

import java.lang.reflect.Method;

public class AlibabaDubboAbortPolicyWithReportInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Set before the scan, so only the first call ever inspects declared methods.
     */
    private static volatile boolean hasChecked = false;
    /**
     * Stays false unless the first target's own class, not a superclass, declares dumpJStack.
     */
    private static volatile boolean hasDumpJstack = false;

    @Override
    public void before(final Object target, final Object[] args) {
        try {
            if (!hasChecked) {
                hasChecked = true;
                final Method[] methods = target.getClass().getDeclaredMethods();
                for (final Method method : methods) {
                    if ("dumpJStack".equalsIgnoreCase(method.getName())) {
                        hasDumpJstack = true;
                        break;
                    }
                }
            }
            // While the flag is false, a dump is written on every call. Any exception from the
            // scan or the dump is only logged, and the hooked call goes on.
            if (!hasDumpJstack) {
                LOGGER.warn("java agent dump jStack when thread pool rejectedExecution.");
                DumpJstack.dumpJStack();
            }
        } catch (Exception e) {
            LOGGER.warn("meet exception:{}, when thread pool full and dump JStack.", e);
        }
    }

    @Override
    public void after(final Object target, final Object[] args, final Object result, final Throwable throwable) {

    }
}
