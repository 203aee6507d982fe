/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records values of JDK classes (java.*, and
 * arrays of them) and of the configured packages.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

import java.util.List;

public class RecordPackageFilter implements RecordFilter {

    private final List<String> packages;

    private RecordPackageFilter(List<String> packages) {
        this.packages = packages;
    }

    public static RecordFilter build(RecorderContext recorderContext) {
        return new RecordPackageFilter(recorderContext.getRecordPackages());
    }

    @Override
    public boolean isRecord(Object value) {
        if (value == null) {
            return true;
        }
        Class<?> type = value.getClass();
        while (type.isArray()) {
            type = type.getComponentType();
        }
        if (type.isPrimitive()) {
            return true;
        }
        final String name = type.getName();
        if (name.startsWith("java.")) {
            return true;
        }
        for (String recordPackage : packages) {
            if (name.startsWith(recordPackage)) {
                return true;
            }
        }
        return false;
    }
}
