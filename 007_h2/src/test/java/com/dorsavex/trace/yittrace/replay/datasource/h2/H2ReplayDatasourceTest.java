/*
 * Writes three recorded events into an H2 file once for the whole class, builds a ReplayDatasource
 * over that file through ReplayDatasourceFactoryImpl, and reads the events back. Span 1 of tx1 has
 * a request row and one REDIS Cache:get event; span 2 has an event but no request row. The tests
 * check lookup by span id, lookup of a single event by its meta, iteration over the spans of app
 * "shop" in span order, that calling hasNext twice skips nothing, and that H2ReplayClient closes
 * every statement it opens.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2;

import com.dorsavex.trace.yittrace.replay.datasource.DefaultReplayKeyBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.builder.ReplayDatasourceFactoryImpl;
import com.dorsavex.trace.yittrace.replay.datasource.h2.builder.H2ConnectionBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.client.H2ReplayClient;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Spans exported to an H2 file are served by the datasource the host's factory builds over it.
 */
public class H2ReplayDatasourceTest {

    /**
     * The folder is created before exportAndCreate and deleted after all tests have run.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built once in exportAndCreate and shared by all the tests, which only read from it.
     */
    private static ReplayDatasource datasource;

    /**
     * The meta uses the data type, api, one String argument and the String return type, the same
     * fields that lookups rebuild; the result is stored as String BaseData.
     */
    private static RecordEvent event(int id, short dataType, String api, String arg, String result) {
        DefaultReplayKeyBuilder keyBuilder = new DefaultReplayKeyBuilder();
        keyBuilder.setDataType(dataType);
        keyBuilder.setApi(api);
        keyBuilder.setArgs(new Class<?>[]{String.class}, new Object[]{arg});
        keyBuilder.setReturnType(String.class.getName());
        RecordEvent event = new RecordEvent();
        event.setId(id);
        event.setMeta(keyBuilder.buildKey());
        event.setResult(BaseData.create(String.class, result));
        return event;
    }

    private static RecordEventMeta cacheGet(String key) {
        // The id and the null result are thrown away; only the meta is used, as a lookup key that
        // must match the stored event's meta field for field.
        return event(0, RecordDataType.REDIS.getCode(), "Cache:get", key, null).getMeta();
    }

    @BeforeClass
    public static void exportAndCreate() throws Exception {
        String dir = folder.getRoot().getPath();
        // H2Rows deletes any older file with the same name, and closing it finishes the export
        // before the factory opens the file.
        try (H2Rows rows = new H2Rows(dir, "shop")) {
            // Span 1's request row is the DUBBO_PROVIDER call, so getRequestData later reports its
            // api, "Shop:order".
            rows.add("tx1", 1, PerpetualDataType.REQUEST, "shop", event(0, RecordDataType.DUBBO_PROVIDER.getCode(), "Shop:order", "o1", "ok"))
                    .add("tx1", 1, PerpetualDataType.EVENT, "shop", event(1, RecordDataType.REDIS.getCode(), "Cache:get", "a", "va"))
                    // a span with no request row
                    .add("tx1", 2, PerpetualDataType.EVENT, "shop", event(1, RecordDataType.REDIS.getCode(), "Cache:get", "b", "vb"));
        }
        Properties properties = new Properties();
        // Points the H2 datasource at the folder holding the exported file.
        properties.setProperty("yittrace.replay.local.datasource.h2.dir", dir);
        ReplayDatasourceFactoryImpl factory = new ReplayDatasourceFactoryImpl();
        factory.setConfig(ReplayConfig.getOrCreate(new DefaultProfilerConfig(properties)), "shop");
        // The factory reads this system property while create runs; it is cleared in finally so
        // later code never sees it.
        System.setProperty("pinpoint.replay.init.datasource", "toLocal,h2:shop");
        try {
            datasource = factory.create();
        } finally {
            System.clearProperty("pinpoint.replay.init.datasource");
        }
    }

    @Test
    public void storedSpansAndEventsAreRead() {
        ReplayData span = datasource.getReplayData("tx1", 1);
        assertEquals("Shop:order", span.getRequestData().getApi());
        assertEquals("va", ((BaseData) span.getEventDatas(cacheGet("a")).getApiResult()).getData());

        // The datasource-level lookup finds span 2's event by meta alone, with no transaction id
        // or span id.
        assertEquals("vb", ((BaseData) datasource.getEventResult(cacheGet("b")).getApiResult()).getData());

        Iterator<ReplayData> spans = datasource.replayDataIterator("shop");
        assertTrue(spans.hasNext());
        // Spans come back in span id order, 1 then 2, and span 2 is included even though it has no
        // request row.
        assertEquals(1, spans.next().getSpanId());
        assertTrue(spans.hasNext());
        assertEquals(2, spans.next().getSpanId());
        assertFalse(spans.hasNext());
    }

    @Test
    public void askingHasNextTwiceSkipsNoSpan() {
        Iterator<ReplayData> spans = datasource.replayDataIterator("shop");
        assertTrue(spans.hasNext());
        // The second hasNext must not move the iterator on, so next still returns span 1.
        assertTrue(spans.hasNext());
        assertEquals(1, spans.next().getSpanId());
    }

    @Test
    public void lookupsCloseTheirStatements() throws Exception {
        // Opens a second connection to the same file, without going through the factory.
        Connection h2 = H2ConnectionBuilder.builder().buildIfFileExists(H2Path.build(folder.getRoot().getPath()), "shop");
        List<Statement> statements = new ArrayList<>();
        // The proxy passes every Connection call through to h2 and records any Statement that
        // comes back, so the test can check each one afterwards.
        H2ReplayClient client = H2ReplayClient.build((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                    Object result = method.invoke(h2, args);
                    if (result instanceof Statement) {
                        statements.add((Statement) result);
                    }
                    return result;
                }));
        client.getSpanResultById("tx1", 1);
        client.getEventResult(cacheGet("b"));
        Iterator<RecordResult> all = client.getAllIterator("shop");
        while (all.hasNext()) {
            all.next();
        }
        // The three lookups together open three statements, and all of them, including the
        // iterator's after it has been drained, must be closed.
        assertEquals(3, statements.size());
        for (Statement statement : statements) {
            assertTrue(statement.isClosed());
        }
        // The client was built over the proxy, so the real connection is closed here directly.
        h2.close();
    }
}
