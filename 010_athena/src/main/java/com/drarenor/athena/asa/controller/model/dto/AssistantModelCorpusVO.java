/*
 * Carries a model's corpus summary: count fields, a list of per-corpus child entries and a message
 * string. Lombok @Data generates accessors, equals, hashCode and toString for both classes.
 */
package com.drarenor.athena.asa.controller.model.dto;

import com.drarenor.athena.asa.domain.model.AssistantModelCorpus;

import java.util.List;

import lombok.Data;

@Data
public class AssistantModelCorpusVO {
    private String projectCode;

    private String modelCode;

    private Boolean up2Stand;

    private List<String> underStandIntents;

    /**
     * These three counts are Long while the counts below are Integer, so mixing them needs
     * conversion.
     */
    private Long trainOptCount;

    private Long ngCount;

    private Long noneCount;

    private Integer markedCount;

    private Integer unMarkedCount;

    private Integer correctCount;

    private Boolean llmPromptMFlag;

    /**
     * No initializer is set, so this stays null until assigned; check it before iterating.
     */
    private List<AssistantModelCorpusChildVO> data;

    private String msg;


    //子数据本因此封装一下
    @Data
    public static class AssistantModelCorpusChildVO {
        private String corpusCode;

        private String intent;

        private String utterances;

        private String topIntent;

        private String originalText;

        private Integer corpusType;

        private String generateMode;

        private String label;

        private String status;

        private String modelType;

        private String baseVersion;

        private String trainVersion;

        /**
         * Holds domain AssistantModelCorpus objects directly, so changes to that class change this
         * structure.
         */
        private List<AssistantModelCorpus> trainOptCorpusVos;

    }
}
