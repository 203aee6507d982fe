package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A business object to add with its main model (code of serviceCode): the model's fields, or the API it
 * is made from (apiName, apiType, bindApiList), or an AI-made model; addSourceType "resource_perspective"
 * puts it under the application's catch-all business object.
 */
@Data
public class BusinessAddRequest {
    private String application;
    private String code;
    private String name;
    private String description;
    private String serviceCode;
    private String modelType;
    private String addSourceType;
    private String createType;
    private int subTableCounts;
    private Boolean needCreateApi;
    private Boolean isReferenceAssociation;
    private Map<String, MultiLanguageDTO> lang;
    private Map<String, String> customProperties;
    private List<ModelField> modelFields;
    private List<RelevanceApiInfo> bindApiList;
    private String apiName;
    private String apiType;
    private List<ApiModelInfo.ModelPathInfo> modelFullPathList;
    private Model aiModel;
}
