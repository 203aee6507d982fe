/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * One call argument: the simple name of its declared type and its value.
 */
package com.daojia.spat.dsf.protocol.utility;

import java.io.Serializable;

public class KeyValuePair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object value;

    public KeyValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
