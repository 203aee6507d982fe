/*
 * Input for deleting corpus entries: their codes and the corpus type.
 */
package com.drarenor.athena.asa.controller.model.dto;

import java.util.List;

import lombok.Data;

@Data
public class AssistantModelCorpusDeleteDto {
    private List<String> corpusCodes;
    private String corpusType;
}
