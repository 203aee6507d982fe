/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * A provider on 127.0.0.1: a TCP port taking HSF 2.1 (HSFRequest) and HSF 2.2 (Invocation) frames, and an HTTP port
 * taking HSF 2.2 calls (POST, request props as headers, the serialized Invocation as body). Requests run on the
 * HSFExecutorManager's pools; the service method is found by name and argument type names.
 * Start: new HSFServer(executorManager).publish(name, service).start()
 */
package com.taobao.hsf.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.executor.HSFExecutorManager;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.io.Output;
import com.taobao.hsf.io.RpcOutput;
import com.taobao.hsf.io.netty.http.domain.HttpRpcRequest;
import com.taobao.hsf.io.netty.http.output.InterceptOutput;
import com.taobao.hsf.io.netty.tcp.NettyServerStream;
import com.taobao.hsf.remoting.Connection;
import com.taobao.hsf.remoting.server.output.ServerOutput;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HSFServer implements AutoCloseable {

    private final HSFExecutorManager executorManager;
    private final Map<String, Object> services = new ConcurrentHashMap<>();
    private final ExecutorService io = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;
    private HttpServer httpServer;

    public HSFServer(HSFExecutorManager executorManager) {
        this.executorManager = executorManager;
    }

    public HSFServer publish(String serviceUniqueName, Object service) {
        services.put(serviceUniqueName, service);
        return this;
    }

    public HSFServer start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        io.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    io.execute(() -> accept(new Connection(socket)));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        httpServer.createContext("/hsf", this::acceptHttp);
        httpServer.setExecutor(io);
        httpServer.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    private void accept(Connection connection) {
        try {
            Object frame = connection.read();
            if (frame instanceof Invocation) {
                Invocation invocation = (Invocation) frame;
                InetSocketAddress local = (InetSocketAddress) connection.getLocalAddress();
                invocation.setLocalAddr(local.getAddress().getHostAddress() + ":" + local.getPort());
                run(invocation, new RpcOutput(new NettyServerStream(connection)));
            } else {
                final HSFRequest request = (HSFRequest) frame;
                final ServerOutput output = new ServerOutput(connection);
                executorManager.execute(request.getTargetServiceUniqueName(), () -> {
                    try {
                        handleRequest(request, output);
                    } catch (Throwable answered) {
                        // already written to the caller
                    }
                });
            }
        } catch (IOException | ClassNotFoundException e) {
            // the caller went away
        }
    }

    private void acceptHttp(HttpExchange exchange) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            Invocation invocation = (Invocation) in.readObject();
            invocation.setLocalAddr(exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort());
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
            run(invocation, new InterceptOutput(new HttpRpcRequest(headers), exchange));
        } catch (ClassNotFoundException e) {
            exchange.sendResponseHeaders(400, -1);
        }
    }

    private void run(final Invocation invocation, final Output output) {
        executorManager.execute(invocation.getTargetServiceUniqueName(), () -> {
            try {
                handleRequest(invocation, output);
            } catch (Throwable answered) {
                // already written to the caller
            }
        });
    }

    /** HSF 2.1: runs the request and writes the answer; returns the result or throws the service's exception */
    public Object handleRequest(HSFRequest request, ServerOutput output) throws Throwable {
        return answer(request, output::writeResponse);
    }

    /** HSF 2.2: runs the invocation and writes the answer; returns the result or throws the service's exception */
    public Object handleRequest(Invocation invocation, Output output) throws Throwable {
        return answer(invocation, output::writeResponse);
    }

    /** where an answer is written */
    private interface Answer {
        void write(HSFResponse response) throws IOException;
    }

    private Object answer(HSFRequest request, Answer answer) throws Throwable {
        try {
            Object result = call(request.getTargetServiceUniqueName(), request.getMethodName(), request.getMethodArgSigs(), request.getMethodArgs());
            answer.write(new HSFResponse(result, null));
            return result;
        } catch (Throwable t) {
            answer.write(new HSFResponse(null, t));
            throw t;
        }
    }

    private Object call(String serviceUniqueName, String methodName, String[] sigs, Object[] args) throws Throwable {
        Object service = services.get(serviceUniqueName);
        if (service == null) {
            throw new IllegalArgumentException("no provider of " + serviceUniqueName);
        }
        Method method = null;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && sameTypes(m.getParameterTypes(), sigs)) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(serviceUniqueName + "." + methodName);
        }
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static boolean sameTypes(Class<?>[] types, String[] sigs) {
        if (types.length != sigs.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (!types[i].getName().equals(sigs[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        httpServer.stop(0);
        io.shutdownNow();
        executorManager.shutdown();
    }
}
