/*
 * Makes a short key string from the leading API arguments of a recorded call, choosing how many by
 * data type: the first argument for REDIS and MEMCACHED, the first two for YIT_COMMON, and none
 * for any other type. The arguments can come from a typed RecordEventMeta or from its Map view.
 * Both paths gather the argument data into an Object array, which KeyType then joins with commas.
 * buildKey returns null when the type has no key or when there are no arguments.
 */
package com.dorsavex.trace.yittrace.replay.datasource.service;

import com.navercorp.pinpoint.common.buffer.ThreadLocalStringBuilder;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.util.Bytes;
import com.navercorp.pinpoint.yittrace.view.RecordEventViewUtils;

import java.util.List;
import java.util.Map;

/**
 * 将api args构建成key
 */
public class ArgKeyTagService {

    /**
     * A per-thread buffer. getArgsStringValue copies its contents out with toString before
     * returning.
     */
    private static final ThreadLocalStringBuilder STRING_BUILDER_LOCAL = new ThreadLocalStringBuilder();
    private static final char ARG_SPLIT_CHAR = ',';
    private static final String KEY_TAG_NAME = "key";

    public static String getKeyTagName() {
        return KEY_TAG_NAME;
    }

    /**
     * The Map form reads the data type code and the args through RecordEventViewUtils instead of
     * RecordEventMeta getters.
     */
    public static String buildKey(Map meta) {
        final short dataTypeCode = RecordEventViewUtils.getDataType(meta);
        final RecordDataType recordDataType = RecordDataType.findByCode(dataTypeCode);
        return buildKey(recordDataType, getArgs(meta));
    }

    public static String buildKey(RecordEventMeta meta) {
        final RecordDataType recordDataType = RecordDataType.findByCode(meta.getDataType());
        return buildKey(recordDataType, getArgs(meta));
    }

    public static String buildKey(RecordDataType dataType, Map meta) {
        return buildKey(dataType, getArgs(meta));
    }


    /**
     * Lets callers ask whether a type yields a key without supplying args. Types outside the
     * switch report false.
     */
    public static boolean hasKey(RecordDataType dataType) {
        KeyType keyType = getKeyType(dataType);
        return keyType.isHasKey();
    }

    private static String buildKey(final RecordDataType dataType, Object[] args) {
        KeyType keyType = getKeyType(dataType);
        if (keyType.isHasKey()) {
            return keyType.buildKey(args);
        }
        return null;
    }

    /**
     * Only three types are mapped, and the switch has no default, so every other constant falls
     * through to EMPTY.
     */
    private static KeyType getKeyType(final RecordDataType dataType) {
        switch (dataType) {
            case REDIS: {
                return KeyType.ARG1;
            }
            case MEMCACHED: {
                return KeyType.ARG1;
            }
            case YIT_COMMON: {
                return KeyType.ARG12;
            }
        }
        return KeyType.EMPTY;
    }


    /**
     * Takes at most one argument, args[0].
     */
    private static String getArg0StringValue(Object[] args) {
        return getArgsStringValue(args, 1);
    }

    /**
     * Takes args[0] and args[1] when both are present. A call with a single argument yields just
     * that argument.
     */
    private static String getArg1AndArg2StringValue(Object[] args) {
        return getArgsStringValue(args, 2);
    }

    /**
     * Joins the first min(length, maxArgCount) args with commas using String.valueOf, so a null
     * arg prints as "null". For example, args {"user:7", 42, true} give "user:7,42" with a max of
     * 2 and "user:7" with a max of 1. Null or empty args give null.
     */
    private static String getArgsStringValue(Object[] args, int maxArgCount) {
        if (args == null || args.length == 0 || maxArgCount <= 0) {
            return null;
        }
        final int argCount = Math.min(args.length, maxArgCount);

        final StringBuilder stringBuilder = STRING_BUILDER_LOCAL.reset();
        for (int i = 0; i < argCount; i++) {
            if (i != 0) {
                stringBuilder.append(ARG_SPLIT_CHAR);
            }
            stringBuilder.append(String.valueOf(args[i]));
        }
        return stringBuilder.toString();
    }


    private static Object[] getArgs(Map meta) {
        if (meta == null) {
            return null;
        }
        List<Map> argBaseDatas = RecordEventViewUtils.getApiArgs(meta);
        if (CollectionUtils.isEmpty(argBaseDatas)) {
            return null;
        }

        Object[] args = new Object[argBaseDatas.size()];
        int i = 0;
        for (Map argBaseData : argBaseDatas) {
            // Each arg's value is taken from RecordEventViewUtils.getArgData as it is.
            args[i++] = RecordEventViewUtils.getArgData(argBaseData);
        }
        return args;
    }

    private static Object[] getArgs(RecordEventMeta meta) {
        if (meta == null) {
            return null;
        }

        List<BaseData> baseDataList = meta.getApiArgs();
        if (CollectionUtils.isEmpty(baseDataList)) {
            return null;
        }

        Object[] args = new Object[baseDataList.size()];
        int i = 0;
        for (BaseData baseData : baseDataList) {
            Object data = baseData.getData();
            // Byte arrays are rendered with Bytes.toStringBinary, so the key holds their contents
            // as text rather than the array identity string that String.valueOf would produce.
            if (data instanceof byte[]) {
                args[i++] = Bytes.toStringBinary(((byte[]) data));
            } else {
                args[i++] = data;
            }

        }
        return args;
    }

    /**
     * hasKey sets the two joining modes apart from EMPTY. The default branch of buildKey covers
     * EMPTY, though the callers in this class check hasKey first.
     */
    private enum KeyType {
        ARG1(true),
        ARG12(true),
        EMPTY(false);

        final boolean hasKey;

        KeyType(boolean hasKey) {
            this.hasKey = hasKey;
        }

        public boolean isHasKey() {
            return hasKey;
        }

        public String buildKey(Object[] args) {
            switch (this) {
                case ARG1: {
                    return getArg0StringValue(args);
                }
                case ARG12: {
                    return getArg1AndArg2StringValue(args);
                }
                default:
                    return null;
            }
        }
    }


}
