/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a gray tag with its priority; tags sort by priority, highest
 * first, then by name.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

public class Tag implements Comparable<Tag> {

    private String name;
    private int priority;

    public Tag() {
    }

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(Tag o) {
        if (priority != o.priority) {
            return priority > o.priority ? -1 : 1;
        }
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && String.valueOf(name).equals(String.valueOf(((Tag) o).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + priority + ")";
    }
}
