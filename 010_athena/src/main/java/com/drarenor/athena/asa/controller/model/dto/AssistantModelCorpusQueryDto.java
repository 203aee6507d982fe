/*
 * Holds the filters and paging values of a corpus query; Lombok @Data generates its accessors,
 * equals, hashCode and toString.
 */
package com.drarenor.athena.asa.controller.model.dto;

import java.util.List;

import lombok.Data;

@Data
public class AssistantModelCorpusQueryDto {
    private String projectCode;

    private String modelCode;

    private Integer corpusType;

    private List<String> intents;

    private String utterances;

    private String status;

    /**
     * Boxed, so page size and index can be null.
     */
    private Integer pageSize;

    private Integer pageIndex;

    private String queryType;

    private List<String> labels;
}
