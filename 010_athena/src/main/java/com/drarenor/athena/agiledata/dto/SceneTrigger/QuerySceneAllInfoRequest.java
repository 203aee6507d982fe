/*
 * Holds the selection for one combined scene-info query: an application code and, for each kind of
 * item, a list of id strings or codes to look up.
 */
package com.drarenor.athena.agiledata.dto.SceneTrigger;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all twelve fields.
 */
@Data
public class QuerySceneAllInfoRequest {
    private String appCode;
    private List<String> sceneIds;
    private List<String> bigScreenIds;
    private List<String> sectionIds;
    private List<String> metricIds;
    private List<String> dataFlowIds;
    private List<String> targetDataIds;
    private List<String> synonymIds;
    private List<String> standardParamsIds;
    private List<String> businessTypeIds;
    private List<String> businessVariableIds;
    private List<String> classificationCodes;

}
