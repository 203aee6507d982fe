package com.navercorp.pinpoint.yittrace.replay.value;

import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKeyBuilder;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EventValueMapBuilderTest {

    private static RecordEvent event(int id, String key, String appName) {
        RecordEvent event = new RecordEvent();
        event.setId(id);
        event.setMeta(meta(key).setApplicationName(appName));
        return event;
    }

    private static RecordEventMeta meta(String key) {
        return new RecordEventMeta().setDataType((short) 3).setApi("Cache:get")
                .setApiArgs(Collections.singletonList(BaseData.create(String.class, key)))
                .setReturnType("java.lang.Object");
    }

    @Test
    public void popsEachKeysEventsInIdOrder() {
        RecordEvent a5 = event(5, "a", "app1");
        RecordEvent a2 = event(2, "a", "app2");
        RecordEvent b7 = event(7, "b", "app1");
        EventValueMapBuilder<HashKey, RecordEvent> builder = new EventValueMapBuilder<>(new HashKeyBuilder());
        EventValueMap<HashKey, RecordEvent> map = builder.build(Arrays.asList(a5, b7, a2));

        HashKey keyA = builder.getKeyBuilder().buildKey(meta("a"));
        assertEquals(2, map.getEventDatas().size());
        assertEquals(a2, map.remove(keyA));
        assertEquals(a5, map.remove(keyA));
        assertNull(map.remove(keyA));
        assertEquals(b7, map.remove(builder.getKeyBuilder().buildKey(meta("b"))));
        assertNull(map.remove(builder.getKeyBuilder().buildKey(meta("c"))));
    }
}
