/*
 * Turns recorded values back into live arguments and results for replay. convertBodyValue unwraps
 * BaseData holders, returning one shared placeholder Object when the recorded type is
 * java.lang.Object. mergeByBody copies recorded state into live objects recursively: lists are
 * merged element by element, and maps entry by entry on the keys present in the target. Any other
 * object is merged through JacksonUtils.mergeBodyData only when the ArgToUpdateFilter accepts its
 * class.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.replay.ArgToUpdateFilter;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class JacksonReplayDecoder implements ReplayDecoder {

    private final String OBJECT_CLASS_NAME = Object.class.getName();
    /**
     * Shared placeholder returned for values recorded as plain Object; their recorded data is not
     * used.
     */
    private final Object OBJECT = new Object();

    private final ArgToUpdateFilter argToUpdateFilter;

    public JacksonReplayDecoder(ArgToUpdateFilter argToUpdateFilter) {
        this.argToUpdateFilter = Objects.requireNonNull(argToUpdateFilter, "argToUpdateFilter must not be null");
    }

    public Object convertMetaValue(Object value, Type genericType) {
        return JacksonUtils.convertMetaValue(value, genericType);
    }

    public Object convertBodyValue(Object value, Type genericType) {
        if (value instanceof BaseData) {
            final BaseData baseData = (BaseData) value;
            if (OBJECT_CLASS_NAME.equals(baseData.getType())) {
                return OBJECT;
            }
            return baseData.getData();
        }
        return value;
    }

    /**
     * Null on either side makes this a no-op. Iterable and Map targets are handled before the
     * filter, so collections are walked even when their own class would not pass it, and their
     * elements are then checked one by one.
     */
    public void mergeByBody(Object from, Object to) {
        if (to == null || from == null) {
            return;
        }

        if (to instanceof Iterable) {
            // 合并list
            mergeIterableByBody(from, (Iterable) to);
            return;
        }

        if (to instanceof Map) {
            mergeMapByBody(from, (Map) to);
            return;
        }

        if (!argToUpdateFilter.isUpdate(to.getClass())) {
            return;
        }

        JacksonUtils.mergeBodyData(from, to);

    }

    private void mergeIterableByBody(Object from, Iterable to) {
        // A recorded value whose shape differs from the target, such as a map against a list, is
        // ignored.
        if (!(from instanceof Iterable)) {
            return;
        }

        final Iterator sourceIterator = ((Iterable) from).iterator();
        final Iterator toIterator = to.iterator();
        // Pairs elements by position and stops at the shorter side: 3 recorded elements against 2
        // live ones merges only the first 2. No elements are added or removed.
        while (sourceIterator.hasNext() && toIterator.hasNext()) {
            mergeByBody(sourceIterator.next(), toIterator.next());
        }
    }

    private void mergeMapByBody(Object from, Map to) {
        if (!(from instanceof Map)) {
            return;
        }

        final Map fromMap = ((Map) from);
        final Set<Map.Entry> entries = to.entrySet();
        // Visits only the keys already in the target map; recorded keys absent from it are
        // ignored, and a null recorded value leaves its entry untouched.
        for (Map.Entry entry : entries) {
            final Object fromValue = fromMap.get(entry.getKey());
            if (fromValue == null) {
                continue;
            }
            mergeByBody(fromValue, entry.getValue());
        }
    }

}
