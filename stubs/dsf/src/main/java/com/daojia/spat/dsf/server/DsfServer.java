/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * A TCP server on 127.0.0.1: each connection carries one request frame and gets one response frame.
 */
package com.daojia.spat.dsf.server;

import com.daojia.spat.dsf.protocol.sdp.ResponseProtocol;
import com.daojia.spat.dsf.protocol.sfp.v1.Protocol;
import com.daojia.spat.dsf.server.contract.context.DSFChannel;
import com.daojia.spat.dsf.server.contract.context.DSFContext;
import com.daojia.spat.dsf.server.contract.context.DSFRequest;
import com.daojia.spat.dsf.server.contract.context.DSFResponse;
import com.daojia.spat.dsf.server.contract.context.Global;
import com.daojia.spat.dsf.server.core.MethodInvoker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DsfServer implements AutoCloseable {

    private final MethodInvoker invoker = new MethodInvoker();
    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    /** listens on 127.0.0.1:port (0 = any free port) for the service of that name */
    public DsfServer(String serviceName, int port) throws IOException {
        Global.getSingleton().setServiceName(serviceName);
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public DsfServer register(String lookup, Object service) {
        invoker.register(lookup, service);
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public DsfServer start() {
        workers.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    workers.execute(() -> handle(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return this;
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            DSFContext context = new DSFContext(new DSFRequest((Protocol) in.readObject()), new DSFResponse(), new DSFChannel(s));
            ResponseProtocol response;
            try {
                invoker.invoke(context);
                response = new ResponseProtocol(context.getDsfResponse().getReturnValue(), null);
            } catch (Throwable t) {
                response = new ResponseProtocol(null, t);
            }
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(new Protocol(response));
            out.flush();
        } catch (IOException | ClassNotFoundException e) {
            // the peer went away: nothing to answer
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        workers.shutdownNow();
    }
}
