/*
 * Describes the call a recorded event stands for: a short data type code, the api string, the
 * application name, the argument list and the return type name. The setters return this, so a meta
 * can be built in one chained expression. equals and hashCode cover data type, api, arguments and
 * return type but leave out applicationName. Two metas for the same call from different
 * applications therefore compare equal and hash alike.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import java.util.List;
import java.util.Objects;

public class RecordEventMeta  {
    private short dataType;

    private String api;

    private String applicationName;

    /**
     * Argument values are held as BaseData. RecordEventReader.castMeta rewrites each element's
     * data in place, so the list contents change after casting.
     */
    private List<BaseData> apiArgs;

    private String returnType;



    public RecordEventMeta setDataType(short dataType){
        this.dataType = dataType;
        return this;
    }

    public RecordEventMeta setApi(String api){
        this.api = api;
        return this;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public RecordEventMeta setApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public RecordEventMeta setReturnType(String returnType){
        this.returnType = returnType;
        return this;
    }

    public short getDataType() {
        return dataType;
    }

    public String getApi() {
        return api;
    }

    public List<BaseData> getApiArgs() {
        return apiArgs;
    }

    public RecordEventMeta setApiArgs(List<BaseData> apiArgs) {
        this.apiArgs = apiArgs;
        return this;
    }

    public String getReturnType() {
        return returnType;
    }

    /**
     * applicationName is deliberately absent from the comparison below and from hashCode, which
     * keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordEventMeta)) return false;
        RecordEventMeta that = (RecordEventMeta) o;
        return getDataType() == that.getDataType() &&
                Objects.equals(getApi(), that.getApi()) &&
                Objects.equals(getApiArgs(), that.getApiArgs()) &&
                Objects.equals(getReturnType(), that.getReturnType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDataType(), getApi(), getApiArgs(), getReturnType());
    }
}
