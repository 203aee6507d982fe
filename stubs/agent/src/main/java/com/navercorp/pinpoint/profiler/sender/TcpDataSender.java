/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): sends thrift structs to a
 * collector over TCP, one TcpFrame each, serialized with the given HeaderTBaseSerializer.
 * send() is one-way and queued to the sender's own thread, so an unreachable collector never holds
 * up the caller; request() waits for the RESPONSE frame of the same id. The socket is opened on
 * first use and again after a failure.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.rpc.client.PinpointClientFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TBase;

public class TcpDataSender {

    private final PLogger logger = PLoggerFactory.getLogger(getClass());

    private final String name;
    private final String host;
    private final int port;
    private final PinpointClientFactory clientFactory;
    private final HeaderTBaseSerializer serializer;

    private final AtomicInteger requestId = new AtomicInteger();
    private final Map<Integer, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
    private final ExecutorService sendExecutor;

    private Socket socket;
    private DataOutputStream out;

    public TcpDataSender(String name, String host, int port, PinpointClientFactory clientFactory, HeaderTBaseSerializer serializer) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.clientFactory = clientFactory;
        this.serializer = serializer;
        this.sendExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * false when the struct could not be serialized; a failed write is logged.
     */
    public boolean send(TBase<?, ?> data) {
        final byte[] payload;
        try {
            payload = serializer.serialize(data);
        } catch (Exception e) {
            logger.warn("{} serialize {} fail. {}", name, data.getClass().getSimpleName(), e.toString());
            return false;
        }
        sendExecutor.execute(() -> {
            try {
                write(new TcpFrame(TcpFrame.SEND, 0, payload));
            } catch (IOException e) {
                logger.warn("{} send {} to {}:{} fail. {}", name, data.getClass().getSimpleName(), host, port, e.toString());
            }
        });
        return true;
    }

    /**
     * Completes with the payload of the answer, or exceptionally when the write or the connection
     * fails.
     */
    public CompletableFuture<byte[]> request(TBase<?, ?> data) {
        int id = requestId.incrementAndGet();
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        pending.put(id, future);
        try {
            write(new TcpFrame(TcpFrame.REQUEST, id, serializer.serialize(data)));
        } catch (Exception e) {
            pending.remove(id);
            future.completeExceptionally(e);
        }
        return future;
    }

    public synchronized void stop() {
        sendExecutor.shutdown();
        closeSocket(null);
    }

    private synchronized void write(TcpFrame frame) throws IOException {
        if (socket == null) {
            connect();
        }
        try {
            frame.writeTo(out);
        } catch (IOException e) {
            closeSocket(e);
            throw e;
        }
    }

    private void connect() throws IOException {
        Socket newSocket = new Socket();
        // The client factory is used here only for its connect timeout; Pinpoint's own
        // TcpDataSender connects through a client that the factory creates.
        newSocket.connect(new InetSocketAddress(host, port), (int) clientFactory.getTimeoutMillis());
        this.socket = newSocket;
        this.out = new DataOutputStream(new BufferedOutputStream(newSocket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(newSocket.getInputStream()));
        Thread reader = new Thread(() -> readResponses(newSocket, in), name + "-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readResponses(Socket readSocket, DataInputStream in) {
        try {
            while (true) {
                TcpFrame frame = TcpFrame.readFrom(in);
                CompletableFuture<byte[]> future = pending.remove(frame.getRequestId());
                if (frame.getKind() == TcpFrame.RESPONSE && future != null) {
                    future.complete(frame.getPayload());
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (socket == readSocket) {
                    closeSocket(e);
                }
            }
        }
    }

    private void closeSocket(IOException cause) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
                // closing anyway
            }
            socket = null;
            out = null;
        }
        IOException failure = cause != null ? cause : new IOException(name + " stopped");
        for (Integer id : pending.keySet()) {
            CompletableFuture<byte[]> future = pending.remove(id);
            if (future != null) {
                future.completeExceptionally(failure);
            }
        }
    }
}
