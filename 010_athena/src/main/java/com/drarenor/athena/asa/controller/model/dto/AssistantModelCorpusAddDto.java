/*
 * Input shared by corpus add, import and export: codes, corpus type number, file id, import mode,
 * intents, labels, status and utterances.
 */
package com.drarenor.athena.asa.controller.model.dto;

import java.util.List;

import lombok.Data;

@Data
public class AssistantModelCorpusAddDto {
    private Integer corpusType;
    private String fileId;
    private String importMode;
    private String intent;
    private List<String> intents;
    private String label;
    private List<String> labels;
    private String modelCode;
    private String projectCode;
    private String status;
    private String utterances;
}
