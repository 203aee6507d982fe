/*
 * Wraps one recorded replay event so test code can read its arguments and result as typed values.
 * Nothing is decoded up front: the argument list is captured once at construction, and each getArg
 * call fetches a single entry and converts it through the shared decoder. getResult converts the
 * recorded API result in the same way but uses the body-value conversion instead of the meta-value
 * one.
 */
package com.navercorp.pinpoint.plugin.junit.model;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.EventData;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.EventResultGeter;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.TypeReference;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class JunitEventData implements EventData, EventResultGeter {
    private final ReplayDecoder replayDecoder;

    private final ReplayEvent replayEvent;

    private final List argList;

    public JunitEventData(ReplayDecoder replayDecoder, ReplayEvent replayEvent) {
        this.replayDecoder = replayDecoder;
        this.replayEvent = replayEvent;
        // Resolved once here, with a null list swapped for an empty one, so later lookups never
        // meet a null list.
        this.argList = getArgBaseDatas(replayEvent);
    }

    private List getArgBaseDatas(ReplayEvent replayEvent) {
        List argList = replayEvent.getArgBaseDatas();
        if (argList == null) {
            argList =  Collections.emptyList();
        }
        return argList;
    }

    @Override
    public <T> T getArg(int index) {
        // Passes null as the target type. The cast to T is unchecked, so a mismatch surfaces only
        // where the caller uses the value.
        return (T)getAndConvertArg(index, null);
    }

    @Override
    public <T> T getArg(int index, TypeReference<T> typeReference) {
        return (T)getAndConvertArg(index, typeReference.getType());
    }

    private Object getAndConvertArg(int index, Type genericType) {
        // An index outside the list throws IndexOutOfBoundsException; with an empty list every
        // index does. A null entry returns null without reaching the decoder.
        final Object arg = argList.get(index);
        if (arg == null) {
            return null;
        }
        return replayDecoder.convertMetaValue(arg, genericType);
    }

    @Override
    public <T> T getResult(TypeReference<T> typeReference) {
        // typeReference must not be null, since getType is called on it directly.
        return (T) replayDecoder.convertBodyValue(replayEvent.getApiResult(), typeReference.getType());
    }

}
