package com.drarenor.athena.service.pagedesign.impl;
import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.constant.modelDriven.ApiTypeEnum;
import com.drarenor.athena.constant.modelDriven.ButtonEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.presetData.PresetDataService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Builds the submit actions (valid, invalid, send audit, cancel review, save, delete) for a
 * page design and fills in their action ids, service names and parameters.
 */
@Service
public class DapPageDesignServiceImpl implements PageDesignService {

	@Autowired
	private PresetDataService presetDataService;

	@Autowired
	@Qualifier("actionServiceImpl")
	private ActionService actionService;

	/**
	 * 生成Page DSL Action
	 */
	private void generatePageDslAction(Dsl pageDsl, String type, PageDesignModel pageDesignModel, PageDesign pageDesign,
			String dataSourceName) {
		Model model = pageDesignModel.getModel();
		List<TmAction> submitActions = new ArrayList<>();
		String mainTableId = model.getName();
		// 获取manage_status字段
		List<ModelField> fields = model.getFields();
		List<ModelField> manageField = fields.stream().filter(e -> StringUtils.equals(e.getFieldId(), "manage_status")).collect(Collectors.toList());
		// Single-document types use the BASIC-DATA_SINGLE preset and are the only ones that get a
		// save action.
		boolean isSignModelDriver = "SIGN-DOCUMENT".equals(type) || "TREEDATA-SINGLE-DOCUMENT".equals(type);
		// 获取预设配置
		Map<String, Object> titleMapPresetDataObj = presetDataService.getTitleMapPresetDataObjByKey(
				isSignModelDriver ? "BASIC-DATA_SINGLE" : "BASIC-DATA_DOUBLE_BROWSE");
		// Transaction models of the single-document types get send audit and cancel review instead
		// of valid/invalid, even when they have manage_status. Transaction models of other types
		// get neither pair.
		if(isSignModelDriver && ModelTypeEnum.TRANSACTION.getType().equals(pageDesignModel.getModelType())){
			// 审核&转posting，补充对应的ActionId和ServiceName
			TmAction sendAuditAction = supplementActionIdAndServiceNameInSendAuditAction(model, pageDesign.getServiceCode(),
					titleMapPresetDataObj.get(ButtonEnum.SEND_AUDIT.getButtonName()));
			// 反审核&转posting，补充对应的ActionId和ServiceName
			TmAction cancelReviewAction = supplementActionIdAndServiceNameInCancelReviewAction(model, pageDesign.getServiceCode(),
					titleMapPresetDataObj.get(ButtonEnum.CANCEL_AUDIT.getButtonName()));
			submitActions.add(sendAuditAction);
			submitActions.add(cancelReviewAction);
		}else if (!CollectionUtils.isEmpty(manageField) && !ModelTypeEnum.TRANSACTION.getType().equals(pageDesignModel.getModelType()) && !ModelTypeEnum.API.getType().equals(pageDesignModel.getModelType())){
			//生效/失效-交易模型和API模型不生成这两个按钮
			// 生效
			TmAction validAction = supplementActionIdAndServiceNameInValidAction(model, pageDesign.getServiceCode(),
					titleMapPresetDataObj.get(ButtonEnum.VALID.getButtonName()), OperationEnum.VALID);
			submitActions.add(validAction);
			// 失效
			TmAction invalidAction = supplementActionIdAndServiceNameInValidAction(model, pageDesign.getServiceCode(),
					titleMapPresetDataObj.get(ButtonEnum.INVALID.getButtonName()), OperationEnum.INVALID);
			submitActions.add(invalidAction);
		}

		// 删除
		TmAction deleteAction = supplementActionIdAndServiceNameInDeleteAction(pageDesignModel, pageDesign.getServiceCode(),
				titleMapPresetDataObj.get(ButtonEnum.DELETE.getButtonName()), mainTableId, model.getIndex());
		// Delete is always added. The helpers return null when the preset lacks the button, so the
		// list may hold null entries.
		submitActions.add(deleteAction);

		// 保存-仅单档类型
		if (isSignModelDriver) {
			TmAction saveAction = supplementActionIdAndServiceNameInSaveAction(pageDesignModel,pageDesign.getServiceCode(),
					titleMapPresetDataObj.get(ButtonEnum.SAVE.getButtonName()), mainTableId);
			submitActions.add(saveAction);
		}
		// Resulting order: audit pair or valid pair, then delete, then save.
		pageDsl.setSubmitActions(submitActions);

		// 生成查询数据源
		Map<String, TmQueryAction> dataSource = generateDataSources(pageDesignModel, model, type, pageDesign, mainTableId,
				model.getComment(), (Map)model.getLang().get("comment"),false, model.getIndex());
		pageDsl.setEnablePaging(true);
		pageDsl.setDataSources(dataSource);
		if(!StringUtils.isEmpty(dataSourceName)){
			// Runs on the finished action list, after the data sources are generated from the
			// original table name.
			changeDataSourceName(dataSourceName,submitActions);
		}
	}


