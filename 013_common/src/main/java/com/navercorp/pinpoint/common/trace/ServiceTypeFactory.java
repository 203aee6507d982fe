/*
 * Stand-in: makes ServiceType values. Their description and properties are for the agent's collector; nothing here
 * reads them.
 */
package com.navercorp.pinpoint.common.trace;

public final class ServiceTypeFactory {

    private ServiceTypeFactory() {
    }

    public static ServiceType of(int code, String name, ServiceTypeProperty... properties) {
        return of(code, name, name, properties);
    }

    public static ServiceType of(int code, String name, String desc, ServiceTypeProperty... properties) {
        return new DefaultServiceType((short) code, name);
    }

    private static final class DefaultServiceType implements ServiceType {
        private final short code;
        private final String name;

        DefaultServiceType(short code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override public short getCode() { return code; }
        @Override public String getName() { return name; }

        @Override
        public boolean equals(Object o) {
            return o instanceof ServiceType && ((ServiceType) o).getCode() == code;
        }

        @Override
        public int hashCode() {
            return code;
        }

        @Override
        public String toString() {
            return name + "(" + code + ")";
        }
    }
}
