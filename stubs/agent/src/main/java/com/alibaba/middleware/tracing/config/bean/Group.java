/*
 * Stand-in of the vendor tracing library the host agent carries (stubs/agent; not on Maven Central): one gray
 * (canary) group: its name and the addresses of the instances in it.
 */
package com.alibaba.middleware.tracing.config.bean;

import java.util.List;

public class Group {

    private final String name;
    private final List<String> ips;

    public Group(String name, List<String> ips) {
        this.name = name;
        this.ips = ips;
    }

    public String getName() {
        return name;
    }

    public List<String> getIps() {
        return ips;
    }
}
