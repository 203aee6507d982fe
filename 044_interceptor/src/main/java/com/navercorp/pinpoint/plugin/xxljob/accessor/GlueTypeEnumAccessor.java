package com.navercorp.pinpoint.plugin.xxljob.accessor;

import com.xxl.job.core.glue.GlueTypeEnum;

/**
 * Field added to ScriptJobHandler: the script's glue type.
 */
public interface GlueTypeEnumAccessor {
    void _$PINPOINT$_setGlueTypeEnum(GlueTypeEnum glueTypeEnum);

    GlueTypeEnum _$PINPOINT$_getGlueTypeEnum();
}
