/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): which source replay data is read from.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import java.util.Objects;

public class DatasourceInfo {

    public enum Type {
        REMOTE_REAL_TIME,
        REMOTE_PERPETUAL,
        LOCAL
    }

    private final Type type;
    private final String info;

    private DatasourceInfo(Type type, String info) {
        this.type = Objects.requireNonNull(type, "type");
        this.info = info;
    }

    public static DatasourceInfo realTime() {
        return new DatasourceInfo(Type.REMOTE_REAL_TIME, null);
    }

    public static DatasourceInfo perpetual(String group) {
        return new DatasourceInfo(Type.REMOTE_PERPETUAL, group);
    }

    public static DatasourceInfo local(String info) {
        return new DatasourceInfo(Type.LOCAL, info);
    }

    public Type type() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatasourceInfo)) return false;
        DatasourceInfo that = (DatasourceInfo) o;
        return type == that.type && Objects.equals(info, that.info);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, info);
    }

    @Override
    public String toString() {
        return info == null ? type.name() : type.name() + "," + info;
    }
}
