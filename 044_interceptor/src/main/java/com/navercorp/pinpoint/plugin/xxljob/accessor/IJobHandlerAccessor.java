package com.navercorp.pinpoint.plugin.xxljob.accessor;

import com.xxl.job.core.handler.IJobHandler;

/**
 * Field added to GlueJobHandler: the handler it wraps.
 */
public interface IJobHandlerAccessor {
    void _$PINPOINT$_setIJobHandler(IJobHandler jobHandler);

    IJobHandler _$PINPOINT$_getIJobHandler();
}
