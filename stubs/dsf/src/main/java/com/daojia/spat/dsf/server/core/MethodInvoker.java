/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * Runs a request on the service registered under its lookup name: the method of that name whose parameter types have
 * the simple names the request lists. The return value goes into the response; an exception of the service is thrown.
 */
package com.daojia.spat.dsf.server.core;

import com.daojia.spat.dsf.protocol.sdp.RequestProtocol;
import com.daojia.spat.dsf.protocol.utility.KeyValuePair;
import com.daojia.spat.dsf.server.contract.context.DSFContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodInvoker {

    private final Map<String, Object> services = new ConcurrentHashMap<>();

    public void register(String lookup, Object service) {
        services.put(lookup, service);
    }

    public void invoke(DSFContext context) throws Throwable {
        RequestProtocol request = (RequestProtocol) context.getDsfRequest().getProtocol().getSdpEntity();
        Object service = services.get(request.getLookup());
        if (service == null) {
            throw new IllegalArgumentException("no service " + request.getLookup());
        }
        List<KeyValuePair> paras = request.getParaKVList();
        Object[] args = new Object[paras.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = paras.get(i).getValue();
        }
        Method method = find(service.getClass(), request.getMethodName(), paras);
        try {
            context.getDsfResponse().setReturnValue(method.invoke(service, args));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Method find(Class<?> type, String name, List<KeyValuePair> paras) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == paras.size()) {
                boolean same = true;
                for (int i = 0; i < types.length && same; i++) {
                    same = types[i].getSimpleName().equals(paras.get(i).getKey());
                }
                if (same) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
