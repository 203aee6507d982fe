/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a name with an int value (host and port).
 */
package com.navercorp.pinpoint.bootstrap.pair;

public class NameIntValuePair<T> {

    private T name;
    private int value;

    public NameIntValuePair(T name, int value) {
        this.name = name;
        this.value = value;
    }

    public T getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ":" + value;
    }
}
