package com.navercorp.pinpoint.plugin.micro.service.commands.httpserver;

import java.util.Map;

/**
 * A command of the local command server: its name and its query / form parameters (may be null).
 */
public class CommandContext {
    private final String commandName;
    private final Map<String, Object> argsMap;

    public CommandContext(String commandName) {
        this(commandName, null);
    }

    public CommandContext(String commandName, Map<String, Object> argsMap) {
        this.commandName = commandName;
        this.argsMap = argsMap;
    }

    public String getCommandName() {
        return commandName;
    }

    public Map<String, Object> getArgsMap() {
        return argsMap;
    }
}
