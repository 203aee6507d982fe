/*
 * Returns the items found for a combined scene-info query, one list per item kind, with Lombok
 * generating accessors, equals, hashCode and toString.
 */
package com.drarenor.athena.agiledata.dto.SceneTrigger;

import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariables;
import com.drarenor.athena.agiledata.domain.classification.Classification;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.agiledata.domain.standardParams.StandardParams;
import com.drarenor.athena.agiledata.synonym.domain.Synonym;

import java.util.List;

import lombok.Data;

@Data
public class QuerySceneAllInfoResponse {
    /**
     * Triggers, big screens and metrics share one briefing type, so callers tell them apart only
     * by which list holds them.
     */
    private List<SceneBriefing> triggers;
    private List<SceneBriefing> bigScreens;
    private List<SceneBriefing> metrics;
    private List<DataFlowBriefing> dataFlows;
    private List<SceneTemplateConfig> targetDatas;
    private List<Synonym> synonyms;

    /**
     * These four lists carry the domain objects themselves rather than briefing types.
     */
    private List<BusinessVariables> businessVariables;
    private List<BusinessType> businessTypes;
    private List<StandardParams> standardParams;
    private List<Classification> classifications;
}
