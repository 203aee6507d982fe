package com.drarenor.athena.asa.controller.model.dto;

import com.drarenor.athena.asa.domain.model.AssistantProjectModel.Estimate.IntentAccuracyRate;

import java.util.List;

import lombok.Data;

/**
 * Evaluation result of a model: accuracy rates (overall, LLM, NLU; in total and per intent) and
 * the corpus counts.
 */
@Data
public class AssistantProjectModelResultVO {
    private String projectCode;
    private String modelCode;
    private String baseVersion;
    private String trainVersion;
    private String accuracyRate;
    private List<IntentAccuracyRate> intentAccuracyRate;
    private String llmAccuracyRate;
    private List<IntentAccuracyRate> llmIntentAccuracyRate;
    private String nluAccuracyRate;
    private List<IntentAccuracyRate> nluIntentAccuracyRate;
    private Long testCount;
    private Long trainOptCount;
    private Long trainCount;
    private Long ngCount;
}
