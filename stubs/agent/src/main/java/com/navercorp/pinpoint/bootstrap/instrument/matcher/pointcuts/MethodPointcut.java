/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the methods a user pointcut applies to and what is
 * collected from them.
 */
package com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Holds a user method pointcut as fixed values; equals compares every field, the exclusion pattern
 * by its regex text since Pattern has no value equality, while hashCode uses only id, pattern,
 * expression and enabled.
 */
public class MethodPointcut {

    private final String id;
    private final String pattern;
    private final String expression;
    private final Pattern exclusionPattern;
    private final boolean argsCollection;
    private final boolean stackCollection;
    private final boolean forceCollection;
    private final boolean enabled;

    public MethodPointcut(String id, String pattern, String expression, Pattern exclusionPattern) {
        this(id, pattern, expression, exclusionPattern, false, false, false, true);
    }

    public MethodPointcut(String id, String pattern, String expression, Pattern exclusionPattern, boolean argsCollection,
                          boolean stackCollection, boolean forceCollection, boolean enabled) {
        this.id = id;
        this.pattern = pattern;
        this.expression = expression;
        this.exclusionPattern = exclusionPattern;
        this.argsCollection = argsCollection;
        this.stackCollection = stackCollection;
        this.forceCollection = forceCollection;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodPointcut)) {
            return false;
        }
        MethodPointcut that = (MethodPointcut) o;
        return argsCollection == that.argsCollection && stackCollection == that.stackCollection
                && forceCollection == that.forceCollection && enabled == that.enabled
                && Objects.equals(id, that.id) && Objects.equals(pattern, that.pattern)
                && Objects.equals(expression, that.expression)
                && Objects.equals(exclusionPattern == null ? null : exclusionPattern.pattern(),
                                  that.exclusionPattern == null ? null : that.exclusionPattern.pattern());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, pattern, expression, enabled);
    }

    @Override
    public String toString() {
        return "MethodPointcut(" + id + ", " + pattern + ")";
    }
}
