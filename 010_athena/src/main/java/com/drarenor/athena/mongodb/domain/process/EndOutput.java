/*
 * Describes how a process ends: execute type, field mappings and output script.
 */
package com.drarenor.athena.mongodb.domain.process;

import java.util.List;

import lombok.Data;

@Data
public class EndOutput {
    private String endExecuteType;
    private List<DataMappingFields> mapping;
    private String outputScript;
}
