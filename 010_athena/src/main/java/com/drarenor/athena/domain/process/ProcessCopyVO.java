package com.drarenor.athena.domain.process;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;
import com.drarenor.athena.mongodb.domain.process.ProcessTriggerConfig;

import java.util.Map;

import lombok.Data;

/**
 * A request to copy a process: the process to copy, the new name with its translations, and optionally a new start
 * (trigger) node with its trigger settings and its flow graph node.
 */
@Data
public class ProcessCopyVO {
    private String processId;
    private String processName;
    private Map<String, MultiLanguageDTO> lang;
    private ProcessConfigNode processConfigNode;
    private String triggerType;
    private ProcessTriggerConfig triggerConfig;
    private JSONObject flowGraphNode;
}