    /**
     * 将提交Action中参数值和schema的数据源名称替换为dataSourceName
     * @param dataSourceName
     * @param submitActions
     */
    private static void changeDataSourceName(String dataSourceName, List<TmAction> submitActions) {
		if(CollectionUtils.isEmpty(submitActions)){
			return;
		}
        for (TmAction submitAction : submitActions) {
			List<ActionParameterMapping> actionParams = submitAction.getActionParams();
			if(!CollectionUtils.isEmpty(actionParams)){
				for (ActionParameterMapping actionParam : actionParams) {
					String value = actionParam.getValue();
					int i = value.indexOf(".");
					// Only the part before the first dot is swapped. With dataSourceName "ds1",
					// "item.item_no" becomes "ds1.item_no", and a value without a dot, such as
					// "item", becomes just "ds1".
					actionParam.setValue((i>-1)?(dataSourceName+value.substring(i)):dataSourceName);
				}
			}
			List<TmAction> combineActions = submitAction.getCombineActions();
			// Nested combine and attach actions are renamed the same way. A null or empty list
			// ends the recursion.
			changeDataSourceName(dataSourceName,combineActions);
			List<TmAction> attachActions = submitAction.getAttachActions();
			changeDataSourceName(dataSourceName,attachActions);
			Object submitType = submitAction.getSubmitType();
			if(submitType!=null){
				// submitType is turned into a JSONObject by a JSON round trip so its schema can be
				// rewritten, and is stored back as a JSONObject.
				JSONObject jo = JSONObject.parseObject(JSONObject.toJSONString(submitType));
				String schema = jo.getString("schema");
				int i = schema.indexOf(".");
				jo.put("schema",(i>-1)?(dataSourceName+schema.substring(i)):dataSourceName);
				submitAction.setSubmitType(jo);
			}
			String schema = submitAction.getSchema();
			if(!StringUtils.isEmpty(schema)){
				int i = schema.indexOf(".");
				submitAction.setSchema((i>-1)?(dataSourceName+schema.substring(i)):dataSourceName);
			}
		}
	}

	/**
	 * 补充反审核&转posting的ActionId和ServiceName
	 * @param model
	 * @param sendAuditSubmitAction
	 * @return
	 */
	private TmAction supplementActionIdAndServiceNameInCancelReviewAction(Model model, String serviceCode, Object sendAuditSubmitAction) {
		return getCancelReviewActionOrSendAuditAction(model,serviceCode,sendAuditSubmitAction);
	}
	/**
	 * 补充审核&转posting的ActionId和ServiceName
	 * @param model
	 * @param sendAuditSubmitAction
	 * @return
	 */
	private TmAction supplementActionIdAndServiceNameInSendAuditAction(Model model, String serviceCode, Object sendAuditSubmitAction) {
		return getCancelReviewActionOrSendAuditAction(model,serviceCode,sendAuditSubmitAction);
	}

