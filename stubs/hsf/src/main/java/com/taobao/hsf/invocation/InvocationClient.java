/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * HSF 2.2 consumer: a dynamic proxy of a service interface; each call is an Invocation sent to the provider over TCP,
 * or over HTTP (POST, request props as headers, the Invocation as body).
 */
package com.taobao.hsf.invocation;

import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.remoting.Connection;
import com.taobao.hsf.remoting.client.RemotingClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

public class InvocationClient {

    private static final int TIMEOUT = 3000;

    /** http: send the calls over HTTP to the provider's HTTP port instead of TCP */
    public static <T> T proxy(Class<T> serviceInterface, final String serviceUniqueName, final TargetAddress address,
                              final boolean http) {
        final InvocationClient client = new InvocationClient();
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]{serviceInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(client, args);
                    }
                    Invocation invocation = new Invocation(serviceUniqueName, method.getName(), RemotingClient.sigs(method), args);
                    invocation.setTargetAddress(address);
                    return client.invoke(invocation, TIMEOUT, http);
                }));
    }


    public Object invoke(Invocation invocation, int timeout, boolean http) throws Throwable {
        TargetAddress address = invocation.getTargetAddress();
        if (!http) {
            return ((HSFResponse) Connection.request(address.getHost(), address.getPort(), invocation, timeout)).recreate();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(invocation);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + address.getHost() + ":" + address.getPort() + "/hsf"))
                .timeout(Duration.ofMillis(timeout)).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        for (Map.Entry<String, Object> prop : invocation.getRequestProps().entrySet()) {
            request.header(prop.getKey(), String.valueOf(prop.getValue()));
        }
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.body()))) {
            return ((HSFResponse) in.readObject()).recreate();
        }
    }
}
