/*
 * Builds a DefaultReplayDatasource over an in-memory store holding one span with three events,
 * then checks the order in which its ReplayData hands them out. OneSpanDatasource answers only
 * getSpanResultById for transaction "tx" and span 7, and every other lookup returns null. Events
 * and lookup keys are built with the same key settings, so the lookup key for "a" exactly matches
 * both "a" events, while "b" differs only in its argument.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.dorsavex.trace.yittrace.replay.datasource.supplier.BaseDatasourceSupplier;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;
import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Replay data of a stored span: events are handed out by exact key in id order, then by api.
 */
public class DefaultReplayDatasourceTest {

    /** a store holding one span */
    static class OneSpanDatasource implements BaseDatasource {
        /**
         * The only span this store returns.
         */
        final RecordResult span;

        OneSpanDatasource(RecordResult span) {
            this.span = span;
        }

        public String datasourceInfo() {
            return "memory";
        }

        public BaseDatasource cloneDatasource() {
            // Returns itself rather than a copy, so every clone shares the same span.
            return this;
        }

        public DatasourceInfoSupplier getInfoSupplier() {
            return null;
        }

        public void checkeout(DatasourceInfo info) {
        }

        public RecordResult getSpanResultByRequest(RecordEventMeta key) {
            return null;
        }

        public RecordResult getSpanResultById(String transactionId, long spanId) {
            // Any other transaction id or span id gives null.
            return "tx".equals(transactionId) && spanId == 7 ? span : null;
        }

        public RecordEvent getEventResult(RecordEventMeta key) {
            return null;
        }

        public Iterator<RecordResult> replayDataIterator(String appName, long start, long end) {
            return null;
        }
    }

    private static RecordEvent event(int id, String key, String result) {
        RecordEvent event = new RecordEvent();
        event.setId(id);
        event.setMeta(meta(key));
        event.setResult(BaseData.create(String.class, result));
        return event;
    }

    private static RecordEventMeta meta(String key) {
        DefaultReplayKeyBuilder keyBuilder = new DefaultReplayKeyBuilder();
        // Data type 3, the api, one String argument and the String return type make up the key,
        // and the test's lookup builder sets the same four values.
        keyBuilder.setDataType((short) 3);
        keyBuilder.setApi("Cache:get");
        keyBuilder.setArgs(new Class<?>[]{String.class}, new Object[]{key});
        keyBuilder.setReturnType("java.lang.String");
        return keyBuilder.buildKey();
    }

    @Test
    public void eventsAreHandedOutOnceByKeyThenByApi() {
        RecordTraceMeta traceMeta = new RecordTraceMeta();
        traceMeta.setTransactionId("tx");
        traceMeta.setSpanId(7);
        BaseDatasource store = new OneSpanDatasource(new RecordResult(traceMeta, null,
                Arrays.asList(event(2, "a", "second"), event(1, "a", "first"), event(3, "b", "other"))));
        // The supplier wraps the same store, and "shop" is passed as the application name.
        DefaultReplayDatasource datasource = new DefaultReplayDatasource(new BaseDatasourceSupplier(null, store), store, "shop");

        ReplayData<RecordEventMeta, RecordEventMeta> replayData = datasource.getReplayData("tx", 7);
        ReplayKeyBuilder<RecordEventMeta, RecordEventMeta> keyBuilder = datasource.newKeyBuilder();
        keyBuilder.setDataType((short) 3);
        keyBuilder.setApi("Cache:get");
        keyBuilder.setArgs(new Class<?>[]{String.class}, new Object[]{"a"});
        keyBuilder.setReturnType("java.lang.String");

        // The first exact lookup for "a" returns id 1 ("first"), although id 2 comes first in the
        // list.
        assertEquals("first", ((ReplayEventData) replayData.getEventDatas(keyBuilder.buildKey())).getResult().getData());
        assertEquals("second", ((ReplayEventData) replayData.getEventDatas(keyBuilder.buildKey())).getResult().getData());
        // Both "a" events have now been handed out once, so a third exact lookup finds nothing.
        assertNull(replayData.getEventDatas(keyBuilder.buildKey()));
        // no exact match is left for "a": the fuzzy search by api and argument types finds "b"'s event, once
        assertEquals(3, ((ReplayEventData) replayData.searchByFuzzy(keyBuilder.buildKey())).getId());
        // The fuzzy match also uses up its event, so a second fuzzy search returns null.
        assertNull(replayData.searchByFuzzy(keyBuilder.buildKey()));
    }
}
