/*
 * Declares the action-metadata operations used in model design. These cover searching and paging
 * actions by condition, labels, application and locale, and reading, saving, updating and deleting
 * one action by id. They also read the request and response field metadata of actions, generate
 * actions and their ids from page-design models and tables, and fetch API providers and
 * ActionMetaData documents. The interface holds no state, and none of its signatures ties one call
 * to another.
 */
package com.drarenor.athena.service.action;

import com.alibaba.fastjson.JSONArray;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.model.ActionApi;
import com.drarenor.athena.domain.modeldesign.model.action.ActionBasicVo;
import com.drarenor.athena.domain.pagedesign.CreateApiVo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.FindActionsReqDto;
import com.drarenor.athena.dto.action.FindActionsResDto;
import com.drarenor.athena.dto.action.vo.ActionLabelVo;
import com.drarenor.athena.dto.action.vo.CommonActionFieldsVo;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.action.vo.RelateCRUDApiVo;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.api.request.RelateCRUDApiRequest;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.data.mongodb.core.query.Query;

public interface ActionService {
    /**
     * Returns a raw Pagination, while findActionsByFieldsV2 returns one typed to FindActionsResDto
     * and takes no label list.
     */
    Pagination findActionsByFields(String condition, List<String> labels, Integer pageNum, Integer pageSize);

    Pagination<FindActionsResDto> findActionsByFieldsV2(String condition, Integer pageNum, Integer pageSize);

    List<CommonActionVo> findActions();

    CommonActionVo findActionByActionId(String actionId, String locale);

    CommonActionVo findActionSinpleInfoByActionId(String actionId);

    int deleteActionByActionId(String actionId);

    CommonActionVo saveAction(CommonActionVo commonActionVo);

    CommonActionVo updateAction(CommonActionVo commonActionVo);

    CommonActionVo transVo(CommonActionVo details);

    CommonActionVo findActionFlatFieldByActionId(String actionId);

    /**
     * Labels come last as varargs, so a caller may pass none, one or several; the no-paging
     * variant takes them as a List plus a business code instead.
     */
    Pagination findSimpleActionsByLabelAndCondition(String locale, String condition, String appCode, Integer pageNum, Integer pageSize, String... label);

    List<CommonActionFieldsVo> findSimpleActionsByLabelAndConditionNoPaging(String condition, List<String> labels, String appCode, String businessCode);

    List<FindActionsResDto> findActionsNoPagingV2(String condition, String appCode, String locale);

    List<ActionLabelVo> findAllActionLabels();

    /**
     * openWindowFlag is a boxed Boolean, so null is possible besides true and false;
     * queryEspActionFieldsInModel adds a leading code to the same parameters.
     */
    ApiDataFieldMetadataDTO queryEspActionFields(String actionId, String upProcessNames, String sourceType, Boolean openWindowFlag, String dataSourceName);

    List<ApiDataFieldMetadataDTO> queryEspActionRequestFields(String actionId);

    void generateActionByModel(PageDesignModel pageDesignModel, String category);

    void generateBmdActionByModel(PageDesignModel pageDesignModel);

    String generateActionData(String serviceCode, String pageDesignCode, Model model, OperationEnum operation, String tableType, String appCode, Map<String, String> customProperties, RelevanceApiInfo.ApiConfig apiConfig);

    /**
     * ComponentService.getDataType calls this with the raw field type and a size it has already
     * filled from the MySQL type enum's default when blank, so for known types with a default the
     * size arrives non-blank.
     */
    String mappingDataType(String dataType, String size);

    String generateActionIdOrServiceNameByTableId(String serviceCode, String tableId, OperationEnum operation, String type, String tableType, String targetProd);

    void deleteActionFromModelDriven(PageDesign pageDesign);

    String generateActionIdForCompile(String serviceCode, Model model, OperationEnum operation, String tableType, String targetProd);

    JSONArray getApiProvider(String apiName);

    Pagination findAllActionsAndFlatFields(String labelType, String actionId, Integer pageNum, Integer pageSize);

    ApiDataFieldMetadataDTO queryEspActionFieldsInModel(String code, String actionId, String upProcessNames, String sourceType, Boolean openWindowFlag, String dataSourceName);

    /**
     * Batch form of the per-action field queries: one call for a list of ActionBasicVo, with
     * results returned as a map keyed by String.
     */
    Map<String, ApiDataFieldMetadataDTO> batchQueryActionFieldsInModel(List<ActionBasicVo> actionBasicList, String businessCode);

    ApiDataFieldMetadataDTO queryActionFieldsInModel(CreateApiVo createApiVo, String serviceCode, String category, Model model, String actionId);

    /**
     * List form of the ActionMetaData lookup by id; getActionMetaData is the single-id form.
     */
    List<ActionMetaData> getActionMetaDataList(List<String> actionIds);

    ActionMetaData getActionMetaData(String actionId);

    CommonActionVo getActionBaseInfoByActionId(String actionId);

    Set<String> getEspActionEnumKeyMapping(ActionMetaData action);

    RelateCRUDApiVo getRelate7crudApi(RelateCRUDApiRequest req);

    /**
     * Accepts a Spring Data MongoDB Query built by the caller, so the filter, sort and limits are
     * the caller's to set.
     */
    List<ActionMetaData> getActionListByQuery(Query query);

    ActionApi getActionApi(String apiName);

    /**
     * Overload of the no-argument findActions: this one takes a request DTO and a locale and
     * returns a typed page.
     */
    Pagination<FindActionsResDto> findActions(FindActionsReqDto findActionsReqDto, String locale);

    List<FindActionsResDto> findActionsByFullPaths(List<String> fullPaths);
}
