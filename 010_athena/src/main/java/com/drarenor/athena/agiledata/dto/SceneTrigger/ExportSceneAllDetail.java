/*
 * Bundles, under one appCode, lists of full scene, section, data-flow, synonym, parameter, action
 * and business records together with lighter briefing lists for triggers, big screens, metrics,
 * data flows and sections. It only carries data and has no behaviour of its own.
 */
package com.drarenor.athena.agiledata.dto.SceneTrigger;

import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariables;
import com.drarenor.athena.agiledata.domain.classification.Classification;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.domain.screen.SectionConfig;
import com.drarenor.athena.agiledata.domain.standardParams.StandardParams;
import com.drarenor.athena.agiledata.dto.sectionConfig.SectionConfigBriefing;
import com.drarenor.athena.agiledata.synonym.domain.Synonym;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors for every field, equals and hashCode over all fields, toString, and a
 * no-argument constructor, so each list stays null until set.
 */
@Data
public class ExportSceneAllDetail {
    private String appCode;
    private List<SceneTrigger> triggers;
    /**
     * bigScreens and metrics hold the same SceneTrigger type as triggers, so only the field tells
     * these groups apart.
     */
    private List<SceneTrigger> bigScreens;
    private List<SectionConfig> sectionConfigs;
    private List<SceneTrigger> metrics;
    private List<DataFlow> dataFlows;
    private List<SceneTemplateConfig> targetDatas;
    private List<Synonym> synonyms;
    private List<StandardParams> standardParams;
    private List<ActionMetaData> actionMetaDatas;
    private List<ActionFieldRelation> actionFieldRelations;

    /**
     * Briefing lists are separate fields from the full lists, and nothing here keeps the two in
     * step.
     */
    private List<SceneBriefing> baseTriggers;
    private List<SceneBriefing> baseBigScreens;
    private List<SceneBriefing> baseMetrics;

    private List<BusinessVariables> businessVariables;
    private List<BusinessType> businessTypes;

    private List<Classification> classifications;
    private List<DataFlowBriefing> baseDataFlows;

    private List<SectionConfigBriefing> baseSections;
}
