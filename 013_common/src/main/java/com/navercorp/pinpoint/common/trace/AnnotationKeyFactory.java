/*
 * Stand-in: makes AnnotationKey values.
 */
package com.navercorp.pinpoint.common.trace;

public final class AnnotationKeyFactory {

    private AnnotationKeyFactory() {
    }

    public static AnnotationKey of(int code, String name) {
        return new DefaultAnnotationKey(code, name);
    }

    private static final class DefaultAnnotationKey implements AnnotationKey {
        private final int code;
        private final String name;

        DefaultAnnotationKey(int code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override public int getCode() { return code; }
        @Override public String getName() { return name; }

        @Override
        public boolean equals(Object o) {
            return o instanceof AnnotationKey && ((AnnotationKey) o).getCode() == code;
        }

        @Override
        public int hashCode() {
            return code;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
