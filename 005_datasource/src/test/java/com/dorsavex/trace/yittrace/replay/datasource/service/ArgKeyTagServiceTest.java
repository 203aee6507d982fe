/*
 * Checks how ArgKeyTagService.buildKey and ArgTypeTagService.buildArgType turn a recorded call's
 * meta into tag strings. The meta is given both as a RecordEventMeta and as the Map the meta
 * mapper converts it to.
 */
package com.dorsavex.trace.yittrace.replay.datasource.service;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.util.RecordEventUtils;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The "key" and "argType" tags of a recorded call.
 */
public class ArgKeyTagServiceTest {

    private static RecordEventMeta meta(RecordDataType type, Class<?>[] argTypes, Object... args) {
        return new RecordEventMeta().setDataType(type.getCode()).setApi("get")
                .setApiArgs(RecordEventUtils.createApiArgs(argTypes, args));
    }

    @Test
    public void keyAndArgTypeTags() {
        Class<?>[] types = {String.class, Integer.class, Object.class};
        // Only the String and Integer arguments appear in the key: "k1" and 5 give "k1,5", while
        // the Object-typed "x" is left out.
        assertEquals("k1,5", ArgKeyTagService.buildKey(meta(RecordDataType.YIT_COMMON, types, "k1", 5, "x")));
        // For a byte array holding 'k' and 0, the zero byte is written as the escape \x00.
        assertEquals("k\\x00", ArgKeyTagService.buildKey(meta(RecordDataType.REDIS, new Class<?>[]{byte[].class}, (Object) new byte[]{'k', 0})));
        // For the GUAVA_CACHE data type, the same arguments produce no key at all.
        assertNull(ArgKeyTagService.buildKey(meta(RecordDataType.GUAVA_CACHE, types, "k1", 5, "x")));

        Map view = JacksonUtils.getMetaMapper().convertValue(meta(RecordDataType.YIT_COMMON, types, "k1", 5, "x"), Map.class);
        // The map view must produce the same key as the typed meta.
        assertEquals("k1,5", ArgKeyTagService.buildKey(view));
        assertEquals("java.lang.String,java.lang.Integer,java.lang.Object", ArgTypeTagService.buildArgType(view));
    }
}
