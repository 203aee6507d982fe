/*
 * Stand-in: makes ServiceType values.
 */
package com.navercorp.pinpoint.common.trace;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public final class ServiceTypeFactory {

    private ServiceTypeFactory() {
    }

    public static ServiceType of(int code, String name, ServiceTypeProperty... properties) {
        return of(code, name, name, properties);
    }

    public static ServiceType of(int code, String name, String desc, ServiceTypeProperty... properties) {
        Set<ServiceTypeProperty> set = EnumSet.noneOf(ServiceTypeProperty.class);
        set.addAll(Arrays.asList(properties));
        return new DefaultServiceType((short) code, name, desc, set);
    }

    private static final class DefaultServiceType implements ServiceType {
        private final short code;
        private final String name;
        private final String desc;
        private final Set<ServiceTypeProperty> properties;

        DefaultServiceType(short code, String name, String desc, Set<ServiceTypeProperty> properties) {
            this.code = code;
            this.name = name;
            this.desc = desc;
            this.properties = properties;
        }

        @Override public short getCode() { return code; }
        @Override public String getName() { return name; }
        @Override public String getDesc() { return desc; }
        @Override public boolean isTerminal() { return properties.contains(ServiceTypeProperty.TERMINAL); }
        @Override public boolean isQueue() { return properties.contains(ServiceTypeProperty.QUEUE); }
        @Override public boolean isRecordStatistics() { return properties.contains(ServiceTypeProperty.RECORD_STATISTICS); }
        @Override public boolean isIncludeDestinationId() { return properties.contains(ServiceTypeProperty.INCLUDE_DESTINATION_ID); }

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
