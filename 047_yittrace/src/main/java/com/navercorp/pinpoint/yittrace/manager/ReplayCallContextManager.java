/*
 * Creates replay call contexts under increasing numeric ids and keeps them in a concurrent map so
 * they can later be looked up or taken out by id; the counter and map are static, so all manager
 * instances share them.
 */
package com.navercorp.pinpoint.yittrace.manager;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.yittrace.context.DefaultReplayCallContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ReplayCallContextManager {

    /** id 生成序列 */
    private static final AtomicLong idSequence = new AtomicLong();
    /** 用于记录所有的 ReplayCallContext ,以便后续从这里面获取或移除(key：idSequence 生成的id，value：对应的上下文) */
    private static final Map<Long, ReplayCallContext> replayCallContextMap = new ConcurrentHashMap<>();

    public ReplayCallContext create() {
        final long id = idSequence.incrementAndGet();
        final ReplayCallContext replayCallContext = new DefaultReplayCallContext(id);
        replayCallContextMap.put(id, replayCallContext);
        return replayCallContext;
    }

    /**
     * With removeAfter true the context leaves the map in the same call; either way an unknown or
     * already removed id gives null.
     */
    public ReplayCallContext get(final long id, final boolean removeAfter) {
        if (removeAfter) {
            return replayCallContextMap.remove(id);
        }
        return replayCallContextMap.get(id);
    }
}
