/*
 * Mutable view of one recorded event: its RecordEventInfo plus untyped meta and body maps, with
 * value equality over all three.
 */
package com.navercorp.pinpoint.yittrace.view;

import com.navercorp.pinpoint.yittrace.record.result.RecordEventInfo;

import java.util.Map;
import java.util.Objects;

public class RecordEventView {
    private RecordEventInfo info;
    /**
     * RecordEventViewUtils reads and writes keys inside this map, for example dataType, api and
     * apiArgs.
     */
    private Map meta;
    private Map body;


    public RecordEventView() {
    }

    public RecordEventView(RecordEventInfo info, Map meta, Map body) {
        this.info = info;
        this.meta = meta;
        this.body = body;
    }

    public RecordEventInfo getInfo() {
        return info;
    }

    public Map getMeta() {
        return meta;
    }

    public Map getBody() {
        return body;
    }

    public void setInfo(RecordEventInfo info) {
        this.info = info;
    }

    public void setMeta(Map meta) {
        this.meta = meta;
    }

    public void setBody(Map body) {
        this.body = body;
    }

    /**
     * Compares the maps with Map.equals, so two views with equal contents match. The instanceof
     * check also accepts subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordEventView)) return false;
        RecordEventView eventView = (RecordEventView) o;
        return Objects.equals(getInfo(), eventView.getInfo()) &&
                Objects.equals(getMeta(), eventView.getMeta()) &&
                Objects.equals(getBody(), eventView.getBody());
    }

    /**
     * Uses the same fields as equals. If a view's contents change after it is put in a hash-based
     * collection, that collection can no longer find it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getInfo(), getMeta(), getBody());
    }

}
