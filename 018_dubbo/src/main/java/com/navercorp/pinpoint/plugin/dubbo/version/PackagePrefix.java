/*
 * Package roots of the Dubbo lines; PackageUtils matches a class name against a prefix followed by
 * ".".
 */
package com.navercorp.pinpoint.plugin.dubbo.version;

/**
 * The package of a Dubbo line.
 */
public enum PackagePrefix {
    APACHE_PACKAGE_PREFIX("org.apache.dubbo");

    private final String prefix;

    PackagePrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
