/*
 * Maps each replay Thrift struct to a short type code and back. A header-based serializer can then
 * write the code before a struct, and on reading build an empty struct of the right class from
 * that code. The constructor fills two maps through add: one from code to a constructor reference,
 * one from struct class to code. Both lookups throw TException for anything that was not
 * registered.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io;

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
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayReportData;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRequestFail;
import com.navercorp.pinpoint.thrift.dto.record.result.TRecordResult;
import com.navercorp.pinpoint.thrift.io.TBaseLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;

/**
 * The type codes of the replay messages in the header of HeaderTBaseSerializer.
 */
public class ReplayTBaseLocator implements TBaseLocator {

    /**
     * Holds a supplier for each code, so each tBaseLookup returns a new struct rather than one
     * shared instance that a reader would fill in place.
     */
    private final Map<Short, Supplier<TBase<?, ?>>> byType = new HashMap<>();
    /**
     * Keyed by exact class: typeLookup uses getClass(), so a subclass of a registered struct is
     * not found.
     */
    private final Map<Class<?>, Short> byClass = new HashMap<>();

    /**
     * Codes are grouped as 1-4, 10-15 and 20-22. Because add uses put, registering a code or class
     * twice replaces the earlier entry.
     */
    public ReplayTBaseLocator() {
        add(1, TGetSpanResultById.class, TGetSpanResultById::new);
        add(2, TGetSpanResultByRequest.class, TGetSpanResultByRequest::new);
        add(3, TGetEventResult.class, TGetEventResult::new);
        add(4, TGetReplayDataIterator.class, TGetReplayDataIterator::new);
        add(10, TRecordResult.class, TRecordResult::new);
        add(11, TRecordResultViewJson.class, TRecordResultViewJson::new);
        add(12, TRecordResultList.class, TRecordResultList::new);
        add(13, TReplayEvent.class, TReplayEvent::new);
        add(14, TNull.class, TNull::new);
        add(15, TRequestFail.class, TRequestFail::new);
        add(20, TReplayAgentInfo.class, TReplayAgentInfo::new);
        add(21, TReplayReportData.class, TReplayReportData::new);
        add(22, TReplayCommandReport.class, TReplayCommandReport::new);
    }

    /**
     * Keeps the two maps in step, so a code written by typeLookup reads back through tBaseLookup
     * as a struct of the same class; the int code is narrowed to short for both keys.
     */
    private void add(int type, Class<?> clazz, Supplier<TBase<?, ?>> supplier) {
        byType.put((short) type, supplier);
        byClass.put(clazz, (short) type);
    }

    @Override
    public TBase<?, ?> tBaseLookup(short type) throws TException {
        Supplier<TBase<?, ?>> supplier = byType.get(type);
        // An unregistered code, e.g. 5 in the gap between groups, ends in a TException rather than
        // a null struct.
        if (supplier == null) {
            throw new TException("unsupported type:" + type);
        }
        return supplier.get();
    }

    @Override
    public short typeLookup(TBase<?, ?> tBase) throws TException {
        Short type = byClass.get(tBase.getClass());
        if (type == null) {
            throw new TException("unsupported struct:" + tBase.getClass().getName());
        }
        return type;
    }
}
