/*
 * Typed accessors over the loose meta map of a RecordEventView, reading and writing fixed keys for
 * data type, api, return type, application name and the argument list. The overloads that take a
 * view just fetch its meta and delegate.
 */
package com.navercorp.pinpoint.yittrace.view;

import com.navercorp.pinpoint.common.replay.RecordDataType;

import java.util.List;
import java.util.Map;

public class RecordEventViewUtils {
    // meta 中的常量
    private static String DATA_TYPE_KEY_NAME = "dataType";
    private static String API_KEY_NAME = "api";
    private static String RETURN_TYPE_KEY_NAME = "returnType";
    private static String APPLICATION_NAME_KEY_NAME = "applicationName";
    // 处理中参数存储的map key
    private static String API_ARGS_KEY_NAME = "apiArgs";
    private static String API_DATA_KEY_NAME = "data";
    private static String ARG_TYPE_KEY_NAME = "type";

    // get
    public static short getDataType(RecordEventView recordEventView) {
        return getDataType(recordEventView.getMeta());
    }

    /**
     * Accepts any Number and narrows it with shortValue, so an Integer 3 gives 3 but an Integer
     * 70000 wraps to 4464. A null meta throws NullPointerException, and so does a missing key,
     * through dataType.getClass().
     */
    public static short getDataType(Map meta) {
        Object dataType = meta.get(DATA_TYPE_KEY_NAME);
        if (dataType instanceof Number) {
            return ((Number) dataType).shortValue();
        }
        throw new RuntimeException("dataType must is Number : " + dataType.getClass().getName());
    }

    /**
     * Passes the narrowed short code to RecordDataType.findByCode.
     */
    public static RecordDataType getDataTypeEnum(RecordEventView recordEventView) {
        return RecordDataType.findByCode(getDataType(recordEventView));
    }

    private static String getStrFromMeta(RecordEventView recordEventView, String key) {
        return getStrFromMeta(recordEventView.getMeta(), key);
    }

    /**
     * A null meta yields null, but a non-String value under the key throws ClassCastException.
     */
    private static String getStrFromMeta(Map meta, String key) {
        return (String) (meta == null ? null : meta.get(key));
    }

    public static String getApi(RecordEventView recordEventView) {
        return getStrFromMeta(recordEventView, API_KEY_NAME);
    }

    public static String getReturnType(RecordEventView recordEventView) {
        return getStrFromMeta(recordEventView, RETURN_TYPE_KEY_NAME);
    }

    public static String getApplicationName(RecordEventView recordEventView) {
        return getStrFromMeta(recordEventView, APPLICATION_NAME_KEY_NAME);
    }

    public static String getApi(Map meta) {
        return getStrFromMeta(meta, API_KEY_NAME);
    }

    public static String getReturnType(Map meta) {
        return getStrFromMeta(meta, RETURN_TYPE_KEY_NAME);
    }

    public static String getApplicationName(Map meta) {
        return getStrFromMeta(meta, APPLICATION_NAME_KEY_NAME);
    }

    /**
     * Unchecked cast with no null check on meta; a missing key returns null.
     */
    public static List<Map> getApiArgs(Map meta) {
        return (List<Map>) meta.get(API_ARGS_KEY_NAME);
    }

    public static String getArgType(Map baseData) {
        return (String) baseData.get(ARG_TYPE_KEY_NAME);
    }

    public static Object getArgData(Map arg) {
        return arg.get(API_DATA_KEY_NAME);
    }

    // set
    public static void setDataType(RecordEventView recordEventView, RecordDataType dataType) {
        setDataType(recordEventView.getMeta(), dataType);
    }

    /**
     * Stores dataType.getCode() under the key that getDataType reads. A null meta is ignored
     * silently, as in setApplicationName.
     */
    public static void setDataType(Map meta, RecordDataType dataType) {
        if (meta == null) {
            return;
        }

        meta.put(DATA_TYPE_KEY_NAME, dataType.getCode());
    }

    public static void setApplicationName(Map meta, String applicationName) {
        if (meta == null) {
            return;
        }
        meta.put(APPLICATION_NAME_KEY_NAME, applicationName);
    }

    public static void setApplicationName(RecordEventView recordEventView, String applicationName) {
        setApplicationName(recordEventView.getMeta(), applicationName);
    }
}
