/*
 * Supplies a new CommandContext as an interceptor-scope attachment; the shared static instance
 * holds no state, so one serves all callers.
 */
package com.navercorp.pinpoint.plugin.redis;

import com.navercorp.pinpoint.bootstrap.interceptor.scope.AttachmentFactory;

public class CommandContextFactory implements AttachmentFactory {
    public static final AttachmentFactory COMMAND_CONTEXT_FACTORY = new CommandContextFactory();

    @Override
    public Object createAttachment() {
        return new CommandContext();
    }
}
