package com.drarenor.athena.mlops.domain.deploy;

import lombok.Data;

/**
 * Continuous learning of a deployed model: whether it is on, its cron code and the training
 * pipelines (one per cloud environment).
 */
@Data
public class LearningConfig {
    private Boolean open;
    private String cron;
    private String pipelineId;
    private String hwTestCubePipelineId;
    private String hwProdCubePipelineId;
    private String azureProdCubePipelineId;
}
