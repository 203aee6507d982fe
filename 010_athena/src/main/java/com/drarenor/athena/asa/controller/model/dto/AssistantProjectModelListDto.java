/*
 * Builds a response object for one project model. The header fields are copied from the first
 * AssistantProjectModel entry, and the supplied per-model rows are attached in reversed order. The
 * header's llmModel is then replaced by the llmModel of the first row after reversing. Lombok's
 * @Data generates the accessors for the outer class and for the nested Model row type.
 */
package com.drarenor.athena.asa.controller.model.dto;

import com.drarenor.athena.asa.domain.model.AssistantProjectModel;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class AssistantProjectModelListDto {
    private String modelName;
    private String language;
    private List<Integer> modelTypes;
    private String llmModel;
    /**
     * Jackson writes this time at minute precision in GMT+8, whatever the server's default time
     * zone.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm", timezone = "GMT+8")
    private Date createTime;
    private String baseVersion;
    private List<Model> models;

    /**
     * Both lists must be non-empty, or get(0) throws IndexOutOfBoundsException. The caller's
     * modelList is mutated: rows [A, B, C] become [C, B, A], and the header's llmModel is taken
     * from C.
     */
    public static AssistantProjectModelListDto buildProjectModel(List<AssistantProjectModel> assistantProjectModelList, List<Model> modelList) {
        // Only the first entry is read; any other entries are ignored.
        AssistantProjectModel assistantProjectModel = assistantProjectModelList.get(0);
        AssistantProjectModelListDto assistantProjectModelListDto = new AssistantProjectModelListDto();
        assistantProjectModelListDto.setModelName(assistantProjectModel.getModelName());
        assistantProjectModelListDto.setLanguage(assistantProjectModel.getLanguage());
        assistantProjectModelListDto.setModelTypes(assistantProjectModel.getModelTypes());
        // This value is later replaced by the first reversed row's llmModel.
        assistantProjectModelListDto.setLlmModel(assistantProjectModel.getLlmModel());
        assistantProjectModelListDto.setBaseVersion(assistantProjectModel.getBaseVersion());
        assistantProjectModelListDto.setCreateTime(assistantProjectModel.getCreateTime());
        // Reverses the given list in place; the first model after reversing supplies the LLM model
        Collections.reverse(modelList);
        assistantProjectModelListDto.setModels(modelList);
        assistantProjectModelListDto.setLlmModel(modelList.get(0).getLlmModel());
        return assistantProjectModelListDto;
    }


    @Data
    public static class Model {
        private String modelName;
        private String modelCode;
        private List<Integer> modelTypes;
        private String llmModel;
        private String llmPromptId;
        private String llmPrompt;
        private String trainVersion;
        private Integer comparePre;
        private Integer status;
        private Integer gatherStatus;
        private Integer deployStatus;
        private Integer applyStatus;
        /**
         * This reuses the domain model's nested Estimate type rather than a separate DTO.
         */
        private AssistantProjectModel.Estimate estimate;
        private List<String> envInUse;
        private Long testCount;
        private Long trainCount;
        private Long ngCount;
        private String originalModelCode;
    }
}
