/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the store replayed data is read from; it can be
 * switched (checkout) between the sources its suppliers name.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import java.util.Iterator;
import java.util.List;

public interface ReplayDatasource<K> {

    ReplayData getReplayData(K key);

    ReplayData getReplayData(String transactionId, long spanId);

    ReplayData getReplayData(String transactionId, long spanId, int eventId);

    ReplayEvent getEventResult(K key);

    Iterator<ReplayData> replayDataIterator(String appName);

    Iterator<ReplayData> replayDataIterator(String appName, long start, long end);

    ReplayKeyBuilder newKeyBuilder();

    ReplayDecoder getReplayDecoder();

    ReplayDatasource cloneDatasource();

    List<DatasourceInfoSupplier> getDatasourceInfoSuppliers();

    void checkout(DatasourceInfo info);

    String datasourceInfo();
}
