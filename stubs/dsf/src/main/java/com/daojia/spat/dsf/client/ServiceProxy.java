/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * The client: a dynamic proxy of a service interface whose calls go to a DsfServer over TCP (one connection a call).
 */
package com.daojia.spat.dsf.client;

import com.daojia.spat.dsf.extension.client.entity.Invocation;
import com.daojia.spat.dsf.protocol.sdp.RequestProtocol;
import com.daojia.spat.dsf.protocol.sdp.ResponseProtocol;
import com.daojia.spat.dsf.protocol.sfp.v1.Protocol;
import com.daojia.spat.dsf.protocol.utility.KeyValuePair;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ServiceProxy implements InvocationHandler {

    private final String lookup;
    private final String host;
    private final int port;

    public ServiceProxy(String lookup, String host, int port) {
        this.lookup = lookup;
        this.host = host;
        this.port = port;
    }

    /** a client of the service registered under lookup on host:port */
    public static <T> T create(Class<T> serviceInterface, String lookup, String host, int port) {
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                new Class<?>[]{serviceInterface}, new ServiceProxy(lookup, host, port)));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        Invocation invocation = new Invocation(args);
        RpcContext.setInvocationContext(invocation);
        List<KeyValuePair> paras = new ArrayList<>();
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            paras.add(new KeyValuePair(types[i].getSimpleName(), args[i]));
        }
        RequestProtocol request = new RequestProtocol(lookup, method.getName(), paras, RpcContext.takeAttachments());
        try (Socket socket = new Socket(host, port)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new Protocol(request));
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            ResponseProtocol response = (ResponseProtocol) ((Protocol) in.readObject()).getSdpEntity();
            if (response.getException() != null) {
                throw response.getException();
            }
            return response.getResult();
        }
    }
}
