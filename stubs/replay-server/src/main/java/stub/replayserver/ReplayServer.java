/*
 * Stand-in: a small local replacement of the replay data server that 008_v1's TcpReplayDatasource
 * reads from and its TCP reporters report to (no registry serves that server). It listens on
 * 127.0.0.1 and speaks the agent's TcpFrame framing with 046_thrift's header serializer and 008's
 * ReplayTBaseLocator. REQUEST frames (span by id, span by request meta, event by meta, pages of an
 * application's spans) are answered from its ReplayDataStore; SEND frames (agent info, command and
 * task reports) are kept and printed.
 *
 *   java -cp <stub-replay-server jar and its dependencies> stub.replayserver.ReplayServer
 *       [--port 9170] [--report-port 9171] [--realtime spans.jsonl] [--perpetual group=spans.jsonl]...
 */
package stub.replayserver;

import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TGetEventResult;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TGetReplayDataIterator;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TGetSpanResultById;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TGetSpanResultByRequest;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TNull;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRecordResultList;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRecordResultViewJson;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayAgentInfo;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayCommandReport;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayEvent;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRequestFail;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRequestInfo;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TStoreType;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.ReplayTBaseLocator;
import com.fasterxml.jackson.yittrace.databind.ObjectMapper;
import com.navercorp.pinpoint.profiler.sender.TcpFrame;
import com.navercorp.pinpoint.thrift.io.DeserializerFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializer;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializerFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializer;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializerFactory;
import com.navercorp.pinpoint.thrift.io.ThreadLocalHeaderTBaseDeserializerFactory;
import com.navercorp.pinpoint.thrift.util.SerializationUtils;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;

/**
 * Serves replay data and collects reports over loopback TCP: a daemon acceptor thread starts one
 * daemon thread per connection, which reads TcpFrames in a loop and deserializes each payload. A
 * REQUEST frame gets a RESPONSE frame with the same request id, carrying the result of answer; any
 * other frame is stored in reports and printed. answer asks the shared ReplayDataStore, where a
 * PERPETUAL TRequestInfo selects its group and anything else selects the real-time store; a miss
 * gives TNull, and an error or an unknown type gives TRequestFail. page treats the iterator id as
 * an offset, so 25 matches, limit 10 and id 20 return spans 20 to 24 with next offset 25.
 */
public class ReplayServer implements Closeable {

    private final ReplayDataStore store;
    private final ServerSocket serverSocket;
    private final List<TBase<?, ?>> reports = new CopyOnWriteArrayList<>();
    private final HeaderTBaseSerializer serializer = new HeaderTBaseSerializerFactory(new ReplayTBaseLocator()).createSerializer();
    private final DeserializerFactory<HeaderTBaseDeserializer> deserializerFactory =
            new ThreadLocalHeaderTBaseDeserializerFactory(new HeaderTBaseDeserializerFactory(new ReplayTBaseLocator()));
    private final ObjectMapper mapper = JacksonUtils.getObjectMapper();

