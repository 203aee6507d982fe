/*
 * Stand-in: a small local replacement of a VoltDB server, for tests and runs on 127.0.0.1 (Maven Central and Debian
 * serve no VoltDB server). It speaks the client wire protocol (login, procedure invocation, response) with the client
 * library's own ParameterSet / VoltTable / ClientResponseImpl, accepts any user, and answers the default per-table
 * procedures over in-memory tables: "<TABLE>.insert" (first value is the key) and "<TABLE>.select" (by key), plus
 * "@Ping". Other procedures fail with GRACEFUL_FAILURE, as an unknown procedure does.
 * Each port given is one node of the same cluster (one start time, shared tables).
 * Start: java -cp <stub-voltdb jar>:<voltdbclient jar> stub.voltdb.VoltDbStubServer [port...] (default 21212).
 */
package stub.voltdb;

import org.voltdb.ClientResponseImpl;
import org.voltdb.ParameterSet;
import org.voltdb.VoltTable;
import org.voltdb.VoltType;
import org.voltdb.client.ClientResponse;
import org.voltdb.client.ProcedureInvocationExtensions;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VoltDbStubServer implements Closeable {

    private final List<ServerSocket> nodes = new ArrayList<>();
    private final Map<String, Map<Object, Object[]>> tables = new ConcurrentHashMap<>();
    private final AtomicLong connectionIds = new AtomicLong();
    private final long startTime = System.currentTimeMillis();

    /** one node per port; 0 takes a free port */
    public VoltDbStubServer(int... ports) throws IOException {
        for (int port : ports) {
            ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            nodes.add(serverSocket);
            Thread acceptor = new Thread(() -> accept(serverSocket), "voltdb-stub-acceptor");
            acceptor.setDaemon(true);
            acceptor.start();
        }
    }

    public static void main(String[] args) throws Exception {
        int[] ports = args.length == 0 ? new int[]{21212} : new int[args.length];
        for (int i = 0; i < args.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        VoltDbStubServer server = new VoltDbStubServer(ports);
        for (int i = 0; i < ports.length; i++) {
            System.out.println("VoltDB stand-in node listening on 127.0.0.1:" + server.getPort(i));
        }
        Thread.currentThread().join();
    }

    /** the port of the node */
    public int getPort(int node) {
        return nodes.get(node).getLocalPort();
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket serverSocket : nodes) {
            serverSocket.close();
        }
    }

    private void accept(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "voltdb-stub-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            readMessage(in); // login: version, auth scheme, service, user, password hash; any user is let in
            byte[] build = "stand-in".getBytes(StandardCharsets.UTF_8);
            ByteBuffer login = ByteBuffer.allocate(2 + 4 + 8 + 8 + 4 + 4 + build.length);
            login.put((byte) 1).put((byte) 0).putInt(0).putLong(connectionIds.incrementAndGet())
                    .putLong(startTime).putInt(0x7f000001).putInt(build.length).put(build);
            writeMessage(out, login);
            while (true) {
                ByteBuffer invocation = ByteBuffer.wrap(readMessage(in));
                invocation.get(); // version
                byte[] name = new byte[invocation.getInt()];
                invocation.get(name);
                long handle = invocation.getLong();
                for (int extensions = invocation.get(); extensions > 0; extensions--) {
                    ProcedureInvocationExtensions.readNextType(invocation);
                    ProcedureInvocationExtensions.skipUnknownExtension(invocation);
                }
                Object[] params = ParameterSet.fromByteBuffer(invocation).toArray();
                ClientResponseImpl response = call(new String(name, StandardCharsets.UTF_8), params);
                response.setClientHandle(handle);
                ByteBuffer body = ByteBuffer.allocate(response.getSerializedSize());
                response.flattenToBuffer(body);
                writeMessage(out, body);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private ClientResponseImpl call(String procedure, Object[] params) {
        if ("@Ping".equals(procedure)) {
            return new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[0], null);
        }
        int dot = procedure.lastIndexOf('.');
        if (dot > 0 && params.length > 0) {
            // Any table name gets an in-memory table on first use, so insert and select work for
            // tables that were never declared, unlike a VoltDB server, where the default per-table
            // procedures exist only for tables in its schema.
            Map<Object, Object[]> table = tables.computeIfAbsent(procedure.substring(0, dot).toUpperCase(), t -> new ConcurrentHashMap<>());
            Object key = params[0];
            switch (procedure.substring(dot + 1).toLowerCase()) {
                case "insert":
                    if (table.putIfAbsent(key, params) != null) {
                        return failure("Constraint violation: duplicate key " + key + " in " + procedure);
                    }
                    return modified(1);
                case "select":
                    return rows(table.get(key));
                default:
                    break;
            }
        }
        return failure("Procedure " + procedure + " was not found");
    }

    private static ClientResponseImpl modified(long count) {
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("modified_tuples", VoltType.BIGINT));
        result.addRow(count);
        return new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[]{result}, null);
    }

    private static ClientResponseImpl rows(Object[] row) {
        if (row == null) {
            // A missing key gives an empty table with a single STRING column C1, whereas VoltDB's
            // select returns an empty table with the table's own columns.
            return new ClientResponseImpl(ClientResponse.SUCCESS,
                    new VoltTable[]{new VoltTable(new VoltTable.ColumnInfo("C1", VoltType.STRING))}, null);
        }
        VoltTable.ColumnInfo[] columns = new VoltTable.ColumnInfo[row.length];
        for (int i = 0; i < row.length; i++) {
            // Columns are named C1, C2 and so on and typed from the stored values, unlike VoltDB,
            // whose select returns the table's declared column names and types.
            columns[i] = new VoltTable.ColumnInfo("C" + (i + 1), row[i] == null ? VoltType.STRING : VoltType.typeFromObject(row[i]));
        }
        VoltTable result = new VoltTable(columns);
        result.addRow(row);
        return new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[]{result}, null);
    }

    private static ClientResponseImpl failure(String message) {
        return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, new VoltTable[0], message);
    }

    private static byte[] readMessage(DataInputStream in) throws IOException {
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        return message;
    }

    private static void writeMessage(DataOutputStream out, ByteBuffer body) throws IOException {
        out.writeInt(body.position());
        out.write(body.array(), 0, body.position());
        out.flush();
    }
}
