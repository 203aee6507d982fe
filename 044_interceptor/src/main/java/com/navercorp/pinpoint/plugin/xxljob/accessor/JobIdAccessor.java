package com.navercorp.pinpoint.plugin.xxljob.accessor;

/**
 * Field added to ScriptJobHandler: the id of its job.
 */
public interface JobIdAccessor {
    void _$PINPOINT$_setJobId(int jobId);

    int _$PINPOINT$_getJobId();
}
