/*
 * Converts replay commands, command status, filter lists and agent info to and from JSON bytes,
 * using the shared ObjectMapper from JacksonUtils. Most read methods pass parse errors to the
 * caller. readFilterList instead returns an empty list for null or unreadable input, so a missing
 * or corrupt filter node reads as no filters.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.replay;

import com.fasterxml.jackson.yittrace.core.JsonProcessingException;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.Command;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayZookeeperSerializer {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReplayZookeeperSerializer.class.getName());

    public static byte[] data(Command command) throws JsonProcessingException {
        return JacksonUtils.getObjectMapper().writeValueAsBytes(command);
    }

    public static Command readCommand(byte[] bytes) throws IOException {
        return JacksonUtils.getObjectMapper().readValue(bytes, Command.class);
    }

    public static byte[] data(CommandInfo commandStat) throws JsonProcessingException {
        return JacksonUtils.getObjectMapper().writeValueAsBytes(commandStat);
    }

    public static CommandInfo readCommandStat(byte[] bytes) throws IOException {
        return JacksonUtils.getObjectMapper().readValue(bytes, CommandInfo.class);
    }

    public static byte[] filterListData(List<String> filterList) throws JsonProcessingException {
        return JacksonUtils.getObjectMapper().writeValueAsBytes(filterList);
    }


    public static List<String> readFilterList(byte[] bytes)   {
        if (bytes == null) {
            // Null means no data, for example a node that does not exist; callers get an immutable
            // empty list.
            return Collections.emptyList();
        }
        return readList(bytes);
    }


    private static List<String> readList(byte[] bytes) {
        try {
            // Read as a raw List, so element types come from the JSON itself.
            return JacksonUtils.getObjectMapper().readValue(bytes, List.class);
        } catch (IOException e) {
            LOGGER.error("read zk data error", e);
            return Collections.emptyList();
        }
    }

    public static byte[] data(AgentInfo agentInfo) throws JsonProcessingException {
        return JacksonUtils.getObjectMapper().writeValueAsBytes(agentInfo);
    }

    public static AgentInfo readAgentInfo(byte[] bytes) throws IOException {
        return JacksonUtils.getObjectMapper().readValue(bytes, AgentInfo.class);
    }
}
