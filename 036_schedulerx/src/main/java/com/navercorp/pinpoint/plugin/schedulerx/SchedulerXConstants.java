/*
 * SchedulerXPlugin matches THREAD_CONTAINER and THREAD_CONTAINER_POOL as transform targets and
 * uses PROCESS_RESULT and JOB_CONTEXT as parameter type names in method lookups. It binds each
 * interceptor name to one of the methods named here.
 */
package com.navercorp.pinpoint.plugin.schedulerx;

/**
 * Class, method and interceptor names the plug-in instruments; the private constructor prevents instantiation.
 */
public final class SchedulerXConstants {
    private SchedulerXConstants() {
    }

    /**
     * Classes matched by exact fully qualified name when transforms are registered.
     */
    public static final String THREAD_CONTAINER = "com.alibaba.schedulerx.worker.container.ThreadContainer";
    public static final String THREAD_CONTAINER_POOL = "com.alibaba.schedulerx.worker.container.ThreadContainerPool";
    /**
     * Used only as parameter type names in getDeclaredMethod lookups, never as transform targets.
     */
    public static final String PROCESS_RESULT = "com.alibaba.schedulerx.worker.processor.ProcessResult";
    public static final String JOB_CONTEXT = "com.alibaba.schedulerx.worker.domain.JobContext";

    /**
     * start and reportTaskStatus are looked up on the thread container; the other four are looked
     * up on each configured processor class.
     */
    public static final String METHOD_START = "start";
    public static final String METHOD_REPORT_TASK_STATUS = "reportTaskStatus";
    public static final String METHOD_PRE_PROCESS = "preProcess";
    public static final String METHOD_PROCESS = "process";
    public static final String METHOD_POST_PROCESS = "postProcess";
    public static final String METHOD_KILL = "kill";

    /**
     * The trailing dot lets each interceptor name be built by plain concatenation; each result
     * must name an interceptor class exactly, since addInterceptor receives only the string.
     */
    private static final String INTERCEPTOR_PACKAGE = "com.navercorp.pinpoint.plugin.schedulerx.interceptor.";
    public static final String START_INTERCEPTOR = INTERCEPTOR_PACKAGE + "SchedulerXStartInterceptor";
    public static final String RESULT_INTERCEPTOR = INTERCEPTOR_PACKAGE + "SchedulerXResultInterceptor";
    public static final String CONSTRUCTOR_INTERCEPTOR = INTERCEPTOR_PACKAGE + "SchedulerXConstructorInterceptor";
    public static final String PRE_PROCESS_INTERCEPTOR = INTERCEPTOR_PACKAGE + "SchedulerXPreProcessInterceptor";
    public static final String PROCESS_INTERCEPTOR = INTERCEPTOR_PACKAGE + "SchedulerXProcessInterceptor";
    public static final String POST_PROCESS_INTERCEPTOR = INTERCEPTOR_PACKAGE + "SchedulerXPostProcessInterceptor";
    public static final String KILL_INTERCEPTOR = INTERCEPTOR_PACKAGE + "SchedulerXKillInterceptor";
}
