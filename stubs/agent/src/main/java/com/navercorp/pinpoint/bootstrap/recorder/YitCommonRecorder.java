/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the cache scope: while a cache read is in
 * progress on a trace, the calls made inside it (e.g. by a loader) are not recorded, since replay
 * answers the read itself.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.scope.TraceScope;

public class YitCommonRecorder {

    static final String YIT_COMMON_CACHE_SCOPE = "YIT_COMMON_CACHE_SCOPE";

    public static void addYitCommonCacheScope(Trace trace) {
        TraceScope scope = trace.getScope(YIT_COMMON_CACHE_SCOPE);
        if (scope == null) {
            scope = trace.addScope(YIT_COMMON_CACHE_SCOPE);
        }
        scope.tryEnter();
    }

    public static void leaveYitCommonCacheScope(Trace trace) {
        final TraceScope scope = trace.getScope(YIT_COMMON_CACHE_SCOPE);
        if (scope != null && scope.isActive()) {
            scope.leave();
        }
    }

    static boolean inYitCommonCacheScope(Trace trace) {
        final TraceScope scope = trace.getScope(YIT_COMMON_CACHE_SCOPE);
        return scope != null && scope.isActive();
    }
}
