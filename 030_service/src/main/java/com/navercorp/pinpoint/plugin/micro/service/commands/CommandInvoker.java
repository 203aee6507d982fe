/*
 * Contract shared by the command handlers: invoke takes the command context and returns the reply
 * text.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

public interface CommandInvoker {
    String invoke(CommandContext commandContext);

    String getName();

    boolean skipShowRes();

}
