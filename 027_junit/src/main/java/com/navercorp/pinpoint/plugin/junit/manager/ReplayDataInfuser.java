/*
 * For one test method, gathers TraceIndex entries, fetches the ReplayData each one names from a
 * datasource chosen per index, converts each to SpanData, and publishes the results: a
 * JunitReplayData on the call context and a JunitSpanDatum on the aide's TraceContext. Callers add
 * indexes with addTraceIndex, then call inject once; the working lists are only allocated in init
 * when there is something to inject. An index whose data cannot be found is logged and skipped.
 */
package com.navercorp.pinpoint.plugin.junit.manager;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.LocalDatasourceUtils;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.common.util.TransactionIdUtils;
import com.navercorp.pinpoint.plugin.junit.model.IndexKey;
import com.navercorp.pinpoint.plugin.junit.model.JunitReplayData;
import com.navercorp.pinpoint.plugin.junit.model.JunitSpanDatum;
import com.navercorp.pinpoint.plugin.junit.model.builder.SpanDataBuilder;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.SpanData;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.TraceContext;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.annotation.TraceIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplayDataInfuser {
	private static final PLogger LOGGER = PLoggerFactory.getLogger(ReplayDataInfuser.class.getName());

	private final ReplayDatasource datasource;
	private final ReplayCallContext replayCallContext;

	/**
	 * Stays null until the first addTraceIndex; inject returns at once while it is null or empty.
	 */
	private List<TraceIndex> traceIndexs;
	private SpanDataBuilder spanDataBuilder;
	private List<ReplayData> replayDataList;
	private List<SpanData> spanDataList;
	private Map<IndexKey, SpanData> spanDataMap;
	/**
	 * The first fetched entry that has request data; without one, nothing is published.
	 */
	private ReplayData requestData;

	public ReplayDataInfuser(ReplayDatasource datasource, ReplayCallContext replayCallContext) {
		this.datasource = datasource;
		this.replayCallContext = replayCallContext;
	}

	/**
	 * Rejects an empty txId, and any txId the transaction id parser throws on, as a
	 * RuntimeException carrying the parser's message.
	 */
	private void checkTraceIndex(TraceIndex traceIndex) {
		if (StringUtils.isEmpty(traceIndex.txId())) {
			throw new RuntimeException("TraceIndex.txId must not be empty");
		}

		try {
			TransactionIdUtils.parseTransactionId(traceIndex.txId());
		} catch (Throwable e) {
			throw new RuntimeException("txId format error, " + e.getMessage());
		}
	}

	public void addTraceIndex(TraceIndex traceIndex) {
		this.checkTraceIndex(traceIndex);

		if (this.traceIndexs == null) {
			this.traceIndexs = new ArrayList<>();
		}

		this.traceIndexs.add(traceIndex);
	}

	private void init() {
		this.spanDataBuilder = SpanDataBuilder.builder(this.datasource.getReplayDecoder());
		this.spanDataList = new ArrayList<>(this.traceIndexs.size());
		this.spanDataMap = new HashMap<>(this.traceIndexs.size());
		this.replayDataList = new ArrayList<>(this.traceIndexs.size());
	}

	/**
	 * Entries are appended in index order and also mapped by (txId, spanId); a second index with
	 * the same pair replaces the map entry while both stay in the lists.
	 */
	private void injectSpanData(String txId, long spanId, ReplayData replayData, SpanData spanData) {
		if (this.requestData == null && replayData.getRequestData() != null) {
			this.requestData = replayData;
		}

		this.replayDataList.add(replayData);
		this.spanDataList.add(spanData);
		this.spanDataMap.put(new IndexKey(txId, spanId), spanData);
	}

	/**
	 * REAL_TIME, PERPETUAL and LOCAL_H2 each clone the base datasource and check out a different
	 * source on the clone, leaving the shared one untouched; any other value uses the base as is.
	 */
	private ReplayDatasource getDatasource(TraceIndex traceIndex) {
	    ReplayDatasource replayDatasource = this.datasource;
		switch (traceIndex.datasource()) {
			case REAL_TIME:
				replayDatasource = this.datasource.cloneDatasource();
				replayDatasource.checkout(DatasourceInfo.realTime());
				break;
			case PERPETUAL:
				replayDatasource = this.datasource.cloneDatasource();
				replayDatasource.checkout(DatasourceInfo.perpetual(traceIndex.group()));
				break;
			case LOCAL_H2:
				replayDatasource = this.datasource.cloneDatasource();
				replayDatasource.checkout(LocalDatasourceUtils.h2Local(traceIndex.group()));
				break;
			default:
				break;
		}

	    return replayDatasource;
    }

	private void inject(TraceIndex traceIndex) {
		Integer eventId = null;
		ReplayDatasource replayDatasource = getDatasource(traceIndex);
		ReplayData replayData;
		// Example: eventId 3 looks up by (txId, spanId, 3); an unset eventId looks up by txId and
		// spanId only.
		if (hasEventId(traceIndex)) {
			eventId = traceIndex.eventId();
			replayData = replayDatasource.getReplayData(traceIndex.txId(), traceIndex.spanId(), traceIndex.eventId());
		} else {
			replayData = replayDatasource.getReplayData(traceIndex.txId(), traceIndex.spanId());
		}

		if (replayData == null) {
			LOGGER.warn(String.format("can not found replay data : txId(%s) spanId(%s) eventId(%s) from datasource(%s)", traceIndex.txId(), traceIndex.spanId(), eventId, datasource.datasourceInfo()));
			return;
		}

		SpanData spanData = this.spanDataBuilder.build(replayData);
		injectSpanData(traceIndex.txId(), traceIndex.spanId(), replayData, spanData);
	}

	public void inject() {
		if (CollectionUtils.isEmpty(this.traceIndexs)) {
			return;
		}

		this.init();

		for (TraceIndex traceIndex : this.traceIndexs) {
			this.inject(traceIndex);
		}

		// If no fetched entry had request data, including when every lookup missed, neither the
		// call context nor the span datum is set.
		if (this.requestData == null) {
			return;
		}

		this.replayCallContext.setReplayData(new JunitReplayData(this.requestData, this.replayDataList));
		TraceContext.setSpanDatum(new JunitSpanDatum(this.spanDataList, this.spanDataMap));
	}

	// Integer.MIN_VALUE marks an unset eventId
	private boolean hasEventId(TraceIndex traceIndex) {
		return traceIndex.eventId() != Integer.MIN_VALUE;
	}
}
