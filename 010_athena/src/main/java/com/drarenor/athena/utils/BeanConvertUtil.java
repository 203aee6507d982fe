/*
 * Turns an action's metadata into an API-management specification made of header values, a request
 * message tree, and success and failure response trees. actionMetaDataToApiMgmtModelUtil is the
 * entry point. It fills the header, asks getApiMgmtRequestModelList for the request parents, and
 * builds the responses either from getBaseResponseList alone or from generateResponse followed by
 * that base list. Nodes get a fresh random UUID as uid; top-level parents carry parentId 0 and
 * children carry the uid of the node above, so a uid must exist before its children are built.
 * Column-type codes encode nesting depth, and some request helpers change the caller's field lists
 * in place.
 */
package com.drarenor.athena.utils;

import cn.hutool.core.lang.UUID;

import com.drarenor.athena.ai.assist.api.enums.FieldType;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.domain.modeldesign.model.TableFloatInfoVo;
import com.drarenor.athena.domain.modeldesign.model.TableFloatTableVo;
import com.drarenor.athena.domain.pagedesign.ApiMgmtApiExtend;
import com.drarenor.athena.domain.pagedesign.ApiMgmtModel;
import com.drarenor.athena.domain.pagedesign.ApiMgmtRequestChildrenModel;
import com.drarenor.athena.domain.pagedesign.ApiMgmtRequestParentModel;
import com.drarenor.athena.domain.pagedesign.GenerateModelDrivenDealInfo;
import com.drarenor.athena.domain.pageview.Multilingual;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean. The class has no fields, so calls share no state, and each call
 * builds new model objects with new UUIDs.
 */
@Component
public class BeanConvertUtil {

    /**
     * Entry point. serviceCode becomes the provider, teamId the team, and application the
     * extension's model application; dealInfo's operation type and table type decide paging, the
     * request shape, and whether paging fields appear in the success response. actionMetaData must
     * carry a non-null request_parameters list, because the request builder iterates it without a
     * check. A null response_object switches both responses to the generic base entries.
     */
    public ApiMgmtModel actionMetaDataToApiMgmtModelUtil(String serviceCode, ActionMetaData actionMetaData, String teamId , GenerateModelDrivenDealInfo dealInfo, String application) {
        ApiMgmtModel apiMgmtModel = new ApiMgmtModel();
        apiMgmtModel.setTeamId(teamId);
        apiMgmtModel.setApiName(actionMetaData.getServiceName());
        ApiMgmtApiExtend apiExtend = new ApiMgmtApiExtend();
        apiExtend.setModelApplication(application);
        apiMgmtModel.setApiExtend(apiExtend);
        apiMgmtModel.setApiVersion(actionMetaData.getServiceVersion());
        // The version is set first and then overwritten here, so a null, empty or whitespace-only
        // service version becomes 1.0, while any other value is kept verbatim.
        if (StringUtils.isBlank(actionMetaData.getServiceVersion())){
            apiMgmtModel.setApiVersion("1.0");
        }
        // Description, remark and their multilingual forms all come from the action's remarks. No
        // English remark is read, so en_US repeats remark_cn and only zh_TW uses remark_tw.
        apiMgmtModel.setApiDescription(actionMetaData.getRemark_cn());
        Multilingual apiDescriptionMultilingual = new Multilingual();
        apiDescriptionMultilingual.setEn_US(actionMetaData.getRemark_cn());
        apiDescriptionMultilingual.setZh_TW(actionMetaData.getRemark_tw());
        apiDescriptionMultilingual.setZh_CN(actionMetaData.getRemark_cn());
        apiMgmtModel.setApiDescriptionMultilingual(apiDescriptionMultilingual);
        Multilingual apiRemarkMultilingual  = new Multilingual();
        apiRemarkMultilingual.setZh_TW(actionMetaData.getRemark_tw());
        apiRemarkMultilingual.setZh_CN(actionMetaData.getRemark_cn());
        apiRemarkMultilingual.setEn_US(actionMetaData.getRemark_cn());
        apiMgmtModel.setApiRemarkMultilingual(apiRemarkMultilingual);
        // The tag text is the action name: actionName_tw for zh_TW, and actionName for both zh_CN
        // and en_US.
        Multilingual apiTagMultilingual  = new Multilingual();
        apiTagMultilingual.setZh_TW(actionMetaData.getActionName_tw());
        apiTagMultilingual.setZh_CN(actionMetaData.getActionName());
        apiTagMultilingual.setEn_US(actionMetaData.getActionName());
        apiMgmtModel.setApiTagMultilingual(apiTagMultilingual);
        // applicant comes from the action's own application value, not from the application
        // parameter, which goes into the API extension instead.
        apiMgmtModel.setApplicant(actionMetaData.getApplication());
        apiMgmtModel.setApiRemark(actionMetaData.getRemark_cn());
        apiMgmtModel.setTenantId(actionMetaData.getTenantId());
        // Most fields from here to the edit history are constants that do not depend on the input:
        // draft approval status, requester athena, synchronous invocation, JSON messages,
        // non-batch, non-idempotent, and a fixed group, status, category and tag. provider comes
        // from serviceCode, and paging depends on dealInfo.
        apiMgmtModel.setApprovedStatus("草稿");
        apiMgmtModel.setRequester("athena");
        apiMgmtModel.setProvider(serviceCode);
        apiMgmtModel.setInvokeType("sync");
        apiMgmtModel.setGroup(1);
        apiMgmtModel.setIsBatch("N");
        apiMgmtModel.setPaging(1);
        // Paging starts at 1 and becomes 3 only for a GETLIST on a mainTable. The same two-part
        // test makes the request builder mark paging parameters as P and append the sort, search
        // and return-field blocks, and makes getBaseResponseList add total_results and has_next.
        // Changing the test in one place alone leaves the spec inconsistent.
        if (OperationEnum.GETLIST.equals(dealInfo.getOperateType()) && "mainTable".equals(dealInfo.getTableType())){
            apiMgmtModel.setPaging(3);
        }
        apiMgmtModel.setStatusId(1);
        apiMgmtModel.setMsgFormat("JSON");
        apiMgmtModel.setIdempotency("N");
        apiMgmtModel.setCategoryId(99);
        apiMgmtModel.setApiTag("模型驱动");
        // Edit history holds editBy's string form when editBy is non-null and renders non-empty,
        // otherwise the literal not modify. Request parents repeat the same rule, while
        // generateResponse falls back to not modify yet.
        if (actionMetaData.getEditBy() != null && StringUtils.isNotEmpty(actionMetaData.getEditBy().toString())){
            apiMgmtModel.setEditHistory(String.valueOf(actionMetaData.getEditBy()));
        }else{
            apiMgmtModel.setEditHistory("not modify");
        }
        // Request parents follow request_parameters in their order. Building them can append
        // update_type entries to nested field lists of the metadata and rename tiled fields in
        // place, so the metadata is not left unchanged by this call.
        apiMgmtModel.setRequestMessageSpec(getApiMgmtRequestModelList(actionMetaData, dealInfo));

        List<ApiMgmtRequestParentModel> apiMgmtResponseModelList;
        List<ApiMgmtRequestParentModel> apiMgmtResponseFailedList;
        // 若传入的action对象中，response_object属性为null
        // 就不根据该字段去生成成功，失败报文
        // 直接生成通用的报文格式
        if (null == actionMetaData.getResponse_object()){
            // Both lists are copied into new ArrayLists and come from separate getBaseResponseList
            // calls, so the success and failure specs hold distinct node objects with distinct
            // uids. With failFlag true, the description entry becomes required and the paging
            // entries are left out.
            apiMgmtResponseModelList = new ArrayList<>(getBaseResponseList(dealInfo, false));
            apiMgmtResponseFailedList = new ArrayList<>(getBaseResponseList(dealInfo, true));
        } else {
            // With a response object, the success list starts with a parent built from it,
            // followed by the base entries. The failure list holds the base entries alone, because
            // failFlag true skips generateResponse.
            apiMgmtResponseModelList = getApiMgmtResponseModelList(actionMetaData, dealInfo, false);
            apiMgmtResponseFailedList = getApiMgmtResponseModelList(actionMetaData, dealInfo, true);
        }
        apiMgmtModel.setResponseMessageSuccessSpec(apiMgmtResponseModelList);
        apiMgmtModel.setResponseMessageFailedSpec(apiMgmtResponseFailedList);

        return apiMgmtModel;
    }
    /**
     * 将标准定语封装成Request集合对象
     */
    private List<ApiMgmtRequestParentModel> getApiMgmtRequestModelSourceList(){
        // Returns a new list in the fixed order sort_info, search_info, return_field_info.
        // getApiMgmtRequestModelList appends it after the parameter-derived parents for a GETLIST
        // on a mainTable, and each call yields fresh uids throughout the three trees.
        List<ApiMgmtRequestParentModel> ApiMgmtRequestList = new ArrayList<>();
        ApiMgmtRequestParentModel sortInfo = getSortInfoApiMgmtRequestParentModel();
        ApiMgmtRequestParentModel searchInfo = getSearchInfoApiMgmtRequestParentModel();
        ApiMgmtRequestParentModel returnFieldInfo = getReturnFieldInfoApiMgmtRequestParentModel();

        ApiMgmtRequestList.add(sortInfo);
        ApiMgmtRequestList.add(searchInfo);
        ApiMgmtRequestList.add(returnFieldInfo);

        return ApiMgmtRequestList;
    }

    /**
     * Builds the top-level search_info block: a column type M array object with parentId 0,
     * optional and not sortable. Its seven children together describe one search condition.
     */
    private ApiMgmtRequestParentModel getSearchInfoApiMgmtRequestParentModel() {
        ApiMgmtRequestParentModel apiMgmtRequestParentModel = new ApiMgmtRequestParentModel();
        apiMgmtRequestParentModel.setColumnType("M");
        apiMgmtRequestParentModel.setDataName("search_info");
        apiMgmtRequestParentModel.setDataDescription("内容为查询资讯的条件，允许数组");
        Multilingual dataNameDescriptionMultilingual = new Multilingual();
        dataNameDescriptionMultilingual.setEn_US("The content is a condition for querying information, allowing arrays");
        dataNameDescriptionMultilingual.setZh_CN("内容为查询资讯的条件，允许数组");
        dataNameDescriptionMultilingual.setZh_TW("內容為查詢資訊的條件，允許數組");
        apiMgmtRequestParentModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        apiMgmtRequestParentModel.setDataType("object");
        apiMgmtRequestParentModel.setCanSort("N");
        apiMgmtRequestParentModel.setType("request");
        // The uid is created before the children because getSearchInfoRequestSourceChildrens
        // stores it as each child's parentId. Building the children first would leave them without
        // a parent reference.
        String parentUId = UUID.randomUUID().toString();
        apiMgmtRequestParentModel.setUid(parentUId);
        apiMgmtRequestParentModel.setIsDatakey("N");
        apiMgmtRequestParentModel.setIsRequired("N");
        apiMgmtRequestParentModel.setIsArray("Y");
        apiMgmtRequestParentModel.setIsBusinessKey("N");
        apiMgmtRequestParentModel.setParentId(0);
        apiMgmtRequestParentModel.setEditHistory("1");
        List<ApiMgmtRequestChildrenModel> requestChildrenList = getSearchInfoRequestSourceChildrens(parentUId);
        apiMgmtRequestParentModel.setChildrens(requestChildrenList);
        return apiMgmtRequestParentModel;
    }

    /**
     * Builds the top-level return_field_info array with the same flags as search_info. Its
     * children are two string leaves and a nested expression object, which gives the deepest fixed
     * tree here: return_field_info, then expression, then function_item, then four SDF leaves.
     */
    private ApiMgmtRequestParentModel getReturnFieldInfoApiMgmtRequestParentModel() {
        ApiMgmtRequestParentModel apiMgmtRequestParentModel = new ApiMgmtRequestParentModel();
        apiMgmtRequestParentModel.setColumnType("M");
        apiMgmtRequestParentModel.setDataName("return_field_info");
        apiMgmtRequestParentModel.setDataDescription("返回字段信息");
        Multilingual dataNameDescriptionMultilingual = new Multilingual();
        dataNameDescriptionMultilingual.setEn_US("返回字段信息");
        dataNameDescriptionMultilingual.setZh_CN("返回字段信息");
        dataNameDescriptionMultilingual.setZh_TW("返回欄位資訊");
        apiMgmtRequestParentModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        apiMgmtRequestParentModel.setDataType("object");
        apiMgmtRequestParentModel.setCanSort("N");
        apiMgmtRequestParentModel.setType("request");
        String parentUId = UUID.randomUUID().toString();
        apiMgmtRequestParentModel.setUid(parentUId);
        apiMgmtRequestParentModel.setIsDatakey("N");
        apiMgmtRequestParentModel.setIsRequired("N");
        apiMgmtRequestParentModel.setIsArray("Y");
        apiMgmtRequestParentModel.setIsBusinessKey("N");
        apiMgmtRequestParentModel.setParentId(0);
        apiMgmtRequestParentModel.setEditHistory("1");
        List<ApiMgmtRequestChildrenModel> requestChildrenList = getReturnFieldInfoRequestSourceChildrens(parentUId);
        apiMgmtRequestParentModel.setChildrens(requestChildrenList);
        return apiMgmtRequestParentModel;
    }

    /**
     * 获得搜索条件的标准定语子项
     */
    private List<ApiMgmtRequestChildrenModel> getSearchInfoRequestSourceChildrens(String parentUId) {
        List<ApiMgmtRequestChildrenModel> list = new ArrayList<>();
        ApiMgmtRequestChildrenModel orderModel = getOrderModel(parentUId);
        ApiMgmtRequestChildrenModel bracketModel = getBracketModel(parentUId);
        ApiMgmtRequestChildrenModel logicModel = getLogicModel(parentUId);
        ApiMgmtRequestChildrenModel searchFieldModel = getSearchFieldModel(parentUId);
        ApiMgmtRequestChildrenModel searchOperatorModel = getSearchOperatorModel(parentUId);
        ApiMgmtRequestChildrenModel searchValueModel = getSearchValueModel(parentUId);
        ApiMgmtRequestChildrenModel searchFieldPathModel = getSearchFieldPathModel(parentUId);
        // Insertion order is the order the children appear under search_info: order, bracket,
        // logic, search_field, search_operator, search_value, search_field_path. All of them share
        // the parent's uid.
        list.add(orderModel);
        list.add(bracketModel);
        list.add(logicModel);
        list.add(searchFieldModel);
        list.add(searchOperatorModel);
        list.add(searchValueModel);
        list.add(searchFieldPathModel);
        return list;
    }

    /**
     * 获得返回字段信息的标准定语子项
     */
    private List<ApiMgmtRequestChildrenModel> getReturnFieldInfoRequestSourceChildrens(String parentUId) {
        List<ApiMgmtRequestChildrenModel> list = new ArrayList<>();

        ApiMgmtRequestChildrenModel returnFieldModel = getReturnFieldModel(parentUId);
        ApiMgmtRequestChildrenModel returnFieldPathModel = getReturnFieldPathModel(parentUId);
        ApiMgmtRequestChildrenModel expressionModel = getExpressionModel(parentUId);

        // The two MF string leaves come before the expression object, so under return_field_info
        // the flat fields precede the nested one.
        list.add(returnFieldModel);
        list.add(returnFieldPathModel);
        list.add(expressionModel);


        return list;
    }