    /**
     * Port 0 takes a free port (see getPort()).
     */
    public ReplayServer(ReplayDataStore store, int port) throws IOException {
        this.store = store;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "replay-server-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The messages received in SEND frames, in arrival order.
     */
    public List<TBase<?, ?>> getReports() {
        return new ArrayList<>(reports);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "replay-server-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                TcpFrame frame = TcpFrame.readFrom(in);
                TBase<?, ?> message = SerializationUtils.deserialize(frame.getPayload(), deserializerFactory);
                if (frame.getKind() == TcpFrame.REQUEST) {
                    new TcpFrame(TcpFrame.RESPONSE, frame.getRequestId(), serializer.serialize(answer(message))).writeTo(out);
                } else {
                    reports.add(message);
                    System.out.println("[replay-server] report " + describe(message));
                }
            }
        } catch (EOFException e) {
            // the agent closed its connection
        } catch (IOException | TException e) {
            System.err.println("[replay-server] connection error: " + e);
        }
    }

    TBase<?, ?> answer(TBase<?, ?> request) {
        try {
            if (request instanceof TGetSpanResultById) {
                TGetSpanResultById byId = (TGetSpanResultById) request;
                return viewOrNull(store.findById(group(byId.getTRequestInfo()), byId.getTransactionId(), byId.getSpanId()));
            }
            if (request instanceof TGetSpanResultByRequest) {
                TGetSpanResultByRequest byRequest = (TGetSpanResultByRequest) request;
                Map meta = mapper.readValue(byRequest.getMeta().getData(), Map.class);
                return viewOrNull(store.findByRequestMeta(group(byRequest.getTRequestInfo()), meta));
            }
            if (request instanceof TGetEventResult) {
                TGetEventResult eventResult = (TGetEventResult) request;
                Map meta = mapper.readValue(eventResult.getMeta().getData(), Map.class);
                RecordEventView event = store.findEvent(group(eventResult.getTRequestInfo()), meta);
                if (event == null) {
                    return new TNull();
                }
                return new TReplayEvent(CodecType.JACKSON.getCode(), ByteBuffer.wrap(mapper.writeValueAsBytes(event)));
            }
            if (request instanceof TGetReplayDataIterator) {
                return page((TGetReplayDataIterator) request);
            }
            return new TRequestFail("unsupported request " + request.getClass().getSimpleName());
        } catch (IOException | RuntimeException e) {
            return new TRequestFail(e.toString());
        }
    }

    /**
     * The iterator id is the offset of the next page; the first request has none.
     */
    private TBase<?, ?> page(TGetReplayDataIterator request) throws IOException {
        List<RecordResultView> views = store.byApplication(group(request.getTRequestInfo()), request.getAppName(),
                request.getRangeStart(), request.getRangeEnd());
        int from = request.isSetIteratorId() ? (int) request.getIteratorId() : 0;
        int to = Math.min(views.size(), from + request.getLimit());
        List<TRecordResultViewJson> results = new ArrayList<>();
        for (int i = from; i < to; i++) {
            results.add(new TRecordResultViewJson(ByteBuffer.wrap(mapper.writeValueAsBytes(views.get(i)))));
        }
        return new TRecordResultList(results, to >= views.size(), to);
    }

    private TBase<?, ?> viewOrNull(RecordResultView view) throws IOException {
        if (view == null) {
            return new TNull();
        }
        return new TRecordResultViewJson(ByteBuffer.wrap(mapper.writeValueAsBytes(view)));
    }

    /**
     * The JSON documents of agent infos and command reports as text.
     */
    private static String describe(TBase<?, ?> message) {
        if (message instanceof TReplayAgentInfo) {
            return "agent " + new String(((TReplayAgentInfo) message).getAgentInfo().getData(), StandardCharsets.UTF_8);
        }
        if (message instanceof TReplayCommandReport) {
            return "command " + new String(((TReplayCommandReport) message).getCommandInfo().getData(), StandardCharsets.UTF_8);
        }
        return message.toString();
    }

    private static String group(TRequestInfo requestInfo) {
        if (requestInfo != null && requestInfo.getStoreType() == TStoreType.PERPETUAL) {
            return requestInfo.getGroupName();
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        int port = 9170;
        int reportPort = 9171;
        ReplayDataStore store = new ReplayDataStore();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(value);
                    break;
                case "--report-port":
                    reportPort = Integer.parseInt(value);
                    break;
                case "--realtime":
                    System.out.println("[replay-server] real-time: " + store.load(null, Paths.get(value)) + " spans");
                    break;
                case "--perpetual":
                    String[] groupFile = value.split("=", 2);
                    System.out.println("[replay-server] perpetual " + groupFile[0] + ": " + store.load(groupFile[0], Paths.get(groupFile[1])) + " spans");
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new ReplayServer(store, port);
        new ReplayServer(store, reportPort);
        System.out.println("[replay-server] data on 127.0.0.1:" + port + ", reports on 127.0.0.1:" + reportPort);
        Thread.currentThread().join();
    }
}