	@NotNull
	private TmAction getCancelReviewActionOrSendAuditAction(Model model, String serviceCode, Object sendAuditSubmitAction) {
		String mainTableId = model.getName();
		// The template is serialized and every "#@tableName@" in the text is replaced by the table
		// name. replaceAll treats "$" and "\" in the table name as replacement syntax.
		String sendAuditActionStr = JSONObject.toJSONString(sendAuditSubmitAction).replaceAll("#@tableName@",mainTableId);
		TmAction tmAction = JSONObject.parseObject(sendAuditActionStr, TmAction.class);
		//action的Params里维护tableId
		List<ActionParameterMapping> actionParams = tmAction.getActionParams();
		// The first template parameter is renamed to the table. Further parameters are kept as
		// they are.
		if(!actionParams.isEmpty()){
			ActionParameterMapping actionParameterMapping = actionParams.get(0);
			actionParameterMapping.setName(mainTableId);
			actionParameterMapping.setValue(mainTableId);
		}
		String targetProd = "";
		Map<String, String> customProperties = model.getCustomProperties();
		if(MapUtils.isNotEmpty(customProperties)){
			targetProd = customProperties.get("targetProd");
		}
		// The template must carry at least one attach action. Only the first one receives the
		// generated id, service name, parameters and schema.
		TmAction attachAction = tmAction.getAttachActions().get(0);
		// Both the send audit and the cancel review build generate the attach action's ids with
		// OperationEnum.VALID and the mainTable scope. Only the preset template differs between
		// the two.
		attachAction.setActionId(actionService.generateActionIdOrServiceNameByTableId(serviceCode,mainTableId, OperationEnum.VALID, "actionId", "mainTable", targetProd));
		attachAction.setServiceName(actionService.generateActionIdOrServiceNameByTableId(serviceCode,mainTableId, OperationEnum.VALID, "serviceName", "mainTable", targetProd));
		Map<String, Object> parasMap = attachAction.getParas();
		// The parameter list stored under the placeholder key "API入参name" is moved to a key named
		// after the table.
		Object paramObject = parasMap.remove("API入参name");
		List<JSONObject> params = JSONObject.parseObject(JSONObject.toJSONString(paramObject),new TypeReference<List<JSONObject>>() {});
		parasMap.put(mainTableId,params);
		List<ActionParameterMapping> actionParamsT = new ArrayList<>();
		ActionParameterMapping actionParameterMappingT = new ActionParameterMapping();
		actionParameterMappingT.setName(mainTableId);
		actionParameterMappingT.setType("GET_ACTION_RESPONSE");
		actionParameterMappingT.setValue(mainTableId);
		actionParamsT.add(actionParameterMappingT);
		attachAction.setActionParams(actionParamsT);
		//schema的tableId
		if(attachAction.getSubmitType()!=null){
			JSONObject jsonObject = JSONObject.parseObject( JSONObject.toJSONString(attachAction.getSubmitType()));
			jsonObject.put("schema",mainTableId);
			attachAction.setSubmitType(jsonObject);
		}
		return tmAction;
	}

