package com.navercorp.pinpoint.common.buffer;

/**
 * A StringBuilder per thread, reused for each string built.
 */
public class ThreadLocalStringBuilder {

    private static final ThreadLocalStringBuilder DEFAULT = new ThreadLocalStringBuilder();

    private final ThreadLocal<StringBuilder> local = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder(128);
        }
    };

    /**
     * This thread's builder, emptied.
     */
    public StringBuilder reset() {
        StringBuilder builder = local.get();
        builder.setLength(0);
        return builder;
    }

    /**
     * The parts joined; a null part gives "null".
     */
    public String toString(String... parts) {
        StringBuilder builder = reset();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String defaultToString(String... parts) {
        return DEFAULT.toString(parts);
    }
}
