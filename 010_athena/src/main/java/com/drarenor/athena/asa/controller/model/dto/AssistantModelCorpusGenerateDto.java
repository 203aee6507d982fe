/*
 * Input to generateCorpus and generateTrainoptCorpus: codes, corpus type number, generation kind
 * and map rows.
 */
package com.drarenor.athena.asa.controller.model.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class AssistantModelCorpusGenerateDto {
    private Integer corpusType;
    private List<Map> data;
    private String generateType;
    private String modelCode;
    private String projectCode;
}
