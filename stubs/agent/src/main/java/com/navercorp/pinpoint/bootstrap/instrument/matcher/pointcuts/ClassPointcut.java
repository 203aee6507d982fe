/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the classes a user pointcut applies to, as a regex.
 */
package com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts;

import java.util.Objects;

public class ClassPointcut {

    private final String pattern;
    private final boolean ignoreCase;

    /**
     * @param ignoreCase true when class names are matched lowercased against the pattern
     */
    public ClassPointcut(String pattern, boolean ignoreCase) {
        this.pattern = pattern;
        this.ignoreCase = ignoreCase;
    }

    public String pattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassPointcut)) {
            return false;
        }
        ClassPointcut that = (ClassPointcut) o;
        return ignoreCase == that.ignoreCase && Objects.equals(pattern, that.pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pattern, ignoreCase);
    }

    @Override
    public String toString() {
        return "ClassPointcut(" + pattern + ")";
    }
}
