/*
 * Declares operations that link APIs to page-design models. These preview a model's relation to an
 * API and check an ApiModelInfo's model codes against a business-add request. They also assemble
 * paths when an API binds an action, read fields for an API and model, and compare a model with
 * its API for sync. Finally they generate model fields from API field metadata and create a
 * page-design model from an action id, in two versions.
 */
package com.drarenor.athena.service.api;

import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddRequest;
import com.drarenor.athena.domain.modeldesign.model.ModelFieIdInfo;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelateColumnInfo;
import com.drarenor.athena.mongodb.domain.api.request.ApiModelPreviewRequest;
import com.drarenor.athena.mongodb.domain.api.response.ApiModelPreviewResponse;
import com.drarenor.athena.mongodb.domain.api.response.SyncApiDifferenceResponse;
import java.util.List;

public interface ApiService {
    ApiModelPreviewResponse getModelRelatePreviewInfo(ApiModelPreviewRequest request);

    void assemblyPath4ApiBindAciton(ApiModelInfo apiModelInfo, BusinessAddRequest businessAddRequest, List<ApiModelInfo.ChangeModelInfo> changeModelInfos, ActionMetaData actionMetaData);

    /**
     * Returns the ChangeModelInfo list type that assemblyPath4ApiBindAciton and
     * generateFieldsByApi take as a parameter.
     */
    List<ApiModelInfo.ChangeModelInfo> checkModelCodeExist(ApiModelInfo apiModelInfo, BusinessAddRequest businessAddRequest);

    List<ModelFieIdInfo> getFields(String apiName, String relatedType, String modelCode, String serviceCode);

    SyncApiDifferenceResponse modelSyncApiQuery(String modelCode, String serviceCode, String apiName);

    List<ModelField> generateFieldsByApi(ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, List<RelateColumnInfo> relateColumnList, String serviceCode, List<ApiModelInfo.ChangeModelInfo> changeModelCodeList);

    PageDesignModel createApiToPageDesignModel(String actionId);

    PageDesignModel createApiToPageDesignModelV2(String actionId);
}
