/*
 * Collects the fields of one RecordEventMeta through setters (application, data type, API,
 * arguments and return type) and returns that same object as the replay key. It can also render
 * any meta as JSON, or as an '&'-separated search string whose last part comes from
 * ArgKeyTagService. buildKey and getMeta return the live object rather than a copy, so setter
 * calls made later change keys that were already handed out. reset swaps in another meta object to
 * work on.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.common.buffer.ThreadLocalStringBuilder;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.util.RecordEventUtils;
import com.dorsavex.trace.yittrace.replay.datasource.service.ArgKeyTagService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DefaultReplayKeyBuilder implements ReplayKeyBuilder<RecordEventMeta, RecordEventMeta> {

    private static final ThreadLocalStringBuilder STRING_BUILDER_LOCAL = new ThreadLocalStringBuilder();

    private RecordEventMeta eventMeta = new RecordEventMeta();


    public DefaultReplayKeyBuilder() {
    }

    public void setDataType(short dataTyp) {
        eventMeta.setDataType(dataTyp);
    }


    public void setApi(String api) {
        eventMeta.setApi(api);
    }


    /**
     * Turns the raw parameter types and values into BaseData entries. If the utility returns null,
     * the args set earlier stay as they were.
     */
    public void setArgs(Class<?>[] paramType, Object[] result) {
        List<BaseData> baseDataList = RecordEventUtils.createApiArgs(paramType, result);
        if (baseDataList == null) {
            return;
        }
        setArgs(baseDataList);
    }

    @Override
    public void setAppName(String appName) {
        eventMeta.setApplicationName(appName);
    }

    public void setArgs(List<BaseData> baseDataList) {
        eventMeta.setApiArgs(baseDataList);
    }

    public void setReturnType(String returnType) {
        eventMeta.setReturnType(returnType);
    }

    @Override
    public RecordEventMeta buildKey() {
        return eventMeta;
    }

    @Override
    public RecordEventMeta getMeta() {
        return this.eventMeta;
    }

    public short getDataType() {
        return this.eventMeta.getDataType();
    }

    @Override
    public String metaJson(RecordEventMeta meta) {
        // JacksonUtils writes into an in-memory buffer, and the bytes are then decoded as UTF-8
        // text.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        JacksonUtils.writeMeta(byteArrayOutputStream, meta);
        return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public String getSearchAttrs(RecordEventMeta meta) {
        // Builds app&typeName&api&argTypes&key. For example, two args of types java.lang.String
        // and int give ...&java.lang.String,int& followed by the key. With no args, two '&' sit
        // next to each other, and the key part stays empty when ArgKeyTagService returns null.
        final StringBuilder stringBuilder = STRING_BUILDER_LOCAL.reset();
        stringBuilder.append(meta.getApplicationName());
        stringBuilder.append('&');

        final RecordDataType recordDataType = RecordDataType.findByCode(meta.getDataType());
        stringBuilder.append(recordDataType.getName());
        stringBuilder.append('&');

        stringBuilder.append(meta.getApi());
        stringBuilder.append('&');

        final List<BaseData> apiArgs = meta.getApiArgs();
        Iterator<BaseData> baseDataIterator = null;
        if (CollectionUtils.isEmpty(apiArgs)) {
            baseDataIterator = Collections.emptyIterator();
        } else {
            baseDataIterator = apiArgs.iterator();
        }
        while (baseDataIterator.hasNext()) {
            final BaseData next = baseDataIterator.next();
            stringBuilder.append(next.getType());
            if (baseDataIterator.hasNext()) {
                stringBuilder.append(',');
            }
        }
        stringBuilder.append('&');

        // ArgKeyTagService uses its own ThreadLocalStringBuilder instance, separate from this
        // class's builder, and hands back a finished String to append.
        final String key = ArgKeyTagService.buildKey(meta);
        if (key != null) {
            stringBuilder.append(key);
        }
        return stringBuilder.toString();
    }

    public void reset(RecordEventMeta meta) {
        this.eventMeta = meta;
    }

}
