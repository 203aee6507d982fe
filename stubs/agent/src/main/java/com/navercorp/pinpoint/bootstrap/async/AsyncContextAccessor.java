/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): accessor woven into objects that carry an AsyncContext.
 */
package com.navercorp.pinpoint.bootstrap.async;

import com.navercorp.pinpoint.bootstrap.context.AsyncContext;

public interface AsyncContextAccessor {

    void _$PINPOINT$_setAsyncContext(AsyncContext asyncContext);

    AsyncContext _$PINPOINT$_getAsyncContext();
}
