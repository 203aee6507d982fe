package com.navercorp.pinpoint.common.util;

public final class TimeUnitUtil {

    private TimeUnitUtil() {
    }

    /**
     * A duration as milliseconds: a number with an optional unit ms, s, m, h or d (any case), e.g.
     * "500" or "500ms" = 500, "30s" = 30000, "5m" = 300000, "1h" = 3600000, "2d" = 172800000.
     *
     * @throws IllegalArgumentException when the text is not such a duration
     */
    public static long transformToLong(String duration) {
        if (duration == null) {
            throw new IllegalArgumentException("duration is null");
        }
        String text = duration.trim().toLowerCase();
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 0) {
            throw new IllegalArgumentException("duration format error: " + duration);
        }
        long value = Long.parseLong(text.substring(0, end));
        String unit = text.substring(end).trim();
        if (unit.isEmpty() || unit.equals("ms")) {
            return value;
        } else if (unit.equals("s")) {
            return value * 1000L;
        } else if (unit.equals("m")) {
            return value * 60000L;
        } else if (unit.equals("h")) {
            return value * 3600000L;
        } else if (unit.equals("d")) {
            return value * 86400000L;
        }
        throw new IllegalArgumentException("duration unit error: " + duration);
    }
}
