/*
 * Describes one node of a data flow: its node, input, output and mapping settings, its id, version
 * and type, and whether it passed along with any errors recorded for it.
 */
package com.drarenor.athena.agiledata.domain.dataFlow;

import com.drarenor.athena.agiledata.dto.dataFlow.FilterConditionDto;

import java.util.List;

import lombok.Data;

@Data
public class DataFlowNode {

    private NodeConfig nodeConfig;
    private OutputConfig outputConfig;
    private InputConfig inputConfig;
    private List<FilterConditionDto> mappingConfig;
    private String nodeId;
    private String versionNo;
    private String nodeType;
    private Boolean isPassed;
    private List<String> errors;

}
