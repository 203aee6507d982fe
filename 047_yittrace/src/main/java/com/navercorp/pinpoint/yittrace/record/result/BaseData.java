/*
 * Pairs a recorded value with a type-name string; equality and hashing look inside arrays, so
 * array payloads compare by content.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import java.util.Arrays;
import java.util.Objects;

/**
 * A recorded value with the name of the class it was declared as.
 */
public class BaseData {

    private String type;

    private Object data;

    public BaseData() {
    }

    public BaseData(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static BaseData create(Class<?> type, Object data) {
        // A null class gives a null type name rather than an exception.
        return new BaseData(type == null ? null : type.getName(), data);
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseData)) return false;
        BaseData baseData = (BaseData) o;
        // Because of deepEquals, two instances holding new byte[]{1, 2} are equal, where plain
        // equals would compare array identity.
        return Objects.equals(type, baseData.type) &&
                Objects.deepEquals(data, baseData.data);
    }

    @Override
    public int hashCode() {
        // deepHashCode keeps the hash consistent with that content-based equality.
        return Arrays.deepHashCode(new Object[]{type, data});
    }
}