    /**
     * The fluent setters return the same model, so the chain yields one optional MF string leaf
     * under the given parent. canSort is Y here, while most search-condition leaves use N.
     */
    private ApiMgmtRequestChildrenModel getReturnFieldModel(String parentUId) {
        Multilingual returnFieldDescriptionMultilingual = new Multilingual();
        returnFieldDescriptionMultilingual.setEn_US("返回字段名");
        returnFieldDescriptionMultilingual.setZh_CN("返回字段名");
        returnFieldDescriptionMultilingual.setZh_TW("返回欄位名");
        ApiMgmtRequestChildrenModel returnFieldModel = new ApiMgmtRequestChildrenModel()
                .setDataName("return_field")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("返回字段名")
                .setDataDescriptionMultilingual(returnFieldDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("Y")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return returnFieldModel;
    }


    /**
     * Builds the description leaf that getErrorChildren places first under error_info. It is typed
     * responseSuccess like the other response nodes built here, and it is optional, non-sortable
     * and not an array.
     */
    private ApiMgmtRequestChildrenModel getErrorDescription(String parentUId) {
        Multilingual returnFieldDescriptionMultilingual = new Multilingual();
        returnFieldDescriptionMultilingual.setEn_US("执行结果描述");
        returnFieldDescriptionMultilingual.setZh_CN("执行结果描述");
        returnFieldDescriptionMultilingual.setZh_TW("執行結果描述");
        ApiMgmtRequestChildrenModel returnFieldModel = new ApiMgmtRequestChildrenModel()
                .setDataName("description")
                .setExpand(false)
                .setType("responseSuccess")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("执行结果描述")
                .setDataDescriptionMultilingual(returnFieldDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return returnFieldModel;
    }

    /**
     * Same shape as getReturnFieldModel, differing only in name and texts: a sortable, optional MF
     * string leaf.
     */
    private ApiMgmtRequestChildrenModel getReturnFieldPathModel(String parentUId) {
        Multilingual returnFieldPathDescriptionMultilingual = new Multilingual();
        returnFieldPathDescriptionMultilingual.setEn_US("返回字段名路径");
        returnFieldPathDescriptionMultilingual.setZh_CN("返回字段名路径");
        returnFieldPathDescriptionMultilingual.setZh_TW("返回欄位名路径");
        ApiMgmtRequestChildrenModel returnFieldPathModel = new ApiMgmtRequestChildrenModel()
                .setDataName("return_field_path")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("返回字段名路径")
                .setDataDescriptionMultilingual(returnFieldPathDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("Y")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return returnFieldPathModel;
    }


    /**
     * Builds the expression object, column type D, beneath return_field_info. Its own uid, not
     * parentUId, is handed to getExpressionChildren, which is how function and function_item hang
     * below it rather than beside it.
     */
    private ApiMgmtRequestChildrenModel getExpressionModel(String parentUId) {
        ApiMgmtRequestChildrenModel apiMgmtRequestChildrenModel = new ApiMgmtRequestChildrenModel();
        apiMgmtRequestChildrenModel.setColumnType("D");
        apiMgmtRequestChildrenModel.setDataName("expression");
        apiMgmtRequestChildrenModel.setDataDescription("计算字段对应表达式");
        Multilingual dataNameDescriptionMultilingual = new Multilingual();
        dataNameDescriptionMultilingual.setEn_US("计算字段对应表达式");
        dataNameDescriptionMultilingual.setZh_CN("计算字段对应表达式");
        dataNameDescriptionMultilingual.setZh_TW("計算欄位對應運算式");
        apiMgmtRequestChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        apiMgmtRequestChildrenModel.setDataType("object");
        apiMgmtRequestChildrenModel.setCanSort("N");
        apiMgmtRequestChildrenModel.setType("request");
        String childrenUId = UUID.randomUUID().toString();
        apiMgmtRequestChildrenModel.setUid(childrenUId);
        apiMgmtRequestChildrenModel.setIsDatakey("N");
        apiMgmtRequestChildrenModel.setIsRequired("N");
        apiMgmtRequestChildrenModel.setIsArray("N");
        apiMgmtRequestChildrenModel.setIsBusinessKey("N");
        apiMgmtRequestChildrenModel.setParentId(parentUId);
        List<ApiMgmtRequestChildrenModel> requestChildrenList = getExpressionChildren(childrenUId);
        apiMgmtRequestChildrenModel.setChildrens(requestChildrenList);
        return apiMgmtRequestChildrenModel;
    }
    /**
     * 获得计算字段对应表达式的标准定语子项
     */
    private List<ApiMgmtRequestChildrenModel> getExpressionChildren(String parentUId) {
        List<ApiMgmtRequestChildrenModel> list = new ArrayList<>();

        ApiMgmtRequestChildrenModel functionModel = getFunctionModel(parentUId);

        ApiMgmtRequestChildrenModel functionItemModel = getFunctionItemModel(parentUId);

        // function, a DF leaf, comes first and function_item, an SD array object, second. Both
        // point at the expression node's uid.
        list.add(functionModel);
        list.add(functionItemModel);


        return list;
    }

    /**
     * Builds function_item as an SD array object. Like getExpressionModel, it passes its own
     * freshly generated uid down, so type, value, path and the inner expression become its
     * children at the SDF level.
     */
    private ApiMgmtRequestChildrenModel getFunctionItemModel(String parentUId) {
        ApiMgmtRequestChildrenModel apiMgmtRequestChildrenModel = new ApiMgmtRequestChildrenModel();
        apiMgmtRequestChildrenModel.setColumnType("SD");
        apiMgmtRequestChildrenModel.setDataName("function_item");
        apiMgmtRequestChildrenModel.setDataDescription("运算项");
        Multilingual dataNameDescriptionMultilingual = new Multilingual();
        dataNameDescriptionMultilingual.setEn_US("运算项");
        dataNameDescriptionMultilingual.setZh_CN("运算项");
        dataNameDescriptionMultilingual.setZh_TW("運算項");
        apiMgmtRequestChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        apiMgmtRequestChildrenModel.setDataType("object");
        apiMgmtRequestChildrenModel.setCanSort("N");
        apiMgmtRequestChildrenModel.setType("request");
        String childrenUId = UUID.randomUUID().toString();
        apiMgmtRequestChildrenModel.setUid(childrenUId);
        apiMgmtRequestChildrenModel.setIsDatakey("N");
        apiMgmtRequestChildrenModel.setIsRequired("N");
        apiMgmtRequestChildrenModel.setIsArray("Y");
        apiMgmtRequestChildrenModel.setIsBusinessKey("N");
        apiMgmtRequestChildrenModel.setParentId(parentUId);
        List<ApiMgmtRequestChildrenModel> requestChildrenList = getFunctionItemChildren(childrenUId);
        apiMgmtRequestChildrenModel.setChildrens(requestChildrenList);
        return apiMgmtRequestChildrenModel;
    }
    /**
     * 获得表达式中运算项的标准定语子项
     */
    private List<ApiMgmtRequestChildrenModel> getFunctionItemChildren(String parentUId) {
        List<ApiMgmtRequestChildrenModel> list = new ArrayList<>();

        ApiMgmtRequestChildrenModel typeModel = getTypeModel(parentUId);

        ApiMgmtRequestChildrenModel valueModel = getValueModel(parentUId);

        ApiMgmtRequestChildrenModel pathModel = getPathModel(parentUId);

        ApiMgmtRequestChildrenModel expressionModel = getExpressionChildrenModel(parentUId);

        // The four SDF string leaves are added in this order. The inner expression leaf shares its
        // data name with the D object two levels up but is a plain string, so the two differ by
        // position and column type.
        list.add(typeModel);
        list.add(valueModel);
        list.add(pathModel);
        list.add(expressionModel);


        return list;
    }

    /**
     * A DF string leaf directly under the expression object, neither sortable nor required.
     */
    private ApiMgmtRequestChildrenModel getFunctionModel(String parentUId) {
        Multilingual multilingual = new Multilingual();
        multilingual.setEn_US("函数名称");
        multilingual.setZh_CN("函数名称");
        multilingual.setZh_TW("函數名稱");

        return new ApiMgmtRequestChildrenModel()
                .setDataName("function")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("函数名称")
                .setDataDescriptionMultilingual(multilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("DF");
    }

    /**
     * getTypeModel, getValueModel, getPathModel and getExpressionChildrenModel differ only in data
     * name and description text. Each returns an optional, non-sortable SDF string leaf under
     * function_item.
     */
    private ApiMgmtRequestChildrenModel getTypeModel(String parentUId) {
        Multilingual multilingual = new Multilingual();
        multilingual.setEn_US("字段类型");
        multilingual.setZh_CN("字段类型");
        multilingual.setZh_TW("欄位類型");

        return new ApiMgmtRequestChildrenModel()
                .setDataName("type")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("字段类型")
                .setDataDescriptionMultilingual(multilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("SDF");
    }

    private ApiMgmtRequestChildrenModel getValueModel(String parentUId) {
        Multilingual multilingual = new Multilingual();
        multilingual.setEn_US("字段值");
        multilingual.setZh_CN("字段值");
        multilingual.setZh_TW("欄位值");

        return new ApiMgmtRequestChildrenModel()
                .setDataName("value")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("字段值")
                .setDataDescriptionMultilingual(multilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("SDF");
    }

    private ApiMgmtRequestChildrenModel getPathModel(String parentUId) {
        Multilingual multilingual = new Multilingual();
        multilingual.setEn_US("字段路径");
        multilingual.setZh_CN("字段路径");
        multilingual.setZh_TW("欄位路徑");

        return new ApiMgmtRequestChildrenModel()
                .setDataName("path")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("字段路径")
                .setDataDescriptionMultilingual(multilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("SDF");
    }

    private ApiMgmtRequestChildrenModel getExpressionChildrenModel(String parentUId) {
        Multilingual multilingual = new Multilingual();
        multilingual.setEn_US("表达式");
        multilingual.setZh_CN("表达式");
        multilingual.setZh_TW("運算式");

        return new ApiMgmtRequestChildrenModel()
                .setDataName("expression")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("表达式")
                .setDataDescriptionMultilingual(multilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("SDF");
    }

    /**
     * search_field_path and the other search-condition builders below produce MF leaves under
     * search_info. Apart from names and texts, they differ in two ways: search_value is an array,
     * and order is numeric and sortable.
     */
    private ApiMgmtRequestChildrenModel getSearchFieldPathModel(String parentUId) {
        Multilingual searchFieldPathDescriptionMultilingual = new Multilingual();
        searchFieldPathDescriptionMultilingual.setEn_US("查询字段路径. ");
        searchFieldPathDescriptionMultilingual.setZh_CN("查询字段路径。");
        searchFieldPathDescriptionMultilingual.setZh_TW("查詢欄位路徑。");
        ApiMgmtRequestChildrenModel searchFieldPathModel = new ApiMgmtRequestChildrenModel()
                .setDataName("search_field_path")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("查询字段路径")
                .setDataDescriptionMultilingual(searchFieldPathDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return searchFieldPathModel;
    }

    /**
     * search_value is the only search-condition leaf with isArray Y, matching its description that
     * a single value must still be sent inside brackets.
     */
    private ApiMgmtRequestChildrenModel getSearchValueModel(String parentUId) {
        Multilingual searchValueDescriptionMultilingual = new Multilingual();
        searchValueDescriptionMultilingual.setEn_US("As a query-time comparison value, allow arrays, on the spec, of Y. ");
        searchValueDescriptionMultilingual.setZh_CN("作为查询时的比较值，允许数组，规格上数组为Y。");
        searchValueDescriptionMultilingual.setZh_TW("作為查詢時的比較值，允許數組，規格上數組為Y。");
        ApiMgmtRequestChildrenModel searchValueModel = new ApiMgmtRequestChildrenModel()
                .setDataName("search_value")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("作为查询时的比较值，允许数组，规格上数组为Y。传送一笔数据，也须加数组的[]")
                .setDataDescriptionMultilingual(searchValueDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("Y")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return searchValueModel;
    }

    private ApiMgmtRequestChildrenModel getSearchOperatorModel(String parentUId) {
        Multilingual searchOperatorDescriptionMultilingual = new Multilingual();
        searchOperatorDescriptionMultilingual.setEn_US("Operator, as a way to specify search value comparisons, such as > & GT; , < & LT; ...");
        searchOperatorDescriptionMultilingual.setZh_CN("运算子，作为指定搜寻值比较的方式，例如大于>、小于<...");
        searchOperatorDescriptionMultilingual.setZh_TW("運算子，作為指定搜尋值比較的方式，例如大於>、小於<...");
        ApiMgmtRequestChildrenModel searchOperatorModel = new ApiMgmtRequestChildrenModel()
                .setDataName("search_operator")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("运算子，作为指定搜寻值比较的方式，例如大于>、小于<...")
                .setDataDescriptionMultilingual(searchOperatorDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return searchOperatorModel;
    }

    private ApiMgmtRequestChildrenModel getSearchFieldModel(String parentUId) {
        Multilingual searchFieldDescriptionMultilingual = new Multilingual();
        searchFieldDescriptionMultilingual.setEn_US("The name of the field as a query condition, such as item_name");
        searchFieldDescriptionMultilingual.setZh_CN("作为查询条件的字段名称，例如item_name");
        searchFieldDescriptionMultilingual.setZh_TW("作為查詢條件的字段名稱，例如item_name");
        ApiMgmtRequestChildrenModel searchFieldModel = new ApiMgmtRequestChildrenModel()
                .setDataName("search_field")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("作为查询条件的字段名称，例如item_name")
                .setDataDescriptionMultilingual(searchFieldDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return searchFieldModel;
    }

    private ApiMgmtRequestChildrenModel getLogicModel(String parentUId) {
        Multilingual logicDescriptionMultilingual = new Multilingual();
        logicDescriptionMultilingual.setEn_US("Search for relationships between groups, AND Or OR");
        logicDescriptionMultilingual.setZh_CN("搜寻组间的关系，AND或OR");
        logicDescriptionMultilingual.setZh_TW("搜尋組間的關係，AND或OR");
        ApiMgmtRequestChildrenModel logicModel = new ApiMgmtRequestChildrenModel()
                .setDataName("logic")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("搜寻组间的关系，AND或OR")
                .setDataDescriptionMultilingual(logicDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return logicModel;
    }

    private ApiMgmtRequestChildrenModel getBracketModel(String parentUId) {
        Multilingual bracketDescriptionMultilingual = new Multilingual();
        bracketDescriptionMultilingual.setEn_US("Type of parenthesis, left parenthesis or right parenthesis");
        bracketDescriptionMultilingual.setZh_CN("括号类型，左括号或右括号");
        bracketDescriptionMultilingual.setZh_TW("括號類型，左括號或右括號");
        ApiMgmtRequestChildrenModel bracketModel = new ApiMgmtRequestChildrenModel()
                .setDataName("bracket")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("括号类型，左括号或右括号")
                .setDataDescriptionMultilingual(bracketDescriptionMultilingual)
                .setDataType("string")
                .setCanSort("N")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return bracketModel;
    }

    /**
     * order is the one numeric search-condition leaf and also the one with canSort Y. The others
     * are non-sortable strings.
     */
    private ApiMgmtRequestChildrenModel getOrderModel(String parentUId) {
        Multilingual orderDescriptionMultilingual = new Multilingual();
        orderDescriptionMultilingual.setEn_US("The order in which groups are searched");
        orderDescriptionMultilingual.setZh_CN("搜寻组的顺序");
        orderDescriptionMultilingual.setZh_TW("搜尋組的順序");
        ApiMgmtRequestChildrenModel orderModel = new ApiMgmtRequestChildrenModel()
                .setDataName("order")
                .setExpand(false)
                .setType("request")
                .setParentId(parentUId)
                .setUid(UUID.randomUUID().toString())
                .setDataDescription("搜寻组的顺序")
                .setDataDescriptionMultilingual(orderDescriptionMultilingual)
                .setDataType("numeric")
                .setCanSort("Y")
                .setIsDatakey("N")
                .setIsRequired("N")
                .setIsArray("N")
                .setIsBusinessKey("N")
                .setColumnType("MF");
        return orderModel;
    }

    /**
     * Builds the top-level sort_info array. As with search_info, its uid is created first and then
     * used as parentId by the four sort children.
     */
    private ApiMgmtRequestParentModel getSortInfoApiMgmtRequestParentModel() {
        ApiMgmtRequestParentModel apiMgmtRequestParentModel = new ApiMgmtRequestParentModel();
        apiMgmtRequestParentModel.setColumnType("M");
        apiMgmtRequestParentModel.setDataName("sort_info");
        apiMgmtRequestParentModel.setDataDescription("内容为查询时的排序条件。为数组，可同时设定多组排序条件");
        Multilingual dataNameDescriptionMultilingual = new Multilingual();
        dataNameDescriptionMultilingual.setEn_US("The content is the sorting criteria for the query");
        dataNameDescriptionMultilingual.setZh_CN("内容为查询时的排序条件。为数组，可同时设定多组排序条件");
        dataNameDescriptionMultilingual.setZh_TW("內容為查詢時的排序條件，為數組，可同時設定多組排序條件");
        apiMgmtRequestParentModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        apiMgmtRequestParentModel.setDataType("object");
        apiMgmtRequestParentModel.setCanSort("N");
        apiMgmtRequestParentModel.setType("request");
        String parentUId = UUID.randomUUID().toString();
        apiMgmtRequestParentModel.setUid(parentUId);
        apiMgmtRequestParentModel.setIsDatakey("N");
        apiMgmtRequestParentModel.setIsRequired("N");
        apiMgmtRequestParentModel.setIsArray("Y");
        apiMgmtRequestParentModel.setIsBusinessKey("N");
        apiMgmtRequestParentModel.setParentId(0);
        apiMgmtRequestParentModel.setEditHistory("1");
        List<ApiMgmtRequestChildrenModel> requestChildrenList = getSortInfoRequestSourceChildrens(parentUId);
        apiMgmtRequestParentModel.setChildrens(requestChildrenList);
        return apiMgmtRequestParentModel;
    }
    /**
     * 获得排序信息的标准定语子项
     */
    private List<ApiMgmtRequestChildrenModel> getSortInfoRequestSourceChildrens(String parentUId) {
        List<ApiMgmtRequestChildrenModel> list = new ArrayList<>();
        // sort_field, sort_type, sort_seq and sort_field_path are built with plain setters instead
        // of a chain, but end with the same flags: sortable, optional, not an array, column type
        // MF.
        ApiMgmtRequestChildrenModel apiMgmtRequestChildrenModel = new ApiMgmtRequestChildrenModel();
        apiMgmtRequestChildrenModel.setDataName("sort_field");
        apiMgmtRequestChildrenModel.setExpand(false);
        apiMgmtRequestChildrenModel.setType("request");
        apiMgmtRequestChildrenModel.setParentId(parentUId);
        apiMgmtRequestChildrenModel.setUid(UUID.randomUUID().toString());
        apiMgmtRequestChildrenModel.setDataDescription("排序字段，需存在Response中的字段");
        Multilingual dataNameDescriptionMultilingual = new Multilingual();
        dataNameDescriptionMultilingual.setEn_US("sort cloumn ,need exist in response");
        dataNameDescriptionMultilingual.setZh_CN("排序字段，需存在Response中的字段");
        dataNameDescriptionMultilingual.setZh_TW("排序字段，需存在Response中的字段");
        apiMgmtRequestChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        apiMgmtRequestChildrenModel.setDataType("string");
        apiMgmtRequestChildrenModel.setCanSort("Y");
        apiMgmtRequestChildrenModel.setIsDatakey("N");
        apiMgmtRequestChildrenModel.setIsRequired("N");
        apiMgmtRequestChildrenModel.setIsArray("N");
        apiMgmtRequestChildrenModel.setIsBusinessKey("N");
        apiMgmtRequestChildrenModel.setColumnType("MF");
        list.add(apiMgmtRequestChildrenModel);

        ApiMgmtRequestChildrenModel apiMgmtRequestChildrenModelSortType = new ApiMgmtRequestChildrenModel();
        apiMgmtRequestChildrenModelSortType.setDataName("sort_type");
        apiMgmtRequestChildrenModelSortType.setExpand(false);
        apiMgmtRequestChildrenModelSortType.setType("request");
        apiMgmtRequestChildrenModelSortType.setParentId(parentUId);
        apiMgmtRequestChildrenModelSortType.setUid(UUID.randomUUID().toString());
        apiMgmtRequestChildrenModelSortType.setDataDescription("排序类型，限定为ASC或DESC");
        Multilingual dataNameDescriptionMultilingualSortType = new Multilingual();
        dataNameDescriptionMultilingualSortType.setEn_US("sort type, value is ASE or DESC");
        dataNameDescriptionMultilingualSortType.setZh_CN("排序类型，限定为ASC或DESC");
        dataNameDescriptionMultilingualSortType.setZh_TW("排序類型，限定為ASC或DESC");
        apiMgmtRequestChildrenModelSortType.setDataDescriptionMultilingual(dataNameDescriptionMultilingualSortType);
        apiMgmtRequestChildrenModelSortType.setDataType("string");
        apiMgmtRequestChildrenModelSortType.setCanSort("Y");
        apiMgmtRequestChildrenModelSortType.setIsDatakey("N");
        apiMgmtRequestChildrenModelSortType.setIsRequired("N");
        apiMgmtRequestChildrenModelSortType.setIsArray("N");
        apiMgmtRequestChildrenModelSortType.setIsBusinessKey("N");
        apiMgmtRequestChildrenModelSortType.setColumnType("MF");
        list.add(apiMgmtRequestChildrenModelSortType);

        // sort_seq is the only numeric child of sort_info; the other three are strings.
        ApiMgmtRequestChildrenModel apiMgmtRequestChildrenModelSortSeq = new ApiMgmtRequestChildrenModel();
        apiMgmtRequestChildrenModelSortSeq.setDataName("sort_seq");
        apiMgmtRequestChildrenModelSortSeq.setExpand(false);
        apiMgmtRequestChildrenModelSortSeq.setType("request");
        apiMgmtRequestChildrenModelSortSeq.setParentId(parentUId);
        apiMgmtRequestChildrenModelSortSeq.setUid(UUID.randomUUID().toString());
        apiMgmtRequestChildrenModelSortSeq.setDataDescription("优先序，排列顺序");
        Multilingual dataNameDescriptionMultilingualSortSeq = new Multilingual();
        dataNameDescriptionMultilingualSortSeq.setEn_US("sort sequence, priority order");
        dataNameDescriptionMultilingualSortSeq.setZh_CN("优先序，排列顺序");
        dataNameDescriptionMultilingualSortSeq.setZh_TW("優先序，排列順序");
        apiMgmtRequestChildrenModelSortSeq.setDataDescriptionMultilingual(dataNameDescriptionMultilingualSortSeq);
        apiMgmtRequestChildrenModelSortSeq.setDataType("numeric");
        apiMgmtRequestChildrenModelSortSeq.setCanSort("Y");
        apiMgmtRequestChildrenModelSortSeq.setIsDatakey("N");
        apiMgmtRequestChildrenModelSortSeq.setIsRequired("N");
        apiMgmtRequestChildrenModelSortSeq.setIsArray("N");
        apiMgmtRequestChildrenModelSortSeq.setIsBusinessKey("N");
        apiMgmtRequestChildrenModelSortSeq.setColumnType("MF");
        list.add(apiMgmtRequestChildrenModelSortSeq);

        ApiMgmtRequestChildrenModel apiMgmtRequestChildrenModelSortFieldPath = new ApiMgmtRequestChildrenModel();
        apiMgmtRequestChildrenModelSortFieldPath.setDataName("sort_field_path");
        apiMgmtRequestChildrenModelSortFieldPath.setExpand(false);
        apiMgmtRequestChildrenModelSortFieldPath.setType("request");
        apiMgmtRequestChildrenModelSortFieldPath.setParentId(parentUId);
        apiMgmtRequestChildrenModelSortFieldPath.setUid(UUID.randomUUID().toString());
        apiMgmtRequestChildrenModelSortFieldPath.setDataDescription("排序字段路径");
        Multilingual dataNameDescriptionMultilingualSortFieldPath = new Multilingual();
        dataNameDescriptionMultilingualSortFieldPath.setEn_US("排序字段路径");
        dataNameDescriptionMultilingualSortFieldPath.setZh_CN("排序字段路径");
        dataNameDescriptionMultilingualSortFieldPath.setZh_TW("排序欄位路徑");
        apiMgmtRequestChildrenModelSortFieldPath.setDataDescriptionMultilingual(dataNameDescriptionMultilingualSortFieldPath);
        apiMgmtRequestChildrenModelSortFieldPath.setDataType("string");
        apiMgmtRequestChildrenModelSortFieldPath.setCanSort("Y");
        apiMgmtRequestChildrenModelSortFieldPath.setIsDatakey("N");
        apiMgmtRequestChildrenModelSortFieldPath.setIsRequired("N");
        apiMgmtRequestChildrenModelSortFieldPath.setIsArray("N");
        apiMgmtRequestChildrenModelSortFieldPath.setIsBusinessKey("N");
        apiMgmtRequestChildrenModelSortFieldPath.setColumnType("MF");
        list.add(apiMgmtRequestChildrenModelSortFieldPath);
        return list;
    }

    /**
     * 生成标准Request对象
     */
    private List<ApiMgmtRequestParentModel> getApiMgmtRequestModelList(ActionMetaData actionMetaData, GenerateModelDrivenDealInfo dealInfo) {
        // The result holds one parent per request parameter, in input order. The three fixed query
        // blocks follow when the operation is GETLIST on a mainTable. An empty parameter list
        // gives no parameter parents.
        List<ApiMgmtRequestParentModel> ApiMgmtRequestList = new ArrayList<>();
        List<ApiDataFieldMetadataDTO> requestParameters = actionMetaData.getRequest_parameters();
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : requestParameters) {
            ApiMgmtRequestParentModel apiMgmtRequestParentModel = new ApiMgmtRequestParentModel();
            apiMgmtRequestParentModel.setColumnType("M");
            // In a GETLIST on a mainTable, the paging switch, page size, page number, site and
            // enterprise parameters are marked P instead of M. data_name is dereferenced here, so
            // these parameters need a non-null name.
            if (OperationEnum.GETLIST.equals(dealInfo.getOperateType()) && "mainTable".equals(dealInfo.getTableType())){
                String dataName = apiDataFieldMetadataDTO.getData_name();
                if (dataName.equals("use_has_next") || dataName.equals("page_size") || dataName.equals("page_no")
                        || dataName.equals("site_no") || dataName.equals("enterprise_no")){
                    apiMgmtRequestParentModel.setColumnType("P");
                }
            }
            // For CREATE or UPDATE, abnormal_return_mode is marked P. The rule above and this one
            // test different operations, so at most one of them applies to a parameter.
            if (OperationEnum.CREATE.equals(dealInfo.getOperateType()) || OperationEnum.UPDATE.equals(dealInfo.getOperateType())){
                String dataName = apiDataFieldMetadataDTO.getData_name();
                if (dataName.equals("abnormal_return_mode")){
                    apiMgmtRequestParentModel.setColumnType("P");
                }
            }
            apiMgmtRequestParentModel.setDataName(apiDataFieldMetadataDTO.getData_name());
            if (apiDataFieldMetadataDTO.getDescription() != null){
                // Both ternary branches yield zh_CN, so the plain description is the simplified
                // Chinese text, null included. The multilingual copy starts from placeholder text
                // and takes each language only when it is non-null and not blank, so a blank zh_TW
                // keeps the placeholder.
                apiMgmtRequestParentModel.setDataDescription(apiDataFieldMetadataDTO.getDescription().getZh_CN()==null ? null:apiDataFieldMetadataDTO.getDescription().getZh_CN());
                Multilingual dataNameDescriptionMultilingual = new Multilingual();
                dataNameDescriptionMultilingual.setEn_US("无描述");
                dataNameDescriptionMultilingual.setZh_CN("无描述");
                dataNameDescriptionMultilingual.setZh_TW("無描述");
                if (null != apiDataFieldMetadataDTO.getDescription().getZh_CN() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_CN().toString())){
                    dataNameDescriptionMultilingual.setZh_CN(apiDataFieldMetadataDTO.getDescription().getZh_CN());
                }
                if(null != apiDataFieldMetadataDTO.getDescription().getZh_TW() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_TW().toString())){
                    dataNameDescriptionMultilingual.setZh_TW(apiDataFieldMetadataDTO.getDescription().getZh_TW());
                }
                if (null != apiDataFieldMetadataDTO.getDescription().getEn_US() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getEn_US().toString())){
                    dataNameDescriptionMultilingual.setEn_US(apiDataFieldMetadataDTO.getDescription().getEn_US());
                }
                apiMgmtRequestParentModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
            }else {
                // Without a description object, the plain text and all three languages get the
                // placeholder.
                apiMgmtRequestParentModel.setDataDescription("无描述");
                Multilingual dataNameDescriptionMultilingual = new Multilingual();
                dataNameDescriptionMultilingual.setEn_US("无描述");
                dataNameDescriptionMultilingual.setZh_CN("无描述");
                dataNameDescriptionMultilingual.setZh_TW("無描述");
                apiMgmtRequestParentModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
            }
            // listEnum is copied as is. The multilingual enum text is copied field by field into a
            // new Multilingual, and left unset when absent.
            apiMgmtRequestParentModel.setListEnum(apiDataFieldMetadataDTO.getListEnum());
            if (null != apiDataFieldMetadataDTO.getListEnumMultilingual()){
                Multilingual multilingual = new Multilingual();
                multilingual.setEn_US(apiDataFieldMetadataDTO.getListEnumMultilingual().getEn_US());
                multilingual.setZh_TW(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_TW());
                multilingual.setZh_CN(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_CN());
                apiMgmtRequestParentModel.setListEnumMultilingual(multilingual);
            }
            String dataType = apiDataFieldMetadataDTO.getData_type();
            // 数据类型：string /object/date/numeric/ boolean/ enum
            apiMgmtRequestParentModel.setDataType(dataType);
            // Types pass through except for two renames: number becomes numeric and VARCHAR
            // becomes string. DATETIME, object or a null type stay as they are, because the raw
            // value was already stored just before this test.
            if (StringUtils.isNotBlank(dataType)) {
                if ("number".equals(dataType)) {
                    apiMgmtRequestParentModel.setDataType("numeric");
                }
                if ("VARCHAR".equals(apiDataFieldMetadataDTO.getData_type())) {
                    apiMgmtRequestParentModel.setDataType("string");
                }
            }
            // Sorting defaults to Y. The write operations CREATE, UPDATE, VALID, INVALID and
            // DELETE turn both sorting and filtering off; otherwise canFilter is left unset.
            apiMgmtRequestParentModel.setCanSort("Y");
            // 新增不可以排序
            if (OperationEnum.CREATE.equals(dealInfo.getOperateType()) || OperationEnum.UPDATE.equals(dealInfo.getOperateType())
                    || OperationEnum.VALID.equals(dealInfo.getOperateType()) || OperationEnum.INVALID.equals(dealInfo.getOperateType())
                    || OperationEnum.DELETE.equals(dealInfo.getOperateType())){
                apiMgmtRequestParentModel.setCanSort("N");
                apiMgmtRequestParentModel.setCanFilter("N");
            }
            // Request/ response
            apiMgmtRequestParentModel.setType("request");
            // 生成UUID
            String parentUId = UUID.randomUUID().toString();
            // The uid is fixed here, before the children are built below, because both child
            // builders receive it as the parentId.
            apiMgmtRequestParentModel.setUid(parentUId);

            // is_datakey and required are strings compared case-sensitively with true, so TRUE,
            // yes or null all give N. is_array and is_businesskey are Booleans, and a null counts
            // as N in this builder.
            String isDatakey = apiDataFieldMetadataDTO.getIs_datakey();
            if ("true".equals(isDatakey)) {
                apiMgmtRequestParentModel.setIsDatakey("Y");
            } else {
                apiMgmtRequestParentModel.setIsDatakey("N");
            }
            String required = apiDataFieldMetadataDTO.getRequired();
            if ("true".equals(required)) {
                apiMgmtRequestParentModel.setIsRequired("Y");
            } else {
                apiMgmtRequestParentModel.setIsRequired("N");
            }
            Boolean isArray = apiDataFieldMetadataDTO.getIs_array();
            if (isArray != null && isArray) {
                apiMgmtRequestParentModel.setIsArray("Y");
            } else {
                apiMgmtRequestParentModel.setIsArray("N");
            }
            Boolean isBusinesskey = apiDataFieldMetadataDTO.getIs_businesskey();
            if (isBusinesskey != null && isBusinesskey) {
                apiMgmtRequestParentModel.setIsBusinessKey("Y");
            } else {
                apiMgmtRequestParentModel.setIsBusinessKey("N");
            }
            // parentId 0 marks a top-level node; children store their parent's uid string instead.
            apiMgmtRequestParentModel.setParentId(0);
            if (actionMetaData.getEditBy() != null && StringUtils.isNotEmpty(actionMetaData.getEditBy().toString())){
                apiMgmtRequestParentModel.setEditHistory(String.valueOf(actionMetaData.getEditBy()));
            }else{
                apiMgmtRequestParentModel.setEditHistory("not modify");
            }
            // 获取其子内容
            List<ApiDataFieldMetadataDTO> fields = apiDataFieldMetadataDTO.getField();
            // getList主表特殊处理：跳过主表信息，直接由response_object拆分出其字段
            if (null != actionMetaData.getFormApiConfig() && actionMetaData.getFormApiConfig()){
                List<ApiMgmtRequestChildrenModel> requestChildrenList;
                // With formApiConfig true, GETLIST and DELETE flatten the parameter's fields into
                // one level (tiling), and other operations keep the tree with isNew true. A null
                // formApiConfig counts as false.
                if (OperationEnum.GETLIST.equals(dealInfo.getOperateType()) || OperationEnum.DELETE.equals(dealInfo.getOperateType())){
                    requestChildrenList = getRequestChildrens(parentUId, fields,
                            dealInfo.getOperateType(), true, true);
                }else {
                    requestChildrenList = getRequestChildrens(parentUId, fields,
                            dealInfo.getOperateType(), true, false);
                }
                apiMgmtRequestParentModel.setChildrens(requestChildrenList);
            }else if (OperationEnum.GETLIST.equals(dealInfo.getOperateType()) && "mainTable".equals(dealInfo.getTableType())){
                // Without formApiConfig, a GETLIST on a mainTable uses the parameter's own fields
                // only to test that they are non-empty, and builds the children from the response
                // object's business keys, so response_object must be present. With no fields, the
                // parent gets no children set.
                if (!CollectionUtils.isEmpty(fields)){
                    List<ApiMgmtRequestChildrenModel> requestChildrenList = getListGetRequestChildren(parentUId, actionMetaData.getResponse_object());
                    apiMgmtRequestParentModel.setChildrens(requestChildrenList);
                }
            }else {
                // Any other case builds a tree from the parameter's fields, starting at depth 1,
                // with isNew false.
                List<ApiMgmtRequestChildrenModel> requestChildrenList = getRequestChildrens(parentUId, fields,
                        dealInfo.getOperateType(),false, false);
                apiMgmtRequestParentModel.setChildrens(requestChildrenList);
            }
            ApiMgmtRequestList.add(apiMgmtRequestParentModel);
        }
        // The fixed sort_info, search_info and return_field_info blocks are appended after the
        // loop, so they follow the parameters and carry uids of their own.
        if (OperationEnum.GETLIST.equals(dealInfo.getOperateType()) && "mainTable".equals(dealInfo.getTableType())){
            ApiMgmtRequestList.addAll(getApiMgmtRequestModelSourceList());
        }
        return ApiMgmtRequestList;
    }

    /**
     * 获取getList中request的DIR部分 include requestRecieve && requestReturn
     */
    private List<ApiMgmtRequestChildrenModel> getListGetRequestChildren(String parentUId, ApiDataFieldMetadataDTO responseObject) {
        // Collects business keys per nesting floor from the response object with formApiConfig
        // false, so the table's own name plus _id key is left out. The collected keys are then
        // turned into flat request leaves under parentUId.
        List<TableFloatInfoVo> tableFloatInfos = new ArrayList<>();
        getTableFloatInfoVo(0, responseObject, tableFloatInfos, false);
        return getListGetChildren(tableFloatInfos, parentUId);
    }
    /**
     * Walks the collected floors in list order, which is the post-order produced by
     * getTableFloatInfoVo, so nested tables come before the object containing them. Each kept key
     * becomes an MF request leaf flagged as a business key directly under parentUId, with no
     * further nesting.
     */
    private List<ApiMgmtRequestChildrenModel> getListGetChildren(List<TableFloatInfoVo> tableFloatInfos, String parentUId) {
        List<ApiMgmtRequestChildrenModel> listGetResult = new ArrayList<>();

        for (TableFloatInfoVo tableFloatInfoVo : tableFloatInfos){
            // 楼层
            int floor = tableFloatInfoVo.getFloor();
            List<TableFloatTableVo> tables = tableFloatInfoVo.getTables();
            for (TableFloatTableVo tableFloatTableVo : tables){
                String tableName = tableFloatTableVo.getTableName();
                List<ApiDataFieldMetadataDTO> businessKeyData = tableFloatTableVo.getBusinessKeyData();
                for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : businessKeyData){
                    // Names come from getErrorInfoDataName with formApiConfig false. Floor 0 keeps
                    // the name, a deeper key that is also a key on the floor above yields null and
                    // is skipped, and a name repeated within one floor gets its table name as a
                    // prefix.
                    String dataName = getErrorInfoDataName(floor, tableName, apiDataFieldMetadataDTO, tableFloatInfos,false);
                    if (StringUtils.isBlank(dataName)){
                        continue;
                    }
                    // A key named after its own table plus _id is skipped. For example, a key
                    // order_id in table order is left out, while order_no stays.
                    if (dataName.equals(tableName + "_id")){
                        continue;
                    }
                    // 封装返回直接返回对象
                    ApiMgmtRequestChildrenModel apiMgmtResponseChildrenModel = new ApiMgmtRequestChildrenModel();
                    apiMgmtResponseChildrenModel.setExpand(false);
                    apiMgmtResponseChildrenModel.setType("request");
                    apiMgmtResponseChildrenModel.setParentId(parentUId);
                    String childrenUUID = UUID.randomUUID().toString();
                    apiMgmtResponseChildrenModel.setUid(childrenUUID);
                    apiMgmtResponseChildrenModel.setDataType(apiDataFieldMetadataDTO.getData_type());
                    if (StringUtils.isNotBlank(apiDataFieldMetadataDTO.getData_type())) {
                        if ("number".equals(apiDataFieldMetadataDTO.getData_type())) {
                            apiMgmtResponseChildrenModel.setDataType("numeric");
                        }
                        if ("VARCHAR".equals(apiDataFieldMetadataDTO.getData_type())) {
                            apiMgmtResponseChildrenModel.setDataType("string");
                        }
                    }

                    // The plain description is a fixed word for description, whatever the metadata
                    // says. The multilingual text follows the per-language fallback, or no in all
                    // three languages when the description is missing.
                    apiMgmtResponseChildrenModel.setDataDescription("描述");
                    MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
                    if (description != null) {
                        Multilingual dataNameDescriptionMultilingual = new Multilingual();
                        dataNameDescriptionMultilingual.setEn_US("无描述");
                        dataNameDescriptionMultilingual.setZh_CN("无描述");
                        dataNameDescriptionMultilingual.setZh_TW("無描述");
                        if (null != apiDataFieldMetadataDTO.getDescription().getZh_CN() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_CN().toString())){
                            dataNameDescriptionMultilingual.setZh_CN(apiDataFieldMetadataDTO.getDescription().getZh_CN());
                        }
                        if(null != apiDataFieldMetadataDTO.getDescription().getZh_TW() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_TW().toString())){
                            dataNameDescriptionMultilingual.setZh_TW(apiDataFieldMetadataDTO.getDescription().getZh_TW());
                        }
                        if (null != apiDataFieldMetadataDTO.getDescription().getEn_US() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getEn_US().toString())){
                            dataNameDescriptionMultilingual.setEn_US(apiDataFieldMetadataDTO.getDescription().getEn_US());
                        }
                        apiMgmtResponseChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
                    } else {
                        Multilingual multilingual = new Multilingual();
                        multilingual.setEn_US("no");
                        multilingual.setZh_CN("no");
                        multilingual.setZh_TW("no");
                        apiMgmtResponseChildrenModel.setDataDescriptionMultilingual(multilingual);
                    }
                    apiMgmtResponseChildrenModel.setListEnum(apiDataFieldMetadataDTO.getListEnum());
                    if (null != apiDataFieldMetadataDTO.getListEnumMultilingual()){
                        Multilingual multilingual = new Multilingual();
                        multilingual.setEn_US(apiDataFieldMetadataDTO.getListEnumMultilingual().getEn_US());
                        multilingual.setZh_TW(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_TW());
                        multilingual.setZh_CN(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_CN());
                        apiMgmtResponseChildrenModel.setListEnumMultilingual(multilingual);
                    }
                    apiMgmtResponseChildrenModel.setDataName(dataName);
                    apiMgmtResponseChildrenModel.setCanSort("N");
                    apiMgmtResponseChildrenModel.setIsDatakey("N");
                    apiMgmtResponseChildrenModel.setIsRequired("N");
                    apiMgmtResponseChildrenModel.setIsArray("N");
                    apiMgmtResponseChildrenModel.setIsBusinessKey("Y");
                    apiMgmtResponseChildrenModel.setColumnType("MF");

                    listGetResult.add(apiMgmtResponseChildrenModel);
                }
            }
        }
        return listGetResult;
    }

    /**
     * 以下部分是生成requestChildrenModel的
     */
    private List<ApiMgmtRequestChildrenModel> getRequestChildrens(String parentUId, List<ApiDataFieldMetadataDTO> fields, OperationEnum operateType, Boolean isNew, Boolean isTiling) {
        List<ApiMgmtRequestChildrenModel> list = new ArrayList<>();
        // Null or empty fields give an empty list, so callers receive a list rather than null from
        // this method.
        if (CollectionUtils.isEmpty(fields)){
            return list;
        }
        // Tiling first counts every data name in the whole subtree, and names seen more than once
        // are later prefixed with their parent's name. For fields a and b{a, c}, the counts are
        // a=2, b=1, c=1, the tiled output is a, b_a, c, and object b itself gets no node.
        if (isTiling) {
            Map<String, Integer> dataMaps = new HashMap<>();
            queryRepeatDataName(fields, dataMaps);
            List<String> dataNames = new ArrayList<>();
            for (String dataName : dataMaps.keySet()){
                if (dataMaps.get(dataName) > 1){
                    dataNames.add(dataName);
                }
            }
            generateRequestTilingModel(list, fields, dataNames, parentUId, operateType, null);
        } else {
            // 树状
            list = generateRequestStructuralModel(fields, 1, parentUId, operateType, isNew, false);

        }
        return list;
    }



    private Boolean addFields(List<ApiDataFieldMetadataDTO> fields, OperationEnum operateType, Boolean isNew, Boolean isAttachment) {
        // Collects the names at this level to detect an attachment. A list of exactly row_data and
        // data counts as one, and so does any level reached with the flag already true from above.
        List<String> manageList = fields.stream().map(ApiDataFieldMetadataDTO::getData_name).collect(Collectors.toList());
        // 新增判断是否为附件类型字段,即有row_data和data
        isAttachment = isAttachment || (manageList.size() == 2 && manageList.contains("row_data") && manageList.contains("data"));
        // For UPDATE outside attachments, a level without update_type gets a generated update_type
        // field appended to the caller's list in place, so the list must be mutable. For example,
        // UPDATE fields name and qty become name, qty, update_type. A repeated run adds nothing
        // because the name is then present.
        if (OperationEnum.UPDATE.equals(operateType) && !isAttachment && !manageList.contains("update_type")){
            fields.addAll(generateUpdateFields());
        }
        return isAttachment;
    }
    /**
     * Counts data names depth-first into the shared map across all levels, so a name used both at
     * top level and inside an object counts twice. A null name is counted under the null key.
     */
    private void queryRepeatDataName(List<ApiDataFieldMetadataDTO> fields, Map<String, Integer> dataMaps) {
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields){
            String dataName = apiDataFieldMetadataDTO.getData_name();
            if (dataMaps.containsKey(dataName)){
                dataMaps.put(dataName, dataMaps.get(dataName) + 1);
            }else {
                dataMaps.put(dataName, 1);
            }
            if (CollectionUtils.isNotEmpty(apiDataFieldMetadataDTO.getField())){
                queryRepeatDataName(apiDataFieldMetadataDTO.getField(), dataMaps);
            }
        }
    }

    private List<ApiMgmtRequestChildrenModel> generateRequestStructuralModel(List<ApiDataFieldMetadataDTO> fields, Integer depth, String parentUId, OperationEnum operateType, Boolean isNew, Boolean isAttachment) {
        // addFields runs before the loop, so an appended update_type gets its own node. Each
        // object field recurses with depth + 1 and its own uid as parentId, and the attachment
        // flag found here is passed down, so levels below an attachment also skip update_type.
        List<ApiMgmtRequestChildrenModel> list = new ArrayList<>();
        isAttachment = addFields(fields, operateType, isNew, isAttachment);
        for (ApiDataFieldMetadataDTO field : fields){
            ApiMgmtRequestChildrenModel apiMgmtRequest = generateRequestField(field, parentUId, operateType, depth);
            if (!CollectionUtils.isEmpty(field.getField())){
                int nextDepth = depth + 1;
                List<ApiMgmtRequestChildrenModel> childrenList = generateRequestStructuralModel(field.getField(), nextDepth, apiMgmtRequest.getUid(), operateType, isNew, isAttachment);
                apiMgmtRequest.setChildrens(childrenList);
            }
            list.add(apiMgmtRequest);
        }
        return list;
    }

    private void generateRequestTilingModel(List<ApiMgmtRequestChildrenModel> list, List<ApiDataFieldMetadataDTO> fields, List<String> dataNames, String parentUId, OperationEnum operateType, String parentDataName) {
        // Two passes per level: leaf fields first, then the subtrees of object fields. Leaves at
        // one level therefore precede those nested deeper, and all nodes share the single
        // parentUId, so the output is one flat list.
        for (ApiDataFieldMetadataDTO field : fields) {
            if (CollectionUtils.isEmpty(field.getField())) {
                // A leaf is renamed to parentName_name only when its name is duplicated somewhere
                // in the subtree and it sits below the top level. The rename writes into the
                // metadata DTO itself, so the caller's metadata keeps the prefixed name.
                if (dataNames.contains(field.getData_name()) && null != parentDataName) {
                    field.setData_name(parentDataName + "_" + field.getData_name());
                }
                // Tiled leaves are built at depth 1 however deep they sat, so they all receive the
                // top-level leaf column type.
                ApiMgmtRequestChildrenModel apiMgmtRequest = generateRequestField(field, parentUId, operateType, 1);
                list.add(apiMgmtRequest);
            }
        }
        for (ApiDataFieldMetadataDTO field : fields) {
            if (CollectionUtils.isNotEmpty(field.getField())) {
                generateRequestTilingModel(list, field.getField(), dataNames, parentUId, operateType, field.getData_name());
            }
        }
    }

    private ApiMgmtRequestChildrenModel generateRequestField(ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, String parentUId, OperationEnum operateType, Integer depth){
        // Builds one request child node from a field. parentUId links it upward, and depth,
        // together with whether the field has children, picks the column type. is_array and
        // is_businesskey are unboxed directly here, so these fields must carry non-null values for
        // both.
        ApiMgmtRequestChildrenModel apiMgmtRequestChildrenModel = new ApiMgmtRequestChildrenModel();
        apiMgmtRequestChildrenModel.setExpand(false);
        apiMgmtRequestChildrenModel.setType("request");
        apiMgmtRequestChildrenModel.setParentId(parentUId);
        apiMgmtRequestChildrenModel.setDataDescription("描述吗");
        String childrenUUID = UUID.randomUUID().toString();
        apiMgmtRequestChildrenModel.setUid(childrenUUID);
        // Description handling mirrors the parent builder. The plain text is zh_CN when a
        // description object exists and the placeholder otherwise, and each language of the
        // multilingual copy falls back to the placeholder when missing or blank.
        if (apiDataFieldMetadataDTO.getDescription() != null){
            apiMgmtRequestChildrenModel.setDataDescription(apiDataFieldMetadataDTO.getDescription().getZh_CN()==null ? null:apiDataFieldMetadataDTO.getDescription().getZh_CN());
            Multilingual dataNameDescriptionMultilingual = new Multilingual();
            dataNameDescriptionMultilingual.setEn_US("无描述");
            dataNameDescriptionMultilingual.setZh_CN("无描述");
            dataNameDescriptionMultilingual.setZh_TW("無描述");
            if (null != apiDataFieldMetadataDTO.getDescription().getZh_CN() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_CN().toString())){
                dataNameDescriptionMultilingual.setZh_CN(apiDataFieldMetadataDTO.getDescription().getZh_CN());
            }
            if(null != apiDataFieldMetadataDTO.getDescription().getZh_TW() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_TW().toString())){
                dataNameDescriptionMultilingual.setZh_TW(apiDataFieldMetadataDTO.getDescription().getZh_TW());
            }
            if (null != apiDataFieldMetadataDTO.getDescription().getEn_US() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getEn_US().toString())){
                dataNameDescriptionMultilingual.setEn_US(apiDataFieldMetadataDTO.getDescription().getEn_US());
            }
            apiMgmtRequestChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        }else {
            apiMgmtRequestChildrenModel.setDataDescription("无描述");
            Multilingual dataNameDescriptionMultilingual = new Multilingual();
            dataNameDescriptionMultilingual.setEn_US("无描述");
            dataNameDescriptionMultilingual.setZh_CN("无描述");
            dataNameDescriptionMultilingual.setZh_TW("無描述");
            apiMgmtRequestChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        }
        apiMgmtRequestChildrenModel.setListEnum(apiDataFieldMetadataDTO.getListEnum());
        if (null != apiDataFieldMetadataDTO.getListEnumMultilingual()){
            Multilingual multilingual = new Multilingual();
            multilingual.setEn_US(apiDataFieldMetadataDTO.getListEnumMultilingual().getEn_US());
            multilingual.setZh_TW(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_TW());
            multilingual.setZh_CN(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_CN());
            apiMgmtRequestChildrenModel.setListEnumMultilingual(multilingual);
        }

        apiMgmtRequestChildrenModel.setDataType(apiDataFieldMetadataDTO.getData_type());
        if (StringUtils.isNotBlank(apiDataFieldMetadataDTO.getData_type())){
            if ("number".equals(apiDataFieldMetadataDTO.getData_type())){
                apiMgmtRequestChildrenModel.setDataType("numeric");
            }
            if ("VARCHAR".equals(apiDataFieldMetadataDTO.getData_type())){
                apiMgmtRequestChildrenModel.setDataType("string");
            }
        }
        // Sorting defaults to Y, and write operations turn off sorting and filtering. operateType
        // arrives as a parameter, and a null value matches none of the five operations, which
        // leaves sorting on.
        apiMgmtRequestChildrenModel.setCanSort("Y");
        // 新增不可以排序
        if (OperationEnum.CREATE.equals(operateType) || OperationEnum.UPDATE.equals(operateType)
                || OperationEnum.VALID.equals(operateType) || OperationEnum.INVALID.equals(operateType)
                || OperationEnum.DELETE.equals(operateType)){
            apiMgmtRequestChildrenModel.setCanSort("N");
            apiMgmtRequestChildrenModel.setCanFilter("N");
        }
        apiMgmtRequestChildrenModel.setDataName(apiDataFieldMetadataDTO.getData_name());
        String isDatakey = apiDataFieldMetadataDTO.getIs_datakey();
        if ("true".equals(isDatakey)) {
            apiMgmtRequestChildrenModel.setIsDatakey("Y");
        } else {
            apiMgmtRequestChildrenModel.setIsDatakey("N");
        }
        String required = apiDataFieldMetadataDTO.getRequired();
        if ("true".equals(required)) {
            apiMgmtRequestChildrenModel.setIsRequired("Y");
        } else {
            apiMgmtRequestChildrenModel.setIsRequired("N");
        }
        Boolean isArray = apiDataFieldMetadataDTO.getIs_array();
        if (isArray) {
            apiMgmtRequestChildrenModel.setIsArray("Y");
        } else {
            apiMgmtRequestChildrenModel.setIsArray("N");
        }
        Boolean isBusinesskey = apiDataFieldMetadataDTO.getIs_businesskey();
        if (isBusinesskey) {
            apiMgmtRequestChildrenModel.setIsBusinessKey("Y");
        } else {
            apiMgmtRequestChildrenModel.setIsBusinessKey("N");
        }

        List<ApiDataFieldMetadataDTO> childrenFieldList = apiDataFieldMetadataDTO.getField();

        // Column type comes from depth and whether the field has children. For depths 1 to 5,
        // leaves map to MF, DF, SDF, FOUR_DF, FIVE_DF and objects map to D, SD, FOUR_D, FIVE_D,
        // SIX_D. Any other depth falls to SIX_DF or SEVEN_D. For example, an object at depth 2
        // becomes SD, and its leaves at depth 3 become SDF.
        if (CollectionUtils.isEmpty(childrenFieldList)) {
            if (depth == 1){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.MF.getValue());
            }else if (depth == 2){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.DF.getValue());
            }else if (depth == 3){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.SDF.getValue());
            }else if (depth == 4){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.FOUR_DF.getValue());
            }else if (depth == 5){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.FIVE_DF.getValue());
            }else{
                apiMgmtRequestChildrenModel.setColumnType(FieldType.SIX_DF.getValue());
            }
        } else {
            if (depth == 1){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.D.getValue());
            }else if (depth == 2){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.SD.getValue());
            }else if (depth == 3){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.FOUR_D.getValue());
            }else if (depth == 4){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.FIVE_D.getValue());
            }else if (depth == 5){
                apiMgmtRequestChildrenModel.setColumnType(FieldType.SIX_D.getValue());
            }else{
                apiMgmtRequestChildrenModel.setColumnType(FieldType.SEVEN_D.getValue());
            }
        }
        return apiMgmtRequestChildrenModel;
    }

    private List<ApiDataFieldMetadataDTO> generateCreateFields() {
        // Returns four fresh audit fields: create_by and modified_by as VARCHAR, create_date and
        // modified_date as DATETIME. All are optional, non-key and non-array, with descriptions in
        // three languages.
        List<ApiDataFieldMetadataDTO> list = new ArrayList<>();

        ApiDataFieldMetadataDTO createBy = new ApiDataFieldMetadataDTO();
        createBy.setData_name("create_by");
        createBy.setData_type("VARCHAR");
        createBy.setRequired("false");
        createBy.setIs_datakey("false");
        createBy.setIs_businesskey(false);
        createBy.setIs_array(false);
        MultiLanguageDTO<String> createByLang = new MultiLanguageDTO<>();
        createByLang.setEn_US("create_by");
        createByLang.setZh_CN("创建者");
        createByLang.setZh_TW("創建者");
        createBy.setDescription(createByLang);
        list.add(createBy);

        ApiDataFieldMetadataDTO createDate = new ApiDataFieldMetadataDTO();
        createDate.setData_name("create_date");
        createDate.setData_type("DATETIME");
        createDate.setRequired("false");
        createDate.setIs_datakey("false");
        createDate.setIs_businesskey(false);
        createDate.setIs_array(false);
        MultiLanguageDTO<String> createDateLang = new MultiLanguageDTO<>();
        createDateLang.setEn_US("create_date");
        createDateLang.setZh_CN("创建时间");
        createDateLang.setZh_TW("創建時間");
        createDate.setDescription(createDateLang);
        list.add(createDate);

        ApiDataFieldMetadataDTO modifiedBy = new ApiDataFieldMetadataDTO();
        modifiedBy.setData_name("modified_by");
        modifiedBy.setData_type("VARCHAR");
        modifiedBy.setRequired("false");
        modifiedBy.setIs_datakey("false");
        modifiedBy.setIs_businesskey(false);
        modifiedBy.setIs_array(false);
        MultiLanguageDTO<String> modifiedByLang = new MultiLanguageDTO<>();
        modifiedByLang.setEn_US("modified_by");
        modifiedByLang.setZh_CN("修改者");
        modifiedByLang.setZh_TW("修改者");
        modifiedBy.setDescription(modifiedByLang);
        list.add(modifiedBy);

        ApiDataFieldMetadataDTO modifiedDate = new ApiDataFieldMetadataDTO();
        modifiedDate.setData_name("modified_date");
        modifiedDate.setData_type("DATETIME");
        modifiedDate.setRequired("false");
        modifiedDate.setIs_datakey("false");
        modifiedDate.setIs_businesskey(false);
        modifiedDate.setIs_array(false);
        MultiLanguageDTO<String> modifiedDateLang = new MultiLanguageDTO<>();
        modifiedDateLang.setEn_US("modified_date");
        modifiedDateLang.setZh_CN("修改时间");
        modifiedDateLang.setZh_TW("修改時間");
        modifiedDate.setDescription(modifiedDateLang);
        list.add(modifiedDate);
        return list;
    }

    private List<ApiDataFieldMetadataDTO> generateUpdateFields() {
        // Returns a new single-element list on each call, so addFields appends a fresh update_type
        // DTO to every level it extends rather than sharing one object between levels.
        List<ApiDataFieldMetadataDTO> list = new ArrayList<>();
        ApiDataFieldMetadataDTO updateType = new ApiDataFieldMetadataDTO();
        updateType.setData_name("update_type");
        updateType.setData_type("VARCHAR");
        updateType.setRequired("false");
        updateType.setIs_datakey("false");
        updateType.setIs_businesskey(false);
        updateType.setIs_array(false);
        MultiLanguageDTO<String> updateTypeLang = new MultiLanguageDTO<>();
        updateTypeLang.setEn_US("update_type");
        updateTypeLang.setZh_CN("更新策略");
        updateTypeLang.setZh_TW("更新策略");
        updateType.setDescription(updateTypeLang);
        list.add(updateType);
        return list;
    }


    /**
     * 获取response类型的(apiMgmtRequest)
     * 传入之前的actionMetaData  Response_object
     * 主要封装apiMgmtRequest的子项
     */
    private List<ApiMgmtRequestChildrenModel> getResponseChildrens(int depth, String parentUId, List<ApiDataFieldMetadataDTO> fields) {
        List<ApiMgmtRequestChildrenModel> list = new ArrayList<>();
        // Null or empty fields yield an empty list.
        if (CollectionUtils.isEmpty(fields) ) {
            return list;
        }
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
                ApiMgmtRequestChildrenModel apiMgmtRequestChildrenModel = new ApiMgmtRequestChildrenModel();
                // 是否展开
                apiMgmtRequestChildrenModel.setExpand(false);
                // Nodes are typed responseSuccess. There is no operation check here, so response
                // fields stay sortable with canSort Y, and canFilter is left unset.
                apiMgmtRequestChildrenModel.setType("responseSuccess");
                apiMgmtRequestChildrenModel.setParentId(parentUId);
                String childrenUUID = UUID.randomUUID().toString();
                apiMgmtRequestChildrenModel.setUid(childrenUUID);
                //获得对应response中的数据类型

                apiMgmtRequestChildrenModel.setDataType(apiDataFieldMetadataDTO.getData_type());
                if (StringUtils.isNotBlank(apiDataFieldMetadataDTO.getData_type())){
                    if ("number".equals(apiDataFieldMetadataDTO.getData_type())) {
                        apiMgmtRequestChildrenModel.setDataType("numeric");
                    }
                    if ("VARCHAR".equals(apiDataFieldMetadataDTO.getData_type())) {
                        apiMgmtRequestChildrenModel.setDataType("string");
                    }
                }

                // The plain description is a fixed word for description. The multilingual copy
                // uses the per-language fallback, or no in all three languages when the
                // description is missing.
                apiMgmtRequestChildrenModel.setDataDescription("描述");
                MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
                if (description != null){
                    Multilingual dataNameDescriptionMultilingual = new Multilingual();
                    dataNameDescriptionMultilingual.setEn_US("无描述");
                    dataNameDescriptionMultilingual.setZh_CN("无描述");
                    dataNameDescriptionMultilingual.setZh_TW("無描述");
                    if (null != apiDataFieldMetadataDTO.getDescription().getZh_CN() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_CN().toString())){
                        dataNameDescriptionMultilingual.setZh_CN(apiDataFieldMetadataDTO.getDescription().getZh_CN());
                    }
                    if(null != apiDataFieldMetadataDTO.getDescription().getZh_TW() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_TW().toString())){
                        dataNameDescriptionMultilingual.setZh_TW(apiDataFieldMetadataDTO.getDescription().getZh_TW());
                    }
                    if (null != apiDataFieldMetadataDTO.getDescription().getEn_US() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getEn_US().toString())){
                        dataNameDescriptionMultilingual.setEn_US(apiDataFieldMetadataDTO.getDescription().getEn_US());
                    }
                    apiMgmtRequestChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
                }else {
                    Multilingual multilingual = new Multilingual();
                    multilingual.setEn_US("no");
                    multilingual.setZh_CN("no");
                    multilingual.setZh_TW("no");
                    apiMgmtRequestChildrenModel.setDataDescriptionMultilingual(multilingual);
                }
                apiMgmtRequestChildrenModel.setCanSort("Y");

                apiMgmtRequestChildrenModel.setDataName(apiDataFieldMetadataDTO.getData_name());
                String isDatakey = apiDataFieldMetadataDTO.getIs_datakey();
                if ("true".equals(isDatakey)) {
                    apiMgmtRequestChildrenModel.setIsDatakey("Y");
                } else {
                    apiMgmtRequestChildrenModel.setIsDatakey("N");
                }
                String required = apiDataFieldMetadataDTO.getRequired();
                if ("true".equals(required)) {
                    apiMgmtRequestChildrenModel.setIsRequired("Y");
                } else {
                    apiMgmtRequestChildrenModel.setIsRequired("N");
                }
                // is_array and is_businesskey are unboxed without a null check, so response fields
                // must carry both flags.
                Boolean isArray = apiDataFieldMetadataDTO.getIs_array();
                if (isArray) {
                    apiMgmtRequestChildrenModel.setIsArray("Y");
                } else {
                    apiMgmtRequestChildrenModel.setIsArray("N");
                }
                Boolean isBusinesskey = apiDataFieldMetadataDTO.getIs_businesskey();
                if (isBusinesskey) {
                    apiMgmtRequestChildrenModel.setIsBusinessKey("Y");
                } else {
                    apiMgmtRequestChildrenModel.setIsBusinessKey("N");
                }
                apiMgmtRequestChildrenModel.setListEnum(apiDataFieldMetadataDTO.getListEnum());
                if (null != apiDataFieldMetadataDTO.getListEnumMultilingual()){
                    Multilingual multilingual = new Multilingual();
                    multilingual.setEn_US(apiDataFieldMetadataDTO.getListEnumMultilingual().getEn_US());
                    multilingual.setZh_TW(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_TW());
                    multilingual.setZh_CN(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_CN());
                    apiMgmtRequestChildrenModel.setListEnumMultilingual(multilingual);
                }
                List<ApiDataFieldMetadataDTO> childrenFieldList = apiDataFieldMetadataDTO.getField();

                // Same depth scheme as generateRequestField, but written as string literals:
                // leaves MF, DF, SDF, 4DF, 5DF, then 6DF; objects D, SD, 4D, 5D, 6D, then 7D. Keep
                // the two schemes in step when changing the levels.
                if (CollectionUtils.isEmpty(childrenFieldList)) {
                    if (depth == 1){
                        apiMgmtRequestChildrenModel.setColumnType("MF");
                    }else if (depth == 2){
                        apiMgmtRequestChildrenModel.setColumnType("DF");
                    }else if (depth == 3){
                        apiMgmtRequestChildrenModel.setColumnType("SDF");
                    }else if (depth == 4){
                        apiMgmtRequestChildrenModel.setColumnType("4DF");
                    }else if (depth == 5){
                        apiMgmtRequestChildrenModel.setColumnType("5DF");
                    }else{
                        apiMgmtRequestChildrenModel.setColumnType("6DF");
                    }
                } else {
                    if (depth == 1){
                        apiMgmtRequestChildrenModel.setColumnType("D");
                    }else if (depth == 2){
                        apiMgmtRequestChildrenModel.setColumnType("SD");
                    }else if (depth == 3){
                        apiMgmtRequestChildrenModel.setColumnType("4D");
                    }else if (depth == 4){
                        apiMgmtRequestChildrenModel.setColumnType("5D");
                    }else if (depth == 5){
                        apiMgmtRequestChildrenModel.setColumnType("6D");
                    }else{
                        apiMgmtRequestChildrenModel.setColumnType("7D");
                    }
                }

                // Children are built with depth + 1 and this node's uid as parentId, so a field
                // nested three objects deep gets depth 4.
                if (!CollectionUtils.isEmpty(childrenFieldList)) {
                    int nextDepth = depth + 1;
                    List<ApiMgmtRequestChildrenModel> childrenList = getResponseChildrens(nextDepth,childrenUUID,childrenFieldList );
                    apiMgmtRequestChildrenModel.setChildrens(childrenList);
                }

                list.add(apiMgmtRequestChildrenModel);

        }

        return list;
    }


    /**
     * 生成response中的success中
     * 生成对应的标准报文
     */
    private List<ApiMgmtRequestParentModel> getApiMgmtResponseModelList(ActionMetaData actionMetaData,  GenerateModelDrivenDealInfo dealInfo, boolean failFlag) {
        List<ApiMgmtRequestParentModel> ApiMgmtResponseList = new ArrayList<>();
        // On success, the response_object parent goes first and the base entries follow; for a
        // GETLIST on a mainTable that gives the parent, code, sql_code, description, total_results
        // and has_next. On failure, the list is just code, sql_code and description.
        if (!failFlag){
            generateResponse(actionMetaData, ApiMgmtResponseList);
        }
        ApiMgmtResponseList.addAll(getBaseResponseList(dealInfo, failFlag));
        return ApiMgmtResponseList;
    }

    /**
     * Success的生成报文模型
     */
    private void generateResponse(ActionMetaData actionMetaData, List<ApiMgmtRequestParentModel> ApiMgmtResponseList) {
        ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = actionMetaData.getResponse_object();
        // The parent gets the fixed id 10, distinct from the ids 1 to 5 used by the base entries
        // that follow it.
        int i = 10;
        ApiMgmtRequestParentModel apiMgmtResponseParentModel = new ApiMgmtRequestParentModel();
        apiMgmtResponseParentModel.setColumnType("M");
        apiMgmtResponseParentModel.setId(i);
        apiMgmtResponseParentModel.setDataName(apiDataFieldMetadataDTO.getData_name());
        MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
        if (description != null){
            // The raw MultiLanguageDTO type is why zh_CN is cast to String. The plain description
            // is zh_CN, null included, while the multilingual copy falls back per language to the
            // placeholder.
            apiMgmtResponseParentModel.setDataDescription(description.getZh_CN()==null ? null:(String) description.getZh_CN());
            Multilingual dataNameDescriptionMultilingual = new Multilingual();
            dataNameDescriptionMultilingual.setEn_US("无描述");
            dataNameDescriptionMultilingual.setZh_CN("无描述");
            dataNameDescriptionMultilingual.setZh_TW("無描述");
            if (null != apiDataFieldMetadataDTO.getDescription().getZh_CN() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_CN().toString())){
                dataNameDescriptionMultilingual.setZh_CN(apiDataFieldMetadataDTO.getDescription().getZh_CN());
            }
            if(null != apiDataFieldMetadataDTO.getDescription().getZh_TW() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_TW().toString())){
                dataNameDescriptionMultilingual.setZh_TW(apiDataFieldMetadataDTO.getDescription().getZh_TW());
            }
            if (null != apiDataFieldMetadataDTO.getDescription().getEn_US() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getEn_US().toString())){
                dataNameDescriptionMultilingual.setEn_US(apiDataFieldMetadataDTO.getDescription().getEn_US());
            }
            apiMgmtResponseParentModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        }else {
            // 无
            apiMgmtResponseParentModel.setDataDescription("无");
            // Without a description, the plain text and all three languages are set to the word
            // for none.
            Multilingual dataNameDescriptionMultilingual = new Multilingual();
            dataNameDescriptionMultilingual.setZh_TW("无");
            dataNameDescriptionMultilingual.setZh_CN("无");
            dataNameDescriptionMultilingual.setEn_US("无");
            apiMgmtResponseParentModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
        }
        // 数据字段描述(描述)
        apiMgmtResponseParentModel.setDataNameRemark(actionMetaData.getRemark_cn());
        Multilingual dataNameRemarkMultilingual = new Multilingual();
        // The test looks at the response object's own remark, but the values copied are the
        // action's remarks, with remark_cn again standing in for en_US. A null remark gives the
        // word for none in every language.
        if (apiDataFieldMetadataDTO.getRemark() == null){
            dataNameRemarkMultilingual.setZh_TW("无");
            dataNameRemarkMultilingual.setZh_CN("无");
            dataNameRemarkMultilingual.setEn_US("无");
        }else {
            dataNameRemarkMultilingual.setZh_TW(actionMetaData.getRemark_tw());
            dataNameRemarkMultilingual.setZh_CN(actionMetaData.getRemark_cn());
            dataNameRemarkMultilingual.setEn_US(actionMetaData.getRemark_cn());
        }
        apiMgmtResponseParentModel.setDataNameRemarkMultilingual(dataNameRemarkMultilingual);
        apiMgmtResponseParentModel.setDataType(apiDataFieldMetadataDTO.getData_type());
        if (StringUtils.isNotBlank(apiDataFieldMetadataDTO.getData_type())){
            if ("number".equals(apiDataFieldMetadataDTO.getData_type())) {
                apiMgmtResponseParentModel.setDataType("numeric");
            }
            if ("VARCHAR".equals(apiDataFieldMetadataDTO.getData_type())) {
                apiMgmtResponseParentModel.setDataType("string");
            }
        }
        apiMgmtResponseParentModel.setCanSort("Y");
        apiMgmtResponseParentModel.setType("responseSuccess");
        // 生成UUID
        String parentUId = UUID.randomUUID().toString();
        apiMgmtResponseParentModel.setUid(parentUId);

        String isDatakey = apiDataFieldMetadataDTO.getIs_datakey();
        if ("true".equals(isDatakey)) {
            apiMgmtResponseParentModel.setIsDatakey("Y");
        } else {
            apiMgmtResponseParentModel.setIsDatakey("N");
        }
        String required = apiDataFieldMetadataDTO.getRequired();
        if ("true".equals(required)) {
            apiMgmtResponseParentModel.setIsRequired("Y");
        } else {
            apiMgmtResponseParentModel.setIsRequired("N");
        }
        Boolean isArray = apiDataFieldMetadataDTO.getIs_array();
        // is_array and is_businesskey are unboxed directly, so the response object must carry both
        // flags.
        if (isArray) {
            apiMgmtResponseParentModel.setIsArray("Y");
        } else {
            apiMgmtResponseParentModel.setIsArray("N");
        }
        Boolean isBusinesskey = apiDataFieldMetadataDTO.getIs_businesskey();
        if (isBusinesskey) {
            apiMgmtResponseParentModel.setIsBusinessKey("Y");
        } else {
            apiMgmtResponseParentModel.setIsBusinessKey("N");
        }

        apiMgmtResponseParentModel.setParentId(0);
        // Same edit-history rule as the header, but the fallback text here is not modify yet.
        if (actionMetaData.getEditBy() != null && StringUtils.isNotEmpty(actionMetaData.getEditBy().toString())){
            apiMgmtResponseParentModel.setEditHistory(String.valueOf(actionMetaData.getEditBy()));
        }else{
            apiMgmtResponseParentModel.setEditHistory("not modify yet");
        }

        // The response object's fields become the children, from depth 1 under this parent's uid.
        // A null or empty field list leaves an empty children list.
        List<ApiDataFieldMetadataDTO> fields = apiDataFieldMetadataDTO.getField();
        List<ApiMgmtRequestChildrenModel> requestChildrenList = getResponseChildrens(1,parentUId,fields);
        apiMgmtResponseParentModel.setChildrens(requestChildrenList);
        ApiMgmtResponseList.add(apiMgmtResponseParentModel);
    }

    /**
     * 获取生成模型的规范成功和错误
     */
    private List<ApiMgmtRequestParentModel> getSuccessAndErrorInfo(ActionMetaData actionMetaData) {
        // success_info is added only when response_object exists and has fields. error_info is
        // always appended, though createErrorInfo can hand back a model with nothing set.
        List<ApiMgmtRequestParentModel> successAndErrorInfoList = new ArrayList<>();
        if (null != actionMetaData.getResponse_object() && CollectionUtils.isNotEmpty(actionMetaData.getResponse_object().getField())){
            ApiMgmtRequestParentModel successInfo = createSuccessInfo(actionMetaData);
            successAndErrorInfoList.add(successInfo);
        }
        ApiMgmtRequestParentModel errorInfo = createErrorInfo(actionMetaData);
        successAndErrorInfoList.add(errorInfo);
        return successAndErrorInfoList;
    }

    /**
     * 生成标准格式中的成功信息通过actionMetaData的response_object
     */
    private ApiMgmtRequestParentModel createSuccessInfo(ActionMetaData actionMetaData) {
        // Builds the success_info parent with fixed texts, an empty enum and data type, required
        // and array flags on, and id 100, which error_info uses too. response_object must be
        // present; getSuccessAndErrorInfo checks this before calling.
        ApiMgmtRequestParentModel apiMgmtResponseSuccess = new ApiMgmtRequestParentModel();
        apiMgmtResponseSuccess.setColumnType("M");
        apiMgmtResponseSuccess.setId(100);
        apiMgmtResponseSuccess.setDataName("success_info");
        apiMgmtResponseSuccess.setDataDescription("成功信息");
        Multilingual dataNameDescriptionMultilingual = new Multilingual();
        dataNameDescriptionMultilingual.setEn_US("success_info");
        dataNameDescriptionMultilingual.setZh_CN("成功信息");
        dataNameDescriptionMultilingual.setZh_TW("成功資訊");
        apiMgmtResponseSuccess.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);

        // 数据字段描述(描述)
        apiMgmtResponseSuccess.setDataNameRemark("成功信息");
        Multilingual dataNameRemarkMultilingual = new Multilingual();
        dataNameRemarkMultilingual.setZh_TW("成功資訊");
        dataNameRemarkMultilingual.setZh_CN("成功信息");
        dataNameRemarkMultilingual.setEn_US("success_info");
        apiMgmtResponseSuccess.setDataNameRemarkMultilingual(dataNameRemarkMultilingual);

        apiMgmtResponseSuccess.setListEnum("");
        Multilingual listEnumMultilingual = new Multilingual();
        listEnumMultilingual.setEn_US("");
        listEnumMultilingual.setZh_CN("");
        listEnumMultilingual.setZh_TW("");
        apiMgmtResponseSuccess.setListEnumMultilingual(listEnumMultilingual);

        apiMgmtResponseSuccess.setIsDatakey("N");
        apiMgmtResponseSuccess.setDataType("");
        apiMgmtResponseSuccess.setCanSort("N");
        apiMgmtResponseSuccess.setCanFilter("N");
        apiMgmtResponseSuccess.setIsRequired("Y");
        apiMgmtResponseSuccess.setIsArray("Y");
        apiMgmtResponseSuccess.setIsBusinessKey("N");
        apiMgmtResponseSuccess.setValue("");
        apiMgmtResponseSuccess.setEditHistory("1");

        String parentUId = UUID.randomUUID().toString();
        apiMgmtResponseSuccess.setUid(parentUId);

        apiMgmtResponseSuccess.setParentId(0);

        // With formApiConfig true, the full response field tree is copied through
        // getResponseChildrens. Otherwise only the first-level business keys from
        // getSuccessChildren are listed.
        List<ApiMgmtRequestChildrenModel> responseSuccessChildrenList;
        // 根据表单json 和 扩展json差异，取不同字段获取封装时的遍历对象
        if (null != actionMetaData.getFormApiConfig() && actionMetaData.getFormApiConfig()){
            List<ApiDataFieldMetadataDTO> fields = actionMetaData.getResponse_object().getField();
            responseSuccessChildrenList = getResponseChildrens(1,parentUId,fields);
        }else {
            responseSuccessChildrenList = getSuccessChildren(parentUId,actionMetaData.getResponse_object());
        }
        apiMgmtResponseSuccess.setChildrens(responseSuccessChildrenList);
        return apiMgmtResponseSuccess;
    }



    /**
     * 获取成功的一层的值，不加修饰词
     * 仅仅获取dataFields的第1层的值,但不包含主键
     */
    private List<ApiMgmtRequestChildrenModel> getSuccessChildren(String parentUId, ApiDataFieldMetadataDTO responseObject) {
        List<ApiMgmtRequestChildrenModel> successResult = new ArrayList<>();

        // The table's own key is named data_name plus _id. For response order with business keys
        // order_id and order_no and a plain field qty, only order_no is kept. Nested fields are
        // not visited, and is_businesskey must be non-null because it is unboxed.
        String businessPk = responseObject.getData_name() + "_id";
        List<ApiDataFieldMetadataDTO> field = responseObject.getField();
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : field){
            if (apiDataFieldMetadataDTO.getIs_businesskey() && !apiDataFieldMetadataDTO.getData_name().equals(businessPk)){
                // 封装返回直接返回对象
                ApiMgmtRequestChildrenModel apiMgmtResponseChildrenModel = new ApiMgmtRequestChildrenModel();
                apiMgmtResponseChildrenModel.setExpand(false);
                apiMgmtResponseChildrenModel.setType("responseSuccess");
                apiMgmtResponseChildrenModel.setParentId(parentUId);
                String childrenUUID = UUID.randomUUID().toString();
                apiMgmtResponseChildrenModel.setUid(childrenUUID);
                apiMgmtResponseChildrenModel.setDataType(apiDataFieldMetadataDTO.getData_type());
                if (StringUtils.isNotBlank(apiDataFieldMetadataDTO.getData_type())) {
                    if ("number".equals(apiDataFieldMetadataDTO.getData_type())) {
                        apiMgmtResponseChildrenModel.setDataType("numeric");
                    }
                    if ("VARCHAR".equals(apiDataFieldMetadataDTO.getData_type())) {
                        apiMgmtResponseChildrenModel.setDataType("string");
                    }
                }
                apiMgmtResponseChildrenModel.setDataDescription("描述");
                MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
                if (description != null) {
                    Multilingual dataNameDescriptionMultilingual = new Multilingual();
                    dataNameDescriptionMultilingual.setEn_US("无描述");
                    dataNameDescriptionMultilingual.setZh_CN("无描述");
                    dataNameDescriptionMultilingual.setZh_TW("無描述");
                    if (null != apiDataFieldMetadataDTO.getDescription().getZh_CN() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_CN().toString())){
                        dataNameDescriptionMultilingual.setZh_CN(apiDataFieldMetadataDTO.getDescription().getZh_CN());
                    }
                    if(null != apiDataFieldMetadataDTO.getDescription().getZh_TW() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_TW().toString())){
                        dataNameDescriptionMultilingual.setZh_TW(apiDataFieldMetadataDTO.getDescription().getZh_TW());
                    }
                    if (null != apiDataFieldMetadataDTO.getDescription().getEn_US() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getEn_US().toString())){
                        dataNameDescriptionMultilingual.setEn_US(apiDataFieldMetadataDTO.getDescription().getEn_US());
                    }
                    apiMgmtResponseChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
                } else {
                    // With no description, the multilingual texts here are empty strings, whereas
                    // the error and response builders use no.
                    Multilingual multilingual = new Multilingual();
                    multilingual.setEn_US("");
                    multilingual.setZh_CN("");
                    multilingual.setZh_TW("");
                    apiMgmtResponseChildrenModel.setDataDescriptionMultilingual(multilingual);
                }

                apiMgmtResponseChildrenModel.setListEnum(apiDataFieldMetadataDTO.getListEnum());
                if (null != apiDataFieldMetadataDTO.getListEnumMultilingual()){
                    Multilingual multilingual = new Multilingual();
                    multilingual.setEn_US(apiDataFieldMetadataDTO.getListEnumMultilingual().getEn_US());
                    multilingual.setZh_TW(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_TW());
                    multilingual.setZh_CN(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_CN());
                    apiMgmtResponseChildrenModel.setListEnumMultilingual(multilingual);
                }

                apiMgmtResponseChildrenModel.setDataName(apiDataFieldMetadataDTO.getData_name());
                apiMgmtResponseChildrenModel.setCanSort("N");
                apiMgmtResponseChildrenModel.setIsDatakey("N");
                apiMgmtResponseChildrenModel.setIsRequired("N");
                apiMgmtResponseChildrenModel.setIsArray("N");
                apiMgmtResponseChildrenModel.setIsBusinessKey("Y");
                apiMgmtResponseChildrenModel.setColumnType("MF");

                successResult.add(apiMgmtResponseChildrenModel);
            }
        }
        return successResult;
    }
    /**
     * 生成标准格式中的错误信息通过actionMetaData的response_object
     */
    private ApiMgmtRequestParentModel createErrorInfo(ActionMetaData actionMetaData) {
        // There are three outcomes. An error-info object with fields, or no error-info object at
        // all, both fill the model. An error-info object with a null or empty field list returns
        // the model with nothing set, not even a uid.
        ApiMgmtRequestParentModel apiMgmtResponseError = new ApiMgmtRequestParentModel();
        if (null != actionMetaData.getResponse_error_info_object()){
            if (CollectionUtils.isNotEmpty(actionMetaData.getResponse_error_info_object().getField())){
                createErrorInfoByType(apiMgmtResponseError, actionMetaData);
            }
        }else {
            createErrorInfoByType(apiMgmtResponseError, actionMetaData);
        }
        return apiMgmtResponseError;
    }

    private void createErrorInfoByType(ApiMgmtRequestParentModel apiMgmtResponseError, ActionMetaData actionMetaData) {
        // Fills error_info with the same fixed flags as success_info, including id 100. It then
        // lists the business keys gathered floor by floor as its flat children.
        apiMgmtResponseError.setColumnType("M");
        apiMgmtResponseError.setId(100);
        apiMgmtResponseError.setDataName("error_info");
        apiMgmtResponseError.setDataDescription("失败信息");
        Multilingual dataNameErrorDescriptionMultilingual = new Multilingual();
        dataNameErrorDescriptionMultilingual.setEn_US("error_info");
        dataNameErrorDescriptionMultilingual.setZh_CN("失败信息");
        dataNameErrorDescriptionMultilingual.setZh_TW("失败資訊");
        apiMgmtResponseError.setDataDescriptionMultilingual(dataNameErrorDescriptionMultilingual);

        // 数据字段描述(描述)
        apiMgmtResponseError.setDataNameRemark("失败信息");
        Multilingual dataNameErrorRemarkMultilingual = new Multilingual();
        dataNameErrorRemarkMultilingual.setZh_TW("失败資訊");
        dataNameErrorRemarkMultilingual.setZh_CN("失败信息");
        dataNameErrorRemarkMultilingual.setEn_US("error_info");
        apiMgmtResponseError.setDataNameRemarkMultilingual(dataNameErrorRemarkMultilingual);

        apiMgmtResponseError.setListEnum("");
        Multilingual listEnumErrorMultilingual = new Multilingual();
        listEnumErrorMultilingual.setEn_US("");
        listEnumErrorMultilingual.setZh_CN("");
        listEnumErrorMultilingual.setZh_TW("");
        apiMgmtResponseError.setListEnumMultilingual(listEnumErrorMultilingual);

        apiMgmtResponseError.setIsDatakey("N");
        apiMgmtResponseError.setDataType("");
        apiMgmtResponseError.setCanSort("N");
        apiMgmtResponseError.setCanFilter("N");
        apiMgmtResponseError.setIsRequired("Y");
        apiMgmtResponseError.setIsArray("Y");
        apiMgmtResponseError.setIsBusinessKey("N");
        apiMgmtResponseError.setValue("");
        apiMgmtResponseError.setEditHistory("1");

        String errorParentUId = UUID.randomUUID().toString();
        apiMgmtResponseError.setUid(errorParentUId);

        apiMgmtResponseError.setParentId(0);
        // 按楼层收集各表的业务主键，再生成错误信息子项
        List<TableFloatInfoVo> tableFloatInfos = new ArrayList<>();
        // A null formApiConfig counts as false. The same flag is passed to both the collection and
        // the naming step, so their rules stay matched.
        Boolean formApiConfig = null != actionMetaData.getFormApiConfig() && actionMetaData.getFormApiConfig();

        // With form config, keys are read from response_error_info_object, otherwise from
        // response_object. The chosen object must be non-null, since getTableFloatInfoVo reads its
        // name and fields right away.
        getTableFloatInfoVo(0, formApiConfig ? actionMetaData.getResponse_error_info_object():
                actionMetaData.getResponse_object(), tableFloatInfos, formApiConfig);
        List<ApiMgmtRequestChildrenModel> responseErrorChildrenList = getErrorChildren(tableFloatInfos, errorParentUId, formApiConfig);
        apiMgmtResponseError.setChildrens(responseErrorChildrenList);
    }

    private void getTableFloatInfoVo(int depth, ApiDataFieldMetadataDTO response_object, List<TableFloatInfoVo> tableFloatInfos, Boolean formApiConfig) {

        // 获取主表的主键
        String businessPk = response_object.getData_name() + "_id";
        // Creates one floor entry for this object with a single table, and recurses into
        // object-typed fields with depth + 1. It adds its own entry only after that recursion, so
        // the list ends in post-order: nested floors precede the object containing them, and the
        // root at floor 0 comes last.
        List<ApiDataFieldMetadataDTO> fields = response_object.getField();
        TableFloatInfoVo tableFloatInfoVo = new TableFloatInfoVo();
        tableFloatInfoVo.setFloor(depth);
        List<TableFloatTableVo> tables = new ArrayList<>();
        TableFloatTableVo tableFloatTableVo = new TableFloatTableVo();
        List<ApiDataFieldMetadataDTO> businessKeyData  = new ArrayList<>();
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields){
            // A field is taken as a key when is_businesskey is true or, under form config, when it
            // is not an object. is_businesskey and data_type are read without null checks, so both
            // must be set.
            if (apiDataFieldMetadataDTO.getIs_businesskey()
                    || (formApiConfig && !apiDataFieldMetadataDTO.getData_type().equals("object"))){
                // Outside form config, the table's own data_name plus _id key is skipped; under
                // form config it is kept.
                if (apiDataFieldMetadataDTO.getData_name().equals(businessPk) && !formApiConfig){
                    continue;
                }
                businessKeyData.add(apiDataFieldMetadataDTO);
                // The table name is the fullPath segment at this depth, so order.items.sku at
                // depth 1 gives items. Each selected key overwrites it, so the last key decides,
                // and a table with no selected key keeps a null name. fullPath must have at least
                // depth + 1 segments.
                String[] split = apiDataFieldMetadataDTO.getFullPath().split("\\.");
                String tableName = split[depth];
                tableFloatTableVo.setTableName(tableName);
            }
            // Object fields are recursed whether or not they were selected as keys, so nested
            // tables get floors of their own.
            if (apiDataFieldMetadataDTO.getData_type().equals("object")){
                // 递归
                getTableFloatInfoVo(depth + 1, apiDataFieldMetadataDTO, tableFloatInfos, formApiConfig);
            }
        }
        // The table and its key list are attached after the loop, so a floor entry is recorded
        // even when no key qualified, with an empty key list.
        tableFloatTableVo.setBusinessKeyData(businessKeyData);
        tables.add(tableFloatTableVo);
        tableFloatInfoVo.setTables(tables);
        tableFloatInfos.add(tableFloatInfoVo);
    }


    private List<ApiMgmtRequestChildrenModel> getErrorChildren(List<TableFloatInfoVo> tableFloatInfos, String parentUId, Boolean formApiConfig) {
        List<ApiMgmtRequestChildrenModel> errorResult = new ArrayList<>();

        // 作为异常信息中对应的描述
        ApiMgmtRequestChildrenModel errorDescription = getErrorDescription(parentUId);
        // The description leaf always comes first. The key leaves that follow are flat MF nodes
        // under error_info, in the post-order of the floor list.
        errorResult.add(errorDescription);

        for (TableFloatInfoVo tableFloatInfoVo : tableFloatInfos){
            // 楼层
            int floor = tableFloatInfoVo.getFloor();
            List<TableFloatTableVo> tables = tableFloatInfoVo.getTables();
            for (TableFloatTableVo tableFloatTableVo : tables){
                String tableName = tableFloatTableVo.getTableName();
                List<ApiDataFieldMetadataDTO> businessKeyData = tableFloatTableVo.getBusinessKeyData();
                for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : businessKeyData){
                    // Under form config, a key repeating the floor above is kept with a table-name
                    // prefix instead of being dropped. Blank or null names are skipped.
                    String errorInfoDataName = getErrorInfoDataName(floor, tableName, apiDataFieldMetadataDTO, tableFloatInfos, formApiConfig);
                    if (StringUtils.isBlank(errorInfoDataName)){
                        continue;
                    }
                    // 封装返回直接返回对象
                    ApiMgmtRequestChildrenModel apiMgmtResponseChildrenModel = new ApiMgmtRequestChildrenModel();
                    apiMgmtResponseChildrenModel.setExpand(false);
                    apiMgmtResponseChildrenModel.setType("responseSuccess");
                    apiMgmtResponseChildrenModel.setParentId(parentUId);
                    String childrenUUID = UUID.randomUUID().toString();
                    apiMgmtResponseChildrenModel.setUid(childrenUUID);
                    apiMgmtResponseChildrenModel.setDataType(apiDataFieldMetadataDTO.getData_type());
                    if (StringUtils.isNotBlank(apiDataFieldMetadataDTO.getData_type())){
                        if ("number".equals(apiDataFieldMetadataDTO.getData_type())) {
                            apiMgmtResponseChildrenModel.setDataType("numeric");
                        }
                        if ("VARCHAR".equals(apiDataFieldMetadataDTO.getData_type())) {
                            apiMgmtResponseChildrenModel.setDataType("string");
                        }
                    }

                    apiMgmtResponseChildrenModel.setDataDescription("描述");
                    MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
                    // Per-language fallback to the placeholder, or no in all three languages when
                    // the description is missing.
                    if (description != null){
                        Multilingual dataNameDescriptionMultilingual = new Multilingual();
                        dataNameDescriptionMultilingual.setEn_US("无描述");
                        dataNameDescriptionMultilingual.setZh_CN("无描述");
                        dataNameDescriptionMultilingual.setZh_TW("無描述");
                        if (null != apiDataFieldMetadataDTO.getDescription().getZh_CN() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_CN().toString())){
                            dataNameDescriptionMultilingual.setZh_CN(apiDataFieldMetadataDTO.getDescription().getZh_CN());
                        }
                        if(null != apiDataFieldMetadataDTO.getDescription().getZh_TW() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getZh_TW().toString())){
                            dataNameDescriptionMultilingual.setZh_TW(apiDataFieldMetadataDTO.getDescription().getZh_TW());
                        }
                        if (null != apiDataFieldMetadataDTO.getDescription().getEn_US() && StringUtils.isNotBlank(apiDataFieldMetadataDTO.getDescription().getEn_US().toString())){
                            dataNameDescriptionMultilingual.setEn_US(apiDataFieldMetadataDTO.getDescription().getEn_US());
                        }
                        apiMgmtResponseChildrenModel.setDataDescriptionMultilingual(dataNameDescriptionMultilingual);
                    } else {
                        Multilingual multilingual = new Multilingual();
                        multilingual.setEn_US("no");
                        multilingual.setZh_CN("no");
                        multilingual.setZh_TW("no");
                        apiMgmtResponseChildrenModel.setDataDescriptionMultilingual(multilingual);
                    }
                    apiMgmtResponseChildrenModel.setListEnum(apiDataFieldMetadataDTO.getListEnum());
                    if (null != apiDataFieldMetadataDTO.getListEnumMultilingual()){
                        Multilingual multilingual = new Multilingual();
                        multilingual.setEn_US(apiDataFieldMetadataDTO.getListEnumMultilingual().getEn_US());
                        multilingual.setZh_TW(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_TW());
                        multilingual.setZh_CN(apiDataFieldMetadataDTO.getListEnumMultilingual().getZh_CN());
                        apiMgmtResponseChildrenModel.setListEnumMultilingual(multilingual);
                    }
                    apiMgmtResponseChildrenModel.setDataName(errorInfoDataName);
                    apiMgmtResponseChildrenModel.setCanSort("N");
                    apiMgmtResponseChildrenModel.setIsDatakey("N");
                    apiMgmtResponseChildrenModel.setIsRequired("N");
                    apiMgmtResponseChildrenModel.setIsArray("N");
                    apiMgmtResponseChildrenModel.setIsBusinessKey("Y");
                    apiMgmtResponseChildrenModel.setColumnType("MF");

                    errorResult.add(apiMgmtResponseChildrenModel);
                }
            }
        }
        return errorResult;
    }

    private String getErrorInfoDataName(int currentFloor, String currentTableName, ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, List<TableFloatInfoVo> tableFloatInfos, Boolean formApiConfig) {
        // 0层直接使用原字段名
        if (currentFloor == 0){
            // Floor 0 keys keep their names unchanged, and no duplicate check is made there.
            return apiDataFieldMetadataDTO.getData_name();
        }
        // data_name与上一楼层主键相同时：表单配置加表名前缀，否则跳过
        // data_name在当前楼层重复时，加表名前缀
        List<String> upFloorBusinessKey = new ArrayList<>();
        // Names of keys on the floor directly above are gathered from every table on that floor,
        // not just the containing table.
        if (currentFloor >= 1){
            for (TableFloatInfoVo tableFloatInfoVo : tableFloatInfos){
                if (tableFloatInfoVo.getFloor() == currentFloor - 1){
                    List<TableFloatTableVo> tables = tableFloatInfoVo.getTables();
                    for (TableFloatTableVo tableFloatTableVo : tables){
                        List<ApiDataFieldMetadataDTO> businessKeyData = tableFloatTableVo.getBusinessKeyData();
                        for (ApiDataFieldMetadataDTO apiDataFieldTemp : businessKeyData){
                            upFloorBusinessKey.add(apiDataFieldTemp.getData_name());
                        }
                    }
                }
            }

            // A match returns table_name under form config and null otherwise, which callers skip.
            // For example, key order_no of table items, also a key on floor 0, becomes
            // items_order_no or is dropped.
            if (upFloorBusinessKey.contains(apiDataFieldMetadataDTO.getData_name())){
                if (formApiConfig){
                    return currentTableName + "_" +apiDataFieldMetadataDTO.getData_name();
                }
                return null;
            }
            // Otherwise the name is counted among keys on the current floor, itself included. A
            // count of 2 or more adds the table name as a prefix, so tables items and payments
            // both keyed by line_no give items_line_no and payments_line_no, while a unique name
            // stays as is.
            String currentDataName = apiDataFieldMetadataDTO.getData_name();
            int count = 0;
            for (TableFloatInfoVo tableFloatInfoVo : tableFloatInfos){
                if (tableFloatInfoVo.getFloor() == currentFloor) {
                    List<TableFloatTableVo> tables = tableFloatInfoVo.getTables();
                    for (TableFloatTableVo tableFloatTableVo : tables) {
                        List<ApiDataFieldMetadataDTO> businessKeyData = tableFloatTableVo.getBusinessKeyData();
                        for (ApiDataFieldMetadataDTO apiDataFieldTemp : businessKeyData) {
                            if (currentDataName.equals(apiDataFieldTemp.getData_name())) {
                                count++;
                            }
                        }
                    }
                }

            }
            if (count >= 2){
                return currentTableName + "_" +currentDataName;
            }
        }
        return apiDataFieldMetadataDTO.getData_name();
    }


    /**
     * 返回通用报文，返回失败、成功添加相同的公共部分
     * 异常中 code、sql_code区别
     * 新增failFlag进行区分
     * 成功的公共部分 has_next、total_results
     */
    private List<ApiMgmtRequestParentModel> getBaseResponseList(GenerateModelDrivenDealInfo dealInfo, boolean failFlag) {

        // Builds the common entries in fixed order with ids 1 to 3: code, sql_code and
        // description, all column type E and parentId 0. Fresh uids on each call mean the success
        // and failure lists never share a node.
        List<ApiMgmtRequestParentModel> apiMgmtBaseResponseList = new ArrayList<>();

        ApiMgmtRequestParentModel apiMgmtResponseParentModelDescription = new ApiMgmtRequestParentModel();
        apiMgmtResponseParentModelDescription.setColumnType("E");
        apiMgmtResponseParentModelDescription.setId(1);
        apiMgmtResponseParentModelDescription.setDataName("code");
        Multilingual multilingual = new Multilingual();
        multilingual.setZh_TW("錯誤碼");
        multilingual.setZh_CN("错误码");
        multilingual.setEn_US("error code");
        apiMgmtResponseParentModelDescription.setDataDescriptionMultilingual(multilingual);
        Multilingual multilingual21 = new Multilingual();
        multilingual21.setZh_TW("0正確,不等于0FAIL");
        multilingual21.setZh_CN("0正确,不等于0FAIL");
        multilingual21.setEn_US("0Correct,otherFAIL");
        apiMgmtResponseParentModelDescription.setDataNameRemarkMultilingual(multilingual21);
        Multilingual multilingual31 = new Multilingual();
        multilingual31.setZh_TW("");
        multilingual31.setZh_CN("");
        multilingual31.setEn_US("");
        apiMgmtResponseParentModelDescription.setListEnumMultilingual(multilingual31);
        apiMgmtResponseParentModelDescription.setDataDescription("错误码");
        apiMgmtResponseParentModelDescription.setDataNameRemark("0：正確,不等于0 FAIL（原因代码）");

        apiMgmtResponseParentModelDescription.setIsDatakey("N");
        apiMgmtResponseParentModelDescription.setDataType("string");
        apiMgmtResponseParentModelDescription.setCanSort("N");
        apiMgmtResponseParentModelDescription.setCanFilter("N");
        // code is required in both lists; sql_code, below, is optional in both.
        apiMgmtResponseParentModelDescription.setIsRequired("Y");
        apiMgmtResponseParentModelDescription.setIsArray("N");
        apiMgmtResponseParentModelDescription.setIsBusinessKey("N");
        apiMgmtResponseParentModelDescription.setType("responseSuccess");
        apiMgmtResponseParentModelDescription.setUid(UUID.randomUUID().toString());
        apiMgmtResponseParentModelDescription.setParentId(0);

        apiMgmtBaseResponseList.add(apiMgmtResponseParentModelDescription);

        ApiMgmtRequestParentModel apiMgmtResponseParentModelSQLCode = new ApiMgmtRequestParentModel();
        apiMgmtResponseParentModelSQLCode.setColumnType("E");
        apiMgmtResponseParentModelSQLCode.setId(2);
        apiMgmtResponseParentModelSQLCode.setDataName("sql_code");
        Multilingual multilingual11 = new Multilingual();
        multilingual11.setZh_TW("資料庫回傳代碼");
        multilingual11.setZh_CN("数据库回传代码");
        multilingual11.setEn_US("Database passback code");
        apiMgmtResponseParentModelSQLCode.setDataDescriptionMultilingual(multilingual11);
        Multilingual multilingual121 = new Multilingual();
        multilingual121.setZh_TW("失敗時資料庫回傳代碼");
        multilingual121.setZh_CN("失败时数据库回传代码");
        multilingual121.setEn_US("Failure to return the database code");
        apiMgmtResponseParentModelSQLCode.setDataNameRemarkMultilingual(multilingual121);
        Multilingual multilingual131 = new Multilingual();
        multilingual131.setZh_TW("");
        multilingual131.setZh_CN("");
        multilingual131.setEn_US("");
        apiMgmtResponseParentModelSQLCode.setListEnumMultilingual(multilingual131);
        apiMgmtResponseParentModelSQLCode.setDataDescription("数据库回传代码");
        apiMgmtResponseParentModelSQLCode.setDataNameRemark("失败时数据库回传代码");

        apiMgmtResponseParentModelSQLCode.setIsDatakey("N");
        apiMgmtResponseParentModelSQLCode.setDataType("string");
        apiMgmtResponseParentModelSQLCode.setCanSort("N");
        apiMgmtResponseParentModelSQLCode.setCanFilter("N");
        apiMgmtResponseParentModelSQLCode.setIsRequired("N");
        apiMgmtResponseParentModelSQLCode.setIsArray("N");
        apiMgmtResponseParentModelSQLCode.setIsBusinessKey("N");
        apiMgmtResponseParentModelSQLCode.setType("responseSuccess");
        apiMgmtResponseParentModelSQLCode.setUid(UUID.randomUUID().toString());
        apiMgmtResponseParentModelSQLCode.setParentId(0);
        apiMgmtBaseResponseList.add(apiMgmtResponseParentModelSQLCode);

        ApiMgmtRequestParentModel apiMgmtResponseParentModelCode = new ApiMgmtRequestParentModel();
        apiMgmtResponseParentModelCode.setColumnType("E");
        apiMgmtResponseParentModelCode.setId(3);
        apiMgmtResponseParentModelCode.setDataName("description");
        Multilingual multilingual111 = new Multilingual();
        multilingual111.setZh_TW("錯誤問題描述");
        multilingual111.setZh_CN("错误问题描述");
        multilingual111.setEn_US("Description of the error problem");
        apiMgmtResponseParentModelCode.setDataDescriptionMultilingual(multilingual111);
        Multilingual multilingual112 = new Multilingual();
        multilingual112.setZh_TW("失敗描述");
        multilingual112.setZh_CN("失败描述");
        multilingual112.setEn_US("Failure description");
        apiMgmtResponseParentModelCode.setDataNameRemarkMultilingual(multilingual112);
        Multilingual multilingual113 = new Multilingual();
        multilingual113.setZh_TW("");
        multilingual113.setZh_CN("");
        multilingual113.setEn_US("");
        apiMgmtResponseParentModelCode.setListEnumMultilingual(multilingual113);
        apiMgmtResponseParentModelCode.setDataDescription("错误问题描述");
        apiMgmtResponseParentModelCode.setDataNameRemark("失败描述");

        apiMgmtResponseParentModelCode.setIsDatakey("N");
        apiMgmtResponseParentModelCode.setDataType("string");
        apiMgmtResponseParentModelCode.setCanSort("N");
        apiMgmtResponseParentModelCode.setCanFilter("N");
        // 异常报文中必填
        apiMgmtResponseParentModelCode.setIsRequired("N");
        // description is optional in the success list and required in the failure list. This is
        // the one difference failFlag makes among the three common entries.
        if (failFlag) {
            apiMgmtResponseParentModelCode.setIsRequired("Y");
        }
        apiMgmtResponseParentModelCode.setIsArray("N");
        apiMgmtResponseParentModelCode.setIsBusinessKey("N");
        apiMgmtResponseParentModelCode.setType("responseSuccess");
        apiMgmtResponseParentModelCode.setUid(UUID.randomUUID().toString());
        apiMgmtResponseParentModelCode.setParentId(0);
        apiMgmtBaseResponseList.add(apiMgmtResponseParentModelCode);

        // getList主表的成功报文才添加分页字段
        if(OperationEnum.GETLIST.equals(dealInfo.getOperateType()) && "mainTable".equals(dealInfo.getTableType()) && !failFlag){
            // 新增 id:4 dataName：total_results(总数) columnType:P dataType:numeric dataDescription:总数
            ApiMgmtRequestParentModel apiMgmtResponseParentModelTotalResult = new ApiMgmtRequestParentModel();
            // Only a successful GETLIST on a mainTable adds total_results (id 4, numeric) and
            // has_next (id 5, boolean). Both are column type P and sortable, with canFilter left
            // unset.
            apiMgmtResponseParentModelTotalResult.setColumnType("P");
            apiMgmtResponseParentModelTotalResult.setId(4);
            apiMgmtResponseParentModelTotalResult.setDataName("total_results");
            Multilingual multilingualTotalResult = new Multilingual();
            multilingualTotalResult.setZh_TW("總數");
            multilingualTotalResult.setZh_CN("总数");
            multilingualTotalResult.setEn_US("total count");
            apiMgmtResponseParentModelTotalResult.setDataDescriptionMultilingual(multilingualTotalResult);
            Multilingual multilingualTotalResult2 = new Multilingual();
            multilingualTotalResult2.setZh_TW("總數");
            multilingualTotalResult2.setZh_CN("总数");
            multilingualTotalResult2.setEn_US("total count");
            apiMgmtResponseParentModelTotalResult.setDataNameRemarkMultilingual(multilingualTotalResult2);
            Multilingual multilingualTotalResult3 = new Multilingual();
            multilingualTotalResult3.setZh_TW("");
            multilingualTotalResult3.setZh_CN("");
            multilingualTotalResult3.setEn_US("");
            apiMgmtResponseParentModelTotalResult.setListEnumMultilingual(multilingualTotalResult3);
            apiMgmtResponseParentModelTotalResult.setDataDescription("总数");
            apiMgmtResponseParentModelTotalResult.setDataNameRemark("总数");

            apiMgmtResponseParentModelTotalResult.setIsDatakey("N");
            apiMgmtResponseParentModelTotalResult.setDataType("numeric");
            apiMgmtResponseParentModelTotalResult.setCanSort("Y");
            apiMgmtResponseParentModelTotalResult.setIsRequired("N");
            apiMgmtResponseParentModelTotalResult.setIsArray("N");
            apiMgmtResponseParentModelTotalResult.setIsBusinessKey("N");
            apiMgmtResponseParentModelTotalResult.setType("responseSuccess");
            apiMgmtResponseParentModelTotalResult.setUid(UUID.randomUUID().toString());
            apiMgmtResponseParentModelTotalResult.setParentId(0);
            apiMgmtBaseResponseList.add(apiMgmtResponseParentModelTotalResult);

            // 新增 id:5 dataName：has_next(是否有下一页) columnType:P dataType:boolean dataDescription:是否有下一页
            ApiMgmtRequestParentModel apiMgmtResponseParentModelHasNext = new ApiMgmtRequestParentModel();
            // has_next follows the same layout as total_results, differing in id, name, texts and
            // its boolean data type.
            apiMgmtResponseParentModelHasNext.setColumnType("P");
            apiMgmtResponseParentModelHasNext.setId(5);
            apiMgmtResponseParentModelHasNext.setDataName("has_next");
            Multilingual multilingualHasNext1 = new Multilingual();
            multilingualHasNext1.setZh_TW("是否有下一頁");
            multilingualHasNext1.setZh_CN("是否有下一页");
            multilingualHasNext1.setEn_US("Is there a next page");
            apiMgmtResponseParentModelHasNext.setDataDescriptionMultilingual(multilingualHasNext1);
            Multilingual multilingualHasNext2 = new Multilingual();
            multilingualHasNext2.setZh_TW("是否有下一頁");
            multilingualHasNext2.setZh_CN("是否有下一页");
            multilingualHasNext2.setEn_US("Is there a next page");
            apiMgmtResponseParentModelHasNext.setDataNameRemarkMultilingual(multilingualHasNext2);
            Multilingual multilingualHasNext3 = new Multilingual();
            multilingualHasNext3.setZh_TW("");
            multilingualHasNext3.setZh_CN("");
            multilingualHasNext3.setEn_US("");
            apiMgmtResponseParentModelHasNext.setListEnumMultilingual(multilingualHasNext3);
            apiMgmtResponseParentModelHasNext.setDataDescription("是否有下一页");
            apiMgmtResponseParentModelHasNext.setDataNameRemark("是否有下一页");

            apiMgmtResponseParentModelHasNext.setIsDatakey("N");
            apiMgmtResponseParentModelHasNext.setDataType("boolean");
            apiMgmtResponseParentModelHasNext.setCanSort("Y");
            apiMgmtResponseParentModelHasNext.setIsRequired("N");
            apiMgmtResponseParentModelHasNext.setIsArray("N");
            apiMgmtResponseParentModelHasNext.setIsBusinessKey("N");
            apiMgmtResponseParentModelHasNext.setType("responseSuccess");
            apiMgmtResponseParentModelHasNext.setUid(UUID.randomUUID().toString());
            apiMgmtResponseParentModelHasNext.setParentId(0);
            apiMgmtBaseResponseList.add(apiMgmtResponseParentModelHasNext);
        }
        return apiMgmtBaseResponseList;
    }
}
