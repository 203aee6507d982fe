/*
 * Accumulates the parts of a replay lookup key (data type, API, arguments, application name and
 * return type) into one RecordEventMeta, and serializes a meta to JSON text. buildKey and getMeta
 * return that same instance, so setters called after building change a key already handed out,
 * while reset swaps in another instance.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.util.RecordEventUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class DefaultReplayKeyBuilder implements ReplayKeyBuilder<RecordEventMeta, RecordEventMeta> {
    private RecordEventMeta eventMeta = new RecordEventMeta();

    public void setDataType(short type) {
        this.eventMeta.setDataType(type);
    }

    public void setApi(String api) {
        this.eventMeta.setApi(api);
    }

    /**
     * When createApiArgs gives null, the arguments already set are kept instead of being cleared.
     */
    public void setArgs(Class<?>[] argTypes, Object[] args) {
        List<BaseData> apiArgs = RecordEventUtils.createApiArgs(argTypes, args);
        if (apiArgs == null) {
            return;
        }
        setArgs(apiArgs);
    }

    @Override
    public void setAppName(String appName) {
        this.eventMeta.setApplicationName(appName);
    }

    public void setArgs(List<BaseData> apiArgs) {
        this.eventMeta.setApiArgs(apiArgs);
    }

    public void setReturnType(String returnType) {
        this.eventMeta.setReturnType(returnType);
    }

    @Override
    public RecordEventMeta buildKey() {
        return this.eventMeta;
    }

    @Override
    public RecordEventMeta getMeta() {
        return eventMeta;
    }

    public short getDataType() {
        return this.eventMeta.getDataType();
    }

    @Override
    public String metaJson(RecordEventMeta meta) {
        // JacksonUtils writes the meta as bytes into this in-memory buffer, which is then turned
        // into a String.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        JacksonUtils.writeMeta(byteArrayOutputStream, meta);
        // Decodes as UTF-8.
        return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The given meta is stored by reference, so later setters write into it directly.
     */
    public void reset(RecordEventMeta meta) {
        this.eventMeta = meta;
    }

}
