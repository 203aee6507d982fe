/*
 * Declares the page design model operations: field queries by model id, code, data type or node,
 * and process variable lookup. It also covers bound API configs for a specification, copying and
 * mapping models between applications, and generating an API config from a JSON object.
 */
package com.drarenor.athena.service.pagdesignmodel;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.modeldesign.model.DataDealFiledResponse;
import com.drarenor.athena.domain.modeldesign.model.ModelFieldInfoVo;
import com.drarenor.athena.domain.modeldesign.model.ModelFieldQuery;
import com.drarenor.athena.domain.pagedesign.PageDesignModelSpecifications;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import java.util.List;
import java.util.Map;

public interface PageDesignModelService {
    List<DataDealFiledResponse> queryByModelId(String modelId, String serviceCode);

    Map<String, List<ModelFieldInfoVo>> queryByCode(String code, String serviceCode, String pageViewCode, Boolean isHasChildren, Boolean isModel);

    List<ModelFieldQuery> queryFieldsGroupList(List<ModelFieldQuery> modelFieldQueries);

    List<ModelFieldInfoVo> queryFieldsByCode(String code, String serviceCode, String pageViewCode);

    List<ModelFieldInfoVo> queryFieldsByDataType(String type, String serviceCode, String modelCode, String nodeId);

    ModelFieldInfoVo queryProcessVariable();

    List<RelevanceApiInfo> queryBindApiListConfig(PageDesignModelSpecifications pg);

    List<RelevanceApiInfo> queryBmdBindApiListConfig(PageDesignModelSpecifications pg);

    /**
     * The copy and the mapping query both take an ApplicationCopyMappingDto and return nothing, so
     * any result has to come back through the DTO passed in.
     */
    void copyPageDesignModel(ApplicationCopyMappingDto applicationCopyMappingDto);

    void queryPageDesignModelMappingByApplication(ApplicationCopyMappingDto applicationCopyMappingDto);

    void generateApiConfig(JSONObject jsonObject);
}
