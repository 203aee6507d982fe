/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * HSF 2.1 consumer: a dynamic proxy of a service interface; each call is an HSFRequest sent to the provider's URL.
 */
package com.taobao.hsf.remoting.client;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.remoting.Connection;
import com.taobao.hsf.remoting.RemotingURL;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RemotingClient {

    private static final int TIMEOUT = 3000;

    public static <T> T proxy(Class<T> serviceInterface, final String serviceUniqueName, final RemotingURL url) {
        final RemotingClient client = new RemotingClient();
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]{serviceInterface},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(client, args)
                        : client.invoke(new HSFRequest(serviceUniqueName, method.getName(), sigs(method), args), TIMEOUT, url)));
    }

    /** the parameter type names of the method */
    public static String[] sigs(Method method) {
        Class<?>[] types = method.getParameterTypes();
        String[] sigs = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            sigs[i] = types[i].getName();
        }
        return sigs;
    }

    public Object invoke(HSFRequest request, int timeout, RemotingURL url) throws Throwable {
        return ((HSFResponse) Connection.request(url.getHost(), url.getPort(), request, timeout)).recreate();
    }
}
