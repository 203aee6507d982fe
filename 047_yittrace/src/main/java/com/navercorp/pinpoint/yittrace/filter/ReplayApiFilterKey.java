/*
 * A value object that identifies an API by record type code, class and method; KeyReplayFilter
 * uses it as a set element. equals and hashCode both cover all three fields, so equal keys always
 * hash alike. toString gives the same readable form that the pattern filters match against.
 */
package com.navercorp.pinpoint.yittrace.filter;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.util.ReplayFilterUtils;

import java.util.Objects;

public class ReplayApiFilterKey {

    private final short type;
    private final String apiClass;
    private final String apiMethod;

    public ReplayApiFilterKey(short type, String apiClass, String apiMethod) {
        this.type = type;
        this.apiClass = apiClass;
        this.apiMethod = apiMethod;
    }

    public short getType() {
        return type;
    }

    public String getApiClass() {
        return apiClass;
    }

    public String getApiMethod() {
        return apiMethod;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReplayApiFilterKey)) return false;
        ReplayApiFilterKey that = (ReplayApiFilterKey) o;
        // The type is compared as a primitive, and the strings through Objects.equals, so a null
        // matches only a null.
        return type == that.type &&
                Objects.equals(apiClass, that.apiClass) &&
                Objects.equals(apiMethod, that.apiMethod);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null class or method values.
        return Objects.hash(type, apiClass, apiMethod);
    }

    @Override
    public String toString() {
        return ReplayFilterUtils.format(RecordDataType.findByCode(type).getName(), apiClass, apiMethod);
    }
}
