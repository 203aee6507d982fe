/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * A call as it travels: the service's lookup name, the method, the arguments and the attachments.
 */
package com.daojia.spat.dsf.protocol.sdp;

import com.daojia.spat.dsf.protocol.utility.KeyValuePair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class RequestProtocol implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String lookup;
    private final String methodName;
    private final List<KeyValuePair> paraKVList;
    private final Map<String, Object> attachments;

    public RequestProtocol(String lookup, String methodName, List<KeyValuePair> paraKVList, Map<String, Object> attachments) {
        this.lookup = lookup;
        this.methodName = methodName;
        this.paraKVList = paraKVList;
        this.attachments = attachments;
    }

    public String getLookup() {
        return lookup;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<KeyValuePair> getParaKVList() {
        return paraKVList;
    }

    public Map<String, Object> getAttachments() {
        return attachments;
    }
}