	/**
	 * 补充保存的ActionId和ServiceName
	 * @param pageDesignModel
	 * @param saveSubmitAction
	 * @param tableId
	 * @return
	 */
	private TmAction supplementActionIdAndServiceNameInSaveAction(PageDesignModel pageDesignModel, String serviceCode, Object saveSubmitAction,
																  String tableId) {
		if (ObjectUtils.isEmpty(saveSubmitAction)) {
			return null;
		}
		// The JSON round trip gives an editable JSONObject. The result is parsed back into a
		// TmAction at the end.
		JSONObject action = JSON.parseObject(JSON.toJSONString(saveSubmitAction));
		//为combineActions中的新增和更新Action补充ActionId、ServiceName和参数
		JSONArray combineActions = action.getJSONArray("combineActions");
		String targetProd = "";
		Map<String, String> customProperties = pageDesignModel.getCustomProperties();
		if(MapUtils.isNotEmpty(customProperties)){
			// targetProd stays empty when there are no custom properties, and becomes null when
			// the map has no "targetProd" key.
			targetProd = customProperties.get("targetProd");
		}
		if (CollUtil.isNotEmpty(combineActions)){
			JSONArray combineActionsNew = new JSONArray();
			for (Object ca : combineActions) {
				JSONObject caObj = JSON.parseObject(JSON.toJSONString(ca));
				String actionType = caObj.getString("actionType");
				// Only basic-data-save and basic-data-update entries are filled in. Other combine
				// actions are copied through unchanged.
				if("basic-data-save".equals(actionType)){
					String apiName = StringUtils.EMPTY;
					if(Objects.nonNull(pageDesignModel) && ModelTypeEnum.API.getType().equals(pageDesignModel.getModelType())) {
						//API模型：actionId取绑定的新增接口名称
						List<RelevanceApiInfo> bindApiList = new ArrayList<>();
						RelevanceApiInfo mainApiInfo = new RelevanceApiInfo();
						mainApiInfo.setApiName(pageDesignModel.getApiName());
						mainApiInfo.setApiType(pageDesignModel.getApiType());
						bindApiList.add(mainApiInfo);
						if (!CollectionUtils.isEmpty(pageDesignModel.getBindApiList())) {
							bindApiList.addAll(pageDesignModel.getBindApiList());
						}
						if (!CollectionUtils.isEmpty(bindApiList)) {
							// The main API is put ahead of the bound list, so it wins when it
							// already has the create type.
							Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> ApiTypeEnum.CREATE.getCode().equals(e.getApiType())).findFirst();
							if (first.isPresent()) {
								apiName = first.get().getApiName();
							}
						}
						List<ApiModelInfo.ModelPathInfo> modelFullPathList = pageDesignModel.getModelFullPathList();
						if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(modelFullPathList)){
							String finalMainTableId = tableId;
							Optional<String> first = modelFullPathList.stream().filter(e -> finalMainTableId.equals(e.getModelCode())).map(ApiModelInfo.ModelPathInfo::getFullPath).findFirst();
							if(first.isPresent()){
								// From here on tableId holds the full path for the rest of the
								// loop, so a later basic-data-update action in the same list also
								// uses the full path.
								tableId = first.get();
							}
						}
						caObj.put("actionId", apiName);
						// Every "esp_" in the API name is removed, e.g. "esp_item.create" gives
						// "item.create". When no bound API matches, both actionId and serviceName
						// are empty strings.
						caObj.put("serviceName", StringUtils.replace(apiName, "esp_",""));
					} else{
						caObj.put("actionId", actionService.generateActionIdOrServiceNameByTableId(serviceCode,tableId, OperationEnum.CREATE, "actionId", "all", targetProd));
						caObj.put("serviceName",actionService.generateActionIdOrServiceNameByTableId(serviceCode,tableId, OperationEnum.CREATE, "serviceName", "all", targetProd));
					}
					// The template's combine action must carry an actionParams array. One
					// GET_ACTION_RESPONSE parameter for the table is appended to it.
					JSONArray actionParams = caObj.getJSONArray("actionParams");
					Map<String, String> ap = new HashMap<>();
					ap.put("name",tableId);
					ap.put("type","GET_ACTION_RESPONSE");
					ap.put("value",tableId);
					actionParams.add(ap);
				}else if("basic-data-update".equals(actionType)){
					String apiName = StringUtils.EMPTY;
					if(Objects.nonNull(pageDesignModel) && ModelTypeEnum.API.getType().equals(pageDesignModel.getModelType())) {
						//API模型：actionId取绑定的修改接口名称
						List<RelevanceApiInfo> bindApiList = new ArrayList<>();
						RelevanceApiInfo mainApiInfo = new RelevanceApiInfo();
						mainApiInfo.setApiName(pageDesignModel.getApiName());
						mainApiInfo.setApiType(pageDesignModel.getApiType());
						bindApiList.add(mainApiInfo);
						if (!CollectionUtils.isEmpty(pageDesignModel.getBindApiList())) {
							bindApiList.addAll(pageDesignModel.getBindApiList());
						}
						if (!CollectionUtils.isEmpty(bindApiList)) {
							Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> OperationEnum.UPDATE.getCode().equals(e.getApiType())).findFirst();
							if (first.isPresent()) {
								apiName = first.get().getApiName();
							}
						}
						caObj.put("actionId", apiName);
						caObj.put("serviceName", StringUtils.replace(apiName, "esp_",""));
					}else{
						caObj.put("actionId", actionService.generateActionIdOrServiceNameByTableId(serviceCode,tableId, OperationEnum.UPDATE, "actionId", "all", targetProd));
						caObj.put("serviceName",actionService.generateActionIdOrServiceNameByTableId(serviceCode,tableId, OperationEnum.UPDATE, "serviceName", "all", targetProd));
					}
					JSONArray actionParams = caObj.getJSONArray("actionParams");
					Map<String, String> ap = new HashMap<>();
					ap.put("name",tableId);
					ap.put("type","GET_ACTION_RESPONSE");
					ap.put("value",tableId);
					actionParams.add(ap);
				}
				combineActionsNew.add(caObj);
			}
			action.put("combineActions",combineActionsNew);
		}
		return JSON.parseObject(JSON.toJSONString(action),TmAction.class);
	}

	/**
	 * 补充删除的ActionId和ServiceName
	 * @param pageDesignModel
	 * @param deleteSubmitAction
	 * @param modelId
	 * @param index
	 * @return
	 */
	private TmAction supplementActionIdAndServiceNameInDeleteAction(PageDesignModel pageDesignModel, String serviceCode, Object deleteSubmitAction,
				String modelId,List<ModelIndex> index) {
		if (ObjectUtils.isEmpty(deleteSubmitAction)) {
			return null;
		}
		String targetProd = "";
		Map<String, String> customProperties = pageDesignModel.getCustomProperties();
		if(MapUtils.isNotEmpty(customProperties)){
			targetProd = customProperties.get("targetProd");
		}
		JSONObject action = JSON.parseObject(JSON.toJSONString(deleteSubmitAction));
		String apiName = StringUtils.EMPTY;
		if(Objects.nonNull(pageDesignModel) && ModelTypeEnum.API.getType().equals(pageDesignModel.getModelType())){
			//API模型：actionId取绑定的删除接口名称
			List<RelevanceApiInfo> bindApiList = new ArrayList<>();
			RelevanceApiInfo mainApiInfo = new RelevanceApiInfo();
			mainApiInfo.setApiName(pageDesignModel.getApiName());
			mainApiInfo.setApiType(pageDesignModel.getApiType());
			bindApiList.add(mainApiInfo);
			if(!CollectionUtils.isEmpty(pageDesignModel.getBindApiList())){
				bindApiList.addAll(pageDesignModel.getBindApiList());
			}
			if(!CollectionUtils.isEmpty(bindApiList)){
				Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> OperationEnum.DELETE.getCode().equals(e.getApiType())).findFirst();
				if(first.isPresent()){
					apiName = first.get().getApiName();
				}
			}
			List<ApiModelInfo.ModelPathInfo> modelFullPathList = pageDesignModel.getModelFullPathList();
			if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(modelFullPathList)){
				String finalMainTableId = modelId;
				Optional<String> first = modelFullPathList.stream().filter(e -> finalMainTableId.equals(e.getModelCode())).map(ApiModelInfo.ModelPathInfo::getFullPath).findFirst();
				if(first.isPresent()){
					modelId = first.get();
				}
			}
			action.put("actionId", apiName);
			action.put("serviceName", StringUtils.replace(apiName, "esp_",""));
		}else {
			action.put("actionId", actionService.generateActionIdOrServiceNameByTableId(serviceCode,modelId, OperationEnum.DELETE, "actionId", "mainTable", targetProd));
			action.put("serviceName", actionService.generateActionIdOrServiceNameByTableId(serviceCode,modelId, OperationEnum.DELETE, "serviceName", "mainTable", targetProd));
		}
		// Any actionParams in the template are replaced, not extended.
		action.put("actionParams",getActionParameter(modelId, index, "deleteAction"));
		return JSON.parseObject(JSON.toJSONString(action),TmAction.class);
	}

	/**
	 * 补充主表生效和失效的ActionId和ServiceName
	 * @param model
	 * @param enableOrDisableSubmitAction
	 * @return
	 */
	private TmAction supplementActionIdAndServiceNameInValidAction(Model model, String serviceCode, Object enableOrDisableSubmitAction, OperationEnum operation) {
		if (ObjectUtils.isEmpty(enableOrDisableSubmitAction)) {
			return null;
		}
		String tableId = model.getName();
		JSONObject action = JSON.parseObject(JSON.toJSONString(enableOrDisableSubmitAction));
		String targetProd = "";
		Map<String, String> customProperties = model.getCustomProperties();
		if(MapUtils.isNotEmpty(customProperties)){
			targetProd = customProperties.get("targetProd");
		}
		action.put("actionId", actionService.generateActionIdOrServiceNameByTableId(serviceCode,tableId, operation, "actionId", "all", targetProd));
		action.put("serviceName",actionService.generateActionIdOrServiceNameByTableId(serviceCode,tableId, operation, "serviceName", "all", targetProd));

		//补充主键和manage_status参数
		JSONArray actionParams = action.getJSONArray("actionParams");
		// Parameters end up in this order: template ones, then unique key members, then
		// manage_status. Example: table "item" with unique index [tenantsid, item_no] adds
		// "item.item_no" and "item.manage_status".
		JSONArray mainTableKeyAction = getMainTableKeyAction(model);
		actionParams.addAll(mainTableKeyAction);
		Map<String, String> ap2 = new HashMap<>();
		ap2.put("name",tableId+".manage_status");
		ap2.put("type","GET_ACTION_RESPONSE");
		ap2.put("value",tableId+".manage_status");
		actionParams.add(ap2);
		return JSON.parseObject(JSON.toJSONString(action),TmAction.class);
	}

	/**
	 * Builds GET_ACTION_RESPONSE parameters named table.column for the members of the model's
	 * unique indexes. No index gives an empty array.
	 */
	private JSONArray getMainTableKeyAction(Model model) {
		JSONArray actionParams = new JSONArray();
		String mainTableId = model.getName();
		List<ModelIndex> index = model.getIndex();
		if(CollUtil.isNotEmpty(index)){
			for (ModelIndex modelIndex : index) {
				// The index type is matched case-insensitively, but "tenantsid" is skipped only in
				// exactly that spelling. Every unique index contributes, so a column in two unique
				// indexes appears twice.
				if(StringUtils.equalsIgnoreCase(modelIndex.getType(),"unique")){
					List<String> member = modelIndex.getMember();
					for (String mm : member) {
						if(!"tenantsid".equals(mm)){
							Map<String, String> ap1 = new HashMap<>();
							ap1.put("name",mainTableId+"."+mm);
							ap1.put("type","GET_ACTION_RESPONSE");
							ap1.put("value",mainTableId+"."+mm);
							actionParams.add(ap1);
						}
					}
				}
			}
		}
		return actionParams;
	}

}
