/*
 * Holds a batch of corpus entries to update, each a nested UpdateDto; Lombok @Data supplies
 * accessors and equality.
 */
package com.drarenor.athena.asa.controller.model.dto;

import java.util.List;

import lombok.Data;

@Data
public class AssistantModelCorpusUpdateDto {
    private List<UpdateDto> corpus;

    /**
     * Static, so entries can be built without an outer instance.
     */
    @Data
    public static class UpdateDto {
        private String corpusCode;

        private Integer corpusType;

        private String intent;

        private String utterances;

        private String label;

        private String modelCode;
    }
}
