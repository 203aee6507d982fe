/*
 * Supplies a replay datasource whose data is computed rather than loaded. create() returns a
 * RecordedSpans, which builds a RecordedSpan for whatever transaction id and span id it is asked
 * for. Each RecordedSpan reports one request event, a call to OrderService.get(java.lang.String)
 * whose only argument is "order-" followed by the span id, and no other events. The decoder passes
 * values through unchanged. The keyed lookups, the iterators and the key builder throw
 * UnsupportedOperationException, so only the per-span lookups can be used.
 */
package com.navercorp.pinpoint.plugin.junit;

import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasourceFactory;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The replay datasource of the test's agent (named by profiler.replay.datasource.factory): span s
 * of any transaction was recorded with the request argument "order-s"; values decode as they are.
 */
public class RecordedSpansDatasourceFactory implements ReplayDatasourceFactory {

    /**
     * Configuration and application name are ignored, because the data depends on nothing but the
     * ids asked for.
     */
    @Override
    public void setConfig(ReplayConfig replayConfig, String appName) {
    }

    @Override
    public ReplayDatasource create() {
        // A new instance on each call; it holds no state, so every instance answers alike.
        return new RecordedSpans();
    }

    static class RecordedSpans implements ReplayDatasource<Object> {
        @Override
        public ReplayData getReplayData(String transactionId, long spanId) {
            // Never null: any pair of ids yields a span, so span 7 of "agent^1^7" carries
            // "order-7".
            return new RecordedSpan(transactionId, spanId);
        }

        @Override
        public ReplayData getReplayData(String transactionId, long spanId, int eventId) {
            // The event id is ignored and the whole span is returned, the same result as the
            // lookup without it.
            return getReplayData(transactionId, spanId);
        }

        @Override
        public ReplayDecoder getReplayDecoder() {
            // Both conversions return the value as given and ignore the requested type, so a
            // String argument comes back as that String; merging does nothing.
            return new ReplayDecoder() {
                @Override
                public Object convertMetaValue(Object value, Type genericType) {
                    return value;
                }

                @Override
                public Object convertBodyValue(Object value, Type genericType) {
                    return value;
                }

                @Override
                public void mergeByBody(Object from, Object to) {
                }
            };
        }

        @Override
        public String datasourceInfo() {
            return "recorded-spans";
        }

        /**
         * Keyed lookups, iteration and key building are unsupported; a replay that reaches any of
         * them fails with UnsupportedOperationException.
         */
        @Override
        public ReplayData getReplayData(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ReplayEvent getEventResult(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<ReplayData> replayDataIterator(String appName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<ReplayData> replayDataIterator(String appName, long start, long end) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ReplayKeyBuilder newKeyBuilder() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ReplayDatasource cloneDatasource() {
            // Returns this same instance, which is possible because it holds no state to separate.
            return this;
        }

        @Override
        public List<DatasourceInfoSupplier> getDatasourceInfoSuppliers() {
            // An empty list; checkout below ignores the info it is given.
            return Collections.emptyList();
        }

        @Override
        public void checkout(DatasourceInfo info) {
        }
    }

    /**
     * The data of one span, derived from its two ids alone. Its request event is built anew on
     * each getRequestData call.
     */
    static class RecordedSpan implements ReplayData<Object, Object> {
        private final String txId;
        private final long spanId;

        RecordedSpan(String txId, long spanId) {
            this.txId = txId;
            this.spanId = spanId;
        }

        @Override
        public String getTxId() {
            return txId;
        }

        @Override
        public long getSpanId() {
            return spanId;
        }

        @Override
        public ReplayEvent getRequestData() {
            return new ReplayEvent() {
                @Override
                public int getId() {
                    return 0;
                }

                @Override
                public short getDataType() {
                    return 1;
                }

                @Override
                public String getApi() {
                    return "OrderService.get(java.lang.String)";
                }

                @Override
                public String[] getArgTypes() {
                    return new String[]{String.class.getName()};
                }

                @Override
                public Object[] getArgs() {
                    // The only argument, "order-" plus the span id: span 7 gives "order-7".
                    // getArgBaseDatas returns the same string in a one-element list.
                    return new Object[]{"order-" + spanId};
                }

                @Override
                public List getArgBaseDatas() {
                    return Collections.singletonList("order-" + spanId);
                }

                @Override
                public Object getApiResult() {
                    // No recorded result and, below, no throwable: both are null for the request
                    // event.
                    return null;
                }

                @Override
                public String getReturnType() {
                    return String.class.getName();
                }

                @Override
                public Object getThrowableObj() {
                    return null;
                }
            };
        }

        @Override
        public ReplayEvent getEventDatas(Object meta) {
            // Besides the request, no event exists: lookups by meta and fuzzy search return null,
            // and the event list is empty.
            return null;
        }

        @Override
        public ReplayEvent searchByFuzzy(Object meta) {
            return null;
        }

        @Override
        public List<ReplayEvent> getAllEvents() {
            return Collections.emptyList();
        }

        @Override
        public String allMetaJson() {
            return "";
        }
    }
}
