/*
 * Manages monitor rules stored in MongoDB through the multi-version repository decorator: lookup,
 * create, update, delete, and two ways of copying. Each write also publishes a component event and
 * a business-directory event, and adds wrappers to CommitLocal and RecordCommitLocal. A rule's
 * parameters live in a separate applicationParam document, found through an "extendData" entry
 * whose value is the rule code, and its open-window definitions are keyed by openWindowKey.
 * findByCode folds these into the rule's params as one "dynamicConditionJson" entry, and
 * saveMonitorParam splits that entry back out on write. Writes also keep the ApplicationRelation
 * document in step with the designer flag and prune extend fields for products no longer listed.
 */
package com.drarenor.athena.service.task.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.enums.ProductCategoryEnum;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.listener.paradigmComponent.ComponentPublisher;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.application.OpenWindowDefinition;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.monitorRule.CopyParam;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRuleProduct;
import com.drarenor.athena.mongodb.domain.task.Product;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.application.ApplicationParamService;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.application.OpenWindowDefinitionService;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.service.task.MonitorRuleService;
import com.drarenor.athena.service.task.ProductService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.TenantIdUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Most reads and writes go through mongoMultiVersionsRepositoryDecorator, and rule identity is the
 * "code" field throughout.
 */
@Service
@Slf4j
public class MonitorRuleServiceImpl implements MonitorRuleService {
	@Autowired
	@Qualifier(value = "baseServiceImpl")
	protected BaseServiceImpl baseService;

	@Autowired
	ExtendFieldService extendFieldService;

	@Autowired
	ProductService productService;

	@Autowired
	private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

	@Autowired
	ComponentPublisher componentPublisher;

	@Autowired
	TranslateService translateService;

	@Autowired
	ApplicationParamService applicationParamService;

	@Autowired
	private OpenWindowDefinitionService openWindowDefinitionService;

	@Autowired
	private ApplicationRelationService applicationRelationService;

	/**
	 * Used both as the domain tag in commit and operation records and as the "type" value of this
	 * rule's ApplicationRelation documents.
	 */
	protected final String monitorRuleDomain = "monitorRule";

	@Autowired
	private BusinessDirOtherServiceImpl businessDirOtherService;

	@Autowired
	private BusinessDirPublisher businessDirPublisher;

	@Autowired
	private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

	@Autowired
	private ApplicationMongoDao applicationMongoDao;

	/**
	 * The only actionType that keeps triggerAction. Any other non-empty type clears triggerAction,
	 * while an empty or null type, or "action", clears actionCommonId.
	 */
	private static final String MONITOR_RULE_TYPE_ACTION = "action";

	private static final String MONITOR_RULE_TYPE_PROJECT = "task";

	private static final String MONITOR_RULE_TYPE_SERVICECOMPOSER = "serviceComposer";


	/**
	 * 根据code查询规则详情
	 * @param code 规则code
	 * @return 一个monitorRule实例
	 */
	@Override
	public MonitorRule findByCode(String code) {
		// Returns null when no rule has this code. The rule's params are replaced only when a
		// matching applicationParam exists and it holds a fieldOpenWindowMap entry; otherwise the
		// rule keeps its own stored params.
		Query query = new Query(Criteria.where("code").is(code));
		MonitorRule monitorRule = mongoMultiVersionsRepositoryDecorator.findOne(query, MonitorRule.class);
		ApplicationParam applicationParam = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("value.code").is("extendData").and("value.value").is(code)),
				ApplicationParam.class, "applicationParam");
		if(applicationParam != null && monitorRule != null) {
			List<ApplicationParamConfigDto> paramValueList = applicationParam.getValue();//参数
			ApplicationParamConfigDto fieldOpenWindowMapParam = paramValueList.stream().filter(item -> "fieldOpenWindowMap".equals(item.getCode()))
					.findAny().orElse(null);

			// When this entry exists, params are set even if its value is blank. In that case the
			// list is the document's list without a dynamicConditionJson entry.
			if (fieldOpenWindowMapParam != null) {
				Object value = fieldOpenWindowMapParam.getValue();
				if (value != null && StrUtil.isNotBlank(value.toString())) {
					// Round-tripping through JSON turns the stored value, whatever its runtime
					// type, into JSONObjects that are expected to carry openWindowKey and column.
					List<JSONObject> openWindowKeys = JSON.parseArray(JSON.toJSONString(value)).toJavaList(JSONObject.class);//字典key
					ApplicationParamConfigDto applicationParamConfigDto = new ApplicationParamConfigDto();
					applicationParamConfigDto.setCode("dynamicConditionJson");
					List<List<ApplicationParamConfigDto>> openWindowParams = new ArrayList<>();
					// Example: the mappings {openWindowKey:k1, column:c1} and {openWindowKey:k2,
					// column:c2} give a dynamicConditionJson value of two lists. Each list holds
					// one definition's config entries, with its columnName entry overwritten by c1
					// or c2.
					for (JSONObject jsonObject : openWindowKeys) {
						String openWindowKey = jsonObject.getString("openWindowKey");
						String column = jsonObject.getString("column");
						try {
							// Definitions are read in the zh_CN locale and a null result is
							// skipped. Any exception is wrapped in a RuntimeException, so the
							// whole lookup fails rather than returning partial params.
							List<ApplicationParamConfigDto> list = openWindowDefinitionService.getOpenWindowDataByCode(openWindowKey, "zh_CN");
							if (list != null) {
								list.stream().filter(item -> "columnName".equals(item.getCode())).findAny().ifPresent((item) -> {
									item.setValue(column);
								});
								openWindowParams.add(ListUtil.toList(list));
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
					applicationParamConfigDto.setValue(openWindowParams);

					// The entry is appended to the loaded document's own value list, so the rule's
					// params and the in-memory ApplicationParam share it. Nothing is written back
					// here.
					paramValueList.add(applicationParamConfigDto);
				}
				monitorRule.setParams(paramValueList);
			}
		}

		return monitorRule;
	}
	

	/**
	 * 根据code删除监听规则,包括删除扩展字段、应用关联
	 *
	 * @param code 规则code
	 * @return 删除的规则数量
	 */
	@Override
	@Transactional
	@OperationRecordCommit
	public int deleteByCode(String code) {
		// The rule is fetched before removal so that its application, name and businessCode stay
		// available for the clean-up steps. The method returns the count from remove, cast to int.
		Query query = new Query(Criteria.where("code").is(code));
		MonitorRule monitorRule = mongoMultiVersionsRepositoryDecorator.findOne(query, MonitorRule.class);

		long result = mongoMultiVersionsRepositoryDecorator.remove(query, MonitorRule.class);

		if(null != monitorRule) {
			String appCode = monitorRule.getApplication();
			Application application = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(appCode)), Application.class);
			// The parameter document and its open-window definitions are removed only when the
			// rule's application exists and has appType 5.
			if(application != null && application.getAppType() == 5) {
				deleteParam(code);
			}
		}


		// Extend fields of both scenes are removed by code even when no rule was found.
		extendFieldService.deleteExtendFieldByPkAndSc(code, SceneCodeEnum.MONITORRULE.getValue());
		extendFieldService.deleteExtendFieldByPkAndSc(code, SceneCodeEnum.MONITORRULEPRODUCTCONFIG.getValue());

		if(null != monitorRule) {
			componentPublisher.componentPublish(monitorRule.getApplication(), monitorRule.getCode(), monitorRule.getName(), "MonitorRule", "delete");
			RecordCommitLocal.add(new OperationRecordWrapper(monitorRule.getApplication(), monitorRuleDomain, JSON.parseObject(JSON.toJSONString(monitorRule)), "delete"));
		}

		//删除应用关联
		Query query2 = new Query(Criteria.where("code").is(code).and("type").is(monitorRuleDomain));
		// The relation is read before it is removed so that the removed document can go into the
		// operation record.
		ApplicationRelation ar = mongoMultiVersionsRepositoryDecorator.findOne(query2, ApplicationRelation.class);
		if(ar != null) {
			mongoMultiVersionsRepositoryDecorator.remove(query2, ApplicationRelation.class);
			RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(ar)), "delete"));
		}

		// 删除业务仓库事件发布
		String businessCode = monitorRule != null ? monitorRule.getBusinessCode() : null;
		if(StringUtils.isNotBlank(businessCode)){
			BusinessDirEvent businessDirEvent = new BusinessDirEvent();
			businessDirEvent.setBusinessCode(businessCode);
			businessDirEvent.setType(BusinessDirEnum.MONITOR.getType());
			businessDirEvent.setCode(monitorRule.getCode());
			businessDirEvent.setOperationType("delete");
			businessDirPublisher.businessDirPublish(businessDirEvent);
		}

		return (int)result;
	}

	/**
	 * Deletes each open-window definition named in the fieldOpenWindowMap entry first, then the
	 * parameter document itself. Nothing happens when no document matches the code, and any
	 * failure is rethrown as a RuntimeException.
	 */
	private void deleteParam(String code) {
		ApplicationParam applicationParam = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("value.code").is("extendData").and("value.value").is(code)),
				ApplicationParam.class, "applicationParam");
		if(applicationParam != null) {
			try {
				List<ApplicationParamConfigDto> value = applicationParam.getValue();
				value.stream().filter(item -> "fieldOpenWindowMap".equals(item.getCode())).findAny().ifPresent(item -> {
					Object array = item.getValue();
					if (array != null && StrUtil.isNotBlank(array.toString())) {
						List<JSONObject> javaList = JSON.parseArray(JSON.toJSONString(array)).toJavaList(JSONObject.class);
						if(CollUtil.isNotEmpty(javaList)){
							for (JSONObject jsonObject : javaList) {
								openWindowDefinitionService.deleteOpenWindowDataByCode(jsonObject.getString("openWindowKey"));
							}
						}
					}
				});

				applicationParamService.deleteAppParam(applicationParam);

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void main(String[] args) {
		ArrayList<String> strings = new ArrayList<>();
		strings.add("a1");
		strings.add("a2");
		strings.add("a3");
		strings.add("a4");
		strings.add("b1");
		strings.add("b2");
		strings.add("b3");


		strings.stream().filter(a -> a.startsWith("a")).findAny().ifPresent((a) -> {
			System.out.println(a);
		});
	}

	/**
	 * 保存monitorRule
	 * @param monitorRule 监听规则实例
	 * @return 业务目录中的规则路径
	 */
	@Override
	@Transactional
	@GitLabCommit
	@OperationRecordCommit
	public String saveMonitorRule(MonitorRule monitorRule) {
		// Duplicate codes are rejected through findByCode, and the exception names the application
		// that already owns the code.
		String code = monitorRule.getCode();
		MonitorRule oldMonitorRule = findByCode(code);
		if (null != oldMonitorRule) {
			throw new BusinessException("The monitorRule code already exists in application : " + oldMonitorRule.getApplication());
		}
		// Example: actionType "task" clears triggerAction. A null or "" actionType, or "action",
		// clears actionCommonId instead, since StringUtils.isEmpty is true for null.
		if (!StringUtils.isEmpty(monitorRule.getActionType()) && !MONITOR_RULE_TYPE_ACTION.equals(monitorRule.getActionType())) {
			monitorRule.setTriggerAction(null);
		} else {
			monitorRule.setActionCommonId(null);
		}

		// The application is looked up before insert; a relation to it is made only when it exists
		// and isDesignerSet is true.
		Application app = applicationMongoDao.selectByCode(monitorRule.getApplication());
		// Inserted before businessDirOfOtherAndPublishEvent runs, because that method re-reads the
		// rule from storage and uses the result without a null check.
		MonitorRule mr = mongoMultiVersionsRepositoryDecorator.insert(monitorRule);

		componentPublisher.componentPublish(monitorRule.getApplication(), monitorRule.getCode(), monitorRule.getName(), "MonitorRule", "create");
		CommitLocal.add(new CommitWrapper(mr, mr.getApplication(), this.monitorRuleDomain, DBType.MONGO, ActionType.CREATE));
		RecordCommitLocal.add(new OperationRecordWrapper(mr.getApplication(), this.monitorRuleDomain, JSON.parseObject(JSON.toJSONString(mr)), "create"));

		// 业务仓库操作
		MonitorRule monitorData = businessDirOfOtherAndPublishEvent(monitorRule, "create");
		//只有设计器延伸才保存
		if(app != null && monitorRule.getIsDesignerSet()) {
			// The relation's type is monitorRuleDomain, which is the same value deleteByCode and
			// updateMonitorRule query on.
			ApplicationRelation ar1 = ApplicationRelation.builder().appCode(app.getCode()).appName(app.getName()).code(monitorRule.getCode()).name(monitorRule.getName()).type(monitorRuleDomain).build();
			ApplicationRelation ar = mongoMultiVersionsRepositoryDecorator.insert(ar1);
			CommitLocal.add(new CommitWrapper(ar, ar.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.CREATE));
			RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(ar)), "create"));
		}

		// saveMonitorParam gets an empty old list, so no earlier open-window data is deleted.
		// Unlike updateMonitorRule, this call does not depend on the application's appType.
		deleteProExtendFieldNotInSaveData(monitorRule);
		saveMonitorParam(monitorRule, new ArrayList<>());

		// The returned path is MONITOR's path followed by the business code, then "/" and the rule
		// code, all taken from the re-read rule. Example: business code B01 and code DT001 give
		// MONITOR's path plus "B01/DT001".
		return BusinessDirEnum.MONITOR.getPath() + monitorData.getBusinessCode() + "/" +monitorData.getCode();
	}

	/**
	 * Re-reads the stored rule and fills in a business code from the directory service when the
	 * given one is blank and addSourceType is auto_perspective or resource_perspective. It then
	 * saves the rule and publishes an event carrying the business code, type and operation, but
	 * not the rule code. The caller must have written the rule first.
	 */
	private MonitorRule businessDirOfOtherAndPublishEvent(MonitorRule monitorRule, String type) {
		MonitorRule monitor = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(monitorRule.getCode())), MonitorRule.class);
		String businessCode = monitorRule.getBusinessCode();
		if (StringUtils.isBlank(businessCode) && ("auto_perspective".equals(monitorRule.getAddSourceType()) || "resource_perspective".equals(monitorRule.getAddSourceType()))) {
			businessCode = businessDirOtherService.returnBusinessCode(monitorRule.getAddSourceType(), monitorRule.getApplication());
		}
		monitor.setBusinessCode(businessCode);
		mongoMultiVersionsRepositoryDecorator.save(monitor);
		BusinessDirEvent businessDirEvent = new BusinessDirEvent();
		businessDirEvent.setBusinessCode(monitor.getBusinessCode());
		businessDirEvent.setType(BusinessDirEnum.MONITOR.getType());
		businessDirEvent.setOperationType(type);
		// 发布事件
		businessDirPublisher.businessDirPublish(businessDirEvent);
		return monitor;
	}


	/**
	 * 根据code更新监听规则
	 * @param monitorRule 监听规则实例
	 */
	@Override
	public void updateMonitorRule(MonitorRule monitorRule) {
		// Only an existing rule can be updated. code, objectId, createBy and createDate are
		// carried over from the stored rule, so the save targets the existing document and keeps
		// its creation data.
		String code = monitorRule.getCode();
		MonitorRule oldMonitorRule = findByCode(code);
		if (null == oldMonitorRule) {
			throw new BusinessException("monitorRule information does not exist!");
		}

		// The stored business code always wins over the incoming one. If it is blank,
		// businessDirOfOtherAndPublishEvent may derive one from addSourceType.
		monitorRule.setBusinessCode(oldMonitorRule.getBusinessCode());
		if (!StringUtils.isEmpty(monitorRule.getActionType()) && !MONITOR_RULE_TYPE_ACTION.equals(monitorRule.getActionType())) {
			monitorRule.setTriggerAction(null);
		} else {
			monitorRule.setActionCommonId(null);
		}

		Application app = applicationMongoDao.selectByCode(monitorRule.getApplication());

		//校验租户ID格式
		Assert.isTrue(StringUtils.isNotBlank(monitorRule.getTenantId()), "租户id不能为空");
		// The stored tenant id is normalised by processDefaultTenantId before it is compared with
		// the new one by validateIndividualCaseTenantIdModification.
		String oldTenantId = TenantIdUtils.processDefaultTenantId(oldMonitorRule.getTenantId());
		TenantIdUtils.validateIndividualCaseTenantIdModification(oldTenantId,monitorRule.getTenantId());

		monitorRule.setCode(oldMonitorRule.getCode());
		monitorRule.setObjectId(oldMonitorRule.getObjectId());
		monitorRule.setCreateBy(oldMonitorRule.getCreateBy());
		monitorRule.setCreateDate(oldMonitorRule.getCreateDate());

		MonitorRule mr = mongoMultiVersionsRepositoryDecorator.save(monitorRule);

		componentPublisher.componentPublish(monitorRule.getApplication(), monitorRule.getCode(), monitorRule.getName(), "MonitorRule", "update");
		CommitLocal.add(new CommitWrapper(mr, mr.getApplication(), this.monitorRuleDomain, DBType.MONGO, ActionType.UPDATE));
		RecordCommitLocal.add(new OperationRecordWrapper(mr.getApplication(), this.monitorRuleDomain, JSON.parseObject(JSON.toJSONString(mr)), "update"));

		// 业务仓库操作
		businessDirOfOtherAndPublishEvent(monitorRule, "update");
		//只有设计器延伸才保存
		if(app != null && monitorRule.getIsDesignerSet()) {
			// A relation is kept only while the rule's application exists.
			Query query = new Query(Criteria.where("code").is(code).and("type").is(monitorRuleDomain).and("appCode").is(app.getCode()));
			// An existing relation is refreshed with the current rule name, application name and
			// tenant. If none is found, one is created under the rule's code.
			ApplicationRelation ar = mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationRelation.class);
			if (ar != null) {
				ar.setName(monitorRule.getName());
				ar.setAppName(app.getName());
				ar.setTenantId(monitorRule.getTenantId());
				mongoMultiVersionsRepositoryDecorator.save(ar);
				CommitLocal.add(new CommitWrapper(ar, ar.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.UPDATE));
				RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(ar)), "update"));
			}else{
				// A relation created here is built without the tenant id, while the refresh branch
				// sets it.
				ar = ApplicationRelation.builder().appCode(app.getCode()).appName(app.getName()).type(monitorRuleDomain).code(code).name(monitorRule.getName()).build();
				ApplicationRelation saved = mongoMultiVersionsRepositoryDecorator.insert(ar);
				CommitLocal.add(new CommitWrapper(saved, saved.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.CREATE));
				RecordCommitLocal.add(new OperationRecordWrapper(saved.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(saved)), "create"));
			}
		}else{
			//当应用关联存在时候，且非设计器延伸，则清除应用关联表区块数据

			Query query = new Query(Criteria.where("code").is(code).and("type").is(monitorRuleDomain).and("appCode").is(monitorRule.getApplication()));
			// Rules not set from the designer, or whose application is missing, must not keep an
			// application relation, so an existing one is removed.
			ApplicationRelation ar = mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationRelation.class);
			// delete removes every relation matching the query, but only the one found by findOne
			// is recorded.
			if (ar != null){
				mongoMultiVersionsRepositoryDecorator.delete(query,ApplicationRelation.class);
				CommitLocal.add(new CommitWrapper(ar, ar.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.DELETE));
				RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(ar)), "delete"));
			}

		}

		deleteProExtendFieldNotInSaveData(monitorRule);
		// oldMonitorRule came from findByCode, so its params may hold a dynamicConditionJson
		// entry. saveMonitorParam uses that entry to delete the previous open-window definitions
		// before writing the new ones.
		if(app != null && app.getAppType() == 5) {
			saveMonitorParam(monitorRule, oldMonitorRule.getParams());
		}
	}

	/**
	 * Works in two phases. First it deletes every open-window definition whose "key" entry appears
	 * in the old dynamicConditionJson. Then it saves each new dynamicConditionJson group as an
	 * OPEN_WINDOW param and stores the remaining params as one PERIOD/APPLICATION param. When the
	 * new params are empty, the rule's param document is deleted instead.
	 */
	private void saveMonitorParam(MonitorRule monitorRule, List<ApplicationParamConfigDto> oldParams) {
		if(CollUtil.isNotEmpty(oldParams)) {
			ApplicationParamConfigDto oldDynamicConditionJson = oldParams.stream().filter(item -> "dynamicConditionJson".equals(item.getCode())).findAny().orElse(null);
			if(oldDynamicConditionJson != null) {
				Object value = oldDynamicConditionJson.getValue();
				JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(value));
				// Each element of the array is one definition's config list, and its "key" entry
				// names the definition to delete.
				for (Object obj : jsonArray) {
					List<ApplicationParamConfigDto> openWindowParamValue = JSON.parseArray(JSON.toJSONString(obj)).toJavaList(ApplicationParamConfigDto.class);
					openWindowParamValue.stream().filter(item -> "key".equals(item.getCode())).findAny().ifPresent(item -> {
						Object key = item.getValue();
						openWindowDefinitionService.deleteOpenWindowDataByCode(String.valueOf(key));
					});
				}
			}
		}

		List<ApplicationParamConfigDto> params = monitorRule.getParams();//参数
		if(CollUtil.isNotEmpty(params)) {
			ApplicationParamConfigDto dynamicConditionJson = params.stream().filter(item -> "dynamicConditionJson".equals(item.getCode())).findAny().orElse(null);
			if(dynamicConditionJson != null) {
				Object value = dynamicConditionJson.getValue();
				JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(value));
				// Each group becomes its own OPEN_WINDOW ApplicationParam. A failed save aborts
				// the method with a RuntimeException before the main param is written.
				for (Object obj : jsonArray) {
					List<ApplicationParamConfigDto> openWindowParamValue = JSON.parseArray(JSON.toJSONString(obj)).toJavaList(ApplicationParamConfigDto.class);
					ApplicationParam applicationParam = new ApplicationParam();
					applicationParam.setAppCode(monitorRule.getApplication());
					applicationParam.setSceneCatg("OPEN_WINDOW");
					applicationParam.setValue(openWindowParamValue);
					try {
						openWindowDefinitionService.saveOpenWindowData(applicationParam);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			// removeIf changes the rule's own params list, so this list must be mutable. After the
			// call the caller's rule no longer holds dynamicConditionJson.
			params.removeIf(item -> "dynamicConditionJson".equals(item.getCode()));
			// With no "key" entry, the empty dto's null value makes paramCode the string "null",
			// since String.valueOf of a null Object returns "null".
			ApplicationParamConfigDto applicationParamConfigDto = params.stream().filter(item -> "key".equals(item.getCode())).findAny().orElse(new ApplicationParamConfigDto());

			ApplicationParam applicationParam = new ApplicationParam();
			applicationParam.setAppCode(monitorRule.getApplication());
			applicationParam.setParamCatg("PERIOD");
			applicationParam.setSceneCatg("APPLICATION");
			applicationParam.setParamCode(String.valueOf(applicationParamConfigDto.getValue()));
			applicationParam.setValue(params);
			try {
				// A blank result from paramCodeExistOrNot is treated as a new param and saved. Any
				// other result causes an update.
				String existCode = applicationParamService.paramCodeExistOrNot(applicationParam);
				if (StrUtil.isBlank(existCode)) {
					applicationParamService.saveAppParam(applicationParam);
				} else {
					applicationParamService.updateAppParam(applicationParam);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else{
			//删除之前保存的字典内容
			deleteParam(monitorRule.getCode());
		}
	}


	/**
	 * 获取所有的监听规则
	 */
	@Override
	public List<MonitorRule> findAllMonitorRules() {
		return mongoMultiVersionsRepositoryDecorator.findAll(MonitorRule.class);
	}


	@Override
	public List<Product> findMonitorProducts(String appCode) {
		//1.获取product集合
		List<Product> products = productService.findAllProducts();
		Application currentApplication = applicationMongoDao.selectByCode(appCode);
		// Example: an individual application whose source is S is added with code S but with its
		// own name. A non-individual application uses its own code. Both are added with the MIN
		// category.
		String productCode = currentApplication.isIndividual() ? currentApplication.getSourceApplicationCode() : currentApplication.getCode();
		products.add(new Product(productCode, currentApplication.getName(), productCode, ProductCategoryEnum.MIN.getCategory()));
		//2.获取bm集合
		List<Application> bmApplications = applicationMongoDao.selectByCategory("bm");
		// Every application of category "bm" is added as a MIN-category product, with its code
		// used as both code and product code.
		bmApplications.forEach(application -> {
			products.add(new Product(application.getCode(), application.getName(), application.getCode(), ProductCategoryEnum.MIN.getCategory()));
		});
		return products;
	}

	@Override
	@OperationRecordCommit
	public MonitorRule copyMonitorRule(CaseCopyReqDto caseCopyReqDto) {
		// 检查原始 code 的规则是否存在
		MonitorRule rule = this.findByCode(caseCopyReqDto.getDetectCode());
		// hutool Assert.notNull throws IllegalArgumentException when the original rule is missing.
		Assert.notNull(rule, caseCopyReqDto.getDetectCode() + " 未查询到对应的侦测规则");

		// 检查生成的新 code 是否已经存在
		String newCode = buildGeneratorCodeUtil.individualCase(rule.getApplication(), "DT");
		caseCopyReqDto.setNewDetectCode(newCode);
		MonitorRule existNewRule = this.findByCode(caseCopyReqDto.getNewDetectCode());
		Assert.isNull(existNewRule, caseCopyReqDto.getNewDetectCode() + " 已经存在对应的侦测规则");

		translateService.translateCopyName(caseCopyReqDto, caseCopyReqDto.getNewDetectName());

		// 复制 Code Name 多国语言
		rule.formatNew(caseCopyReqDto);
		// The rule object loaded by findByCode is inserted after formatNew, including any params
		// that findByCode attached to it.
		this.mongoMultiVersionsRepositoryDecorator.insert(rule);
		this.componentPublisher.componentPublish(rule.getApplication(), rule.getCode(), rule.getName(), "MonitorRule", "create");
		RecordCommitLocal.add(new OperationRecordWrapper(rule.getApplication(), this.monitorRuleDomain, JSON.parseObject(JSON.toJSONString(rule)), "create"));
		
		//复制扩展字段
		extendFieldService.copyExtendFields(caseCopyReqDto.getDetectCode(), SceneCodeEnum.MONITORRULE.getValue(), caseCopyReqDto.getNewDetectCode());

		//从appCode且code是原始code查询ar
		Query query = new Query(Criteria.where("code").is(caseCopyReqDto.getDetectCode()).and("type").is(monitorRuleDomain).and("appCode").is(rule.getApplication()));
		ApplicationRelation ar = mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationRelation.class);
		if (ar != null){
			ar.formatNew(caseCopyReqDto.getNewDetectCode(), caseCopyReqDto.getNewDetectName(), caseCopyReqDto.getTenantIds());
			mongoMultiVersionsRepositoryDecorator.insert(ar);
			RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(ar)), "create"));
		}
		return rule;
	}

	@Override
	@Transactional
	@GitLabCommit
	@OperationRecordCommit
	public String copy(CopyParam copyParam) {
		// 根据原始code查询到监听规则信息
		MonitorRule monitorRule = findByCode(copyParam.getOriginCode());
		if (monitorRule == null){
			throw new BusinessException("该侦测不存在!");
		}
		// Creates a standard code for the target application, writes it back into copyParam, and
		// uses it as the copy's code.
		String standardCode = buildGeneratorCodeUtil.createStandardCode(copyParam.getApplication(), "DT");
		copyParam.setNewCode(standardCode);
		monitorRule.setCode(copyParam.getNewCode());
		monitorRule.setName(copyParam.getNewName());
		monitorRule.setOriginCode(copyParam.getOriginCode());
		Map<String, MultiLanguageDTO> lang = copyParam.getLang();
		Map<String, MultiLanguageDTO> originLang = monitorRule.getLang();
		// The copy's name translations are replaced by the "newName" entry of the request's lang
		// map. Both lang maps must be non-null.
		originLang.put("name",lang.get("newName"));
		monitorRule.setLang(originLang);

		//将规则中的monitorRuleId替换为新code
		List<MonitorRuleProduct> productList = monitorRule.getProduct();
		// Example: a product rule {monitorRuleId: "DT001"} becomes {monitorRuleId: newCode}. Rules
		// with a missing or blank monitorRuleId are left as they are.
		for (MonitorRuleProduct monitorRuleProduct : productList) {
			Map<String, Object> rule = monitorRuleProduct.getRule();
			if (MapUtil.isNotEmpty(rule)) {
				Object monitorRuleId = rule.get("monitorRuleId");
				if (monitorRuleId != null && StrUtil.isNotBlank(monitorRuleId.toString())) {
					rule.put("monitorRuleId",copyParam.getNewCode());
				}
			}
		}

		//复制
		monitorRule.setObjectId(null);
		monitorRule.setParams(null);
		saveMonitorRule(monitorRule);

		// Reads the original rule's param document. The copy gets its own param document only when
		// this one exists.
		ApplicationParam applicationParam = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("value.code").is("extendData").and("value.value").is(copyParam.getOriginCode())),
				ApplicationParam.class, "applicationParam");
		//若存在参数数据
		if(applicationParam != null) {
			List<ApplicationParamConfigDto> value = applicationParam.getValue();
			// Both the extendData and key entries are pointed at the new code, so findByCode and
			// deleteParam for the copy locate this document.
			value.stream().filter(item -> "extendData".equals(item.getCode())).findAny().ifPresent(item -> {
				item.setValue(copyParam.getNewCode());
			});
			value.stream().filter(item -> "key".equals(item.getCode())).findAny().ifPresent(item -> {
				item.setValue(copyParam.getNewCode());
			});

			value.stream().filter(item -> "name".equals(item.getCode())).findAny().ifPresent(item -> {
				String newName = copyParam.getNewName();
				item.setValue(newName);
				// The name entry's lang map must be non-null. Its "value" translations become
				// zh_TW from the translate service and the raw new name for en_US and zh_CN.
				Map<String, Map<String, String>> langMap = item.getLang();
				Map<String, String> map = new HashMap<>();
				map.put("zh_TW", translateService.getTranslateLocale(newName, "zh_TW"));
				map.put("en_US", newName);
				map.put("zh_CN", newName);
				langMap.put("value", map);
				item.setLang(langMap);
			});

			// Maps each old openWindowKey to its fresh key. After the param document is saved,
			// this map drives the cloning of the open-window definitions.
			Map<String, String> openWindowKeyMap = new HashMap<>();
			//替换openWindowKey
			value.stream().filter(item -> "fieldOpenWindowMap".equals(item.getCode())).findAny().ifPresent(item -> {
				Object v1 = item.getValue();
				if (v1 != null && StrUtil.isNotBlank(v1.toString())) {
					List<JSONObject> openWindowMaps = JSON.parseArray(JSON.toJSONString(v1)).toJavaList(JSONObject.class);
					for (JSONObject openWindowMap : openWindowMaps) {
						String oldOpenWindowKey = openWindowMap.getString("openWindowKey");
						// fastSimpleUUID gives a random 32-character hex UUID without dashes, so
						// each copied definition gets a key of its own.
						String newOpenWindowKey = IdUtil.fastSimpleUUID();
						openWindowMap.put("openWindowKey", newOpenWindowKey);
						openWindowKeyMap.put(oldOpenWindowKey,newOpenWindowKey);
					}
					item.setValue(openWindowMaps);
				}

			});

			try {
				// A fresh ApplicationParam without an objectId is built so that saveAppParam
				// stores a new document instead of touching the original.
				applicationParam = new ApplicationParam();
				applicationParam.setAppCode(monitorRule.getApplication());
				applicationParam.setParamCatg("PERIOD");
				applicationParam.setSceneCatg("APPLICATION");
				applicationParam.setValue(value);
				applicationParamService.saveAppParam(applicationParam);

				Set<Map.Entry<String, String>> entries = openWindowKeyMap.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					String k = entry.getKey();
					String v = entry.getValue();
					//复制动态字典
					List<ApplicationParamConfigDto> list = openWindowDefinitionService.getOpenWindowDataByCode(k, "zh_CN");
					if (list == null) {
						continue;
					}
					list.stream().filter(item -> "key".equals(item.getCode())).findAny().ifPresent(item -> {
						item.setValue(v);
					});
					list.stream().filter(item -> "title".equals(item.getCode())).findAny().ifPresent(item -> {
						String newName = copyParam.getNewName();
						item.setValue(newName);
					});
					ApplicationParam openWindowParam = new ApplicationParam();
					openWindowParam.setAppCode(monitorRule.getApplication());
					openWindowParam.setSceneCatg("OPEN_WINDOW");
					openWindowParam.setValue(list);
					openWindowDefinitionService.saveOpenWindowData(openWindowParam);
				}

			} catch (BusinessException e) {
				log.error("复制侦测参数失败:",e);
				throw new BusinessException(e.getMessage());
			} catch (Exception e) {
				log.error("复制侦测参数失败:",e);
				throw new BusinessException("复制侦测参数失败!");
			}
		}


		// Returns the generated standard code, which is also stored in copyParam.
		return standardCode;
	}



	/**
	 * 删除不存在 保存请求参数中的侦测扩展字段
	 */
	private void deleteProExtendFieldNotInSaveData(MonitorRule monitorRule) {
		// An empty or null product list returns early, so clearing all products deletes no
		// product-config extend fields.
		List<MonitorRuleProduct> product = monitorRule.getProduct();
		if(CollectionUtils.isEmpty(product)) {
			return;
		}
		// Example: products P1 and P2 with stored product-config fields for P1 and P3 delete only
		// the P3 field, matched on the field's second key.
		List<String> proCodeList = new ArrayList<>();
		product.forEach(p -> proCodeList.add(p.getCode()));
		List<ExtendField> extendFieldData = extendFieldService.getExtendFieldData(monitorRule.getCode(),
				SceneCodeEnum.MONITORRULEPRODUCTCONFIG.getValue());
		extendFieldData.forEach(ef -> {
			String proCode = ef.getSecondKey();
			if (!proCodeList.contains(proCode)) {
				extendFieldService.deleteExtendFieldByPkAndSkAndSc(ef.getPrimaryKey(), ef.getSecondKey(), ef.getSceneCode());
			}
		});
	}


	@Override
	public void copyMonitorRule(ApplicationCopyMappingDto applicationCopyMappingDto) {
		// Clones open-window definitions first, then monitor rules together with their param
		// documents and relations, from the source application. The shared mapping gains each
		// definition's old→new key before rules and params are rewritten, so the order matters.
		// Entries already in the mapping are applied too.
		Query query = new Query(Criteria.where("application").is(applicationCopyMappingDto.getSourceAppCode()));
		List<OpenWindowDefinition> openWindowDefinitions = mongoMultiVersionsRepositoryDecorator.find(query, OpenWindowDefinition.class);
		if (CollUtil.isNotEmpty(openWindowDefinitions)) {
			openWindowDefinitions.forEach(openWindowDefinition -> {
				String key = openWindowDefinition.getKey();
				String newKey = IdUtil.fastSimpleUUID();
				openWindowDefinition.setKey(newKey);
				applicationCopyMappingDto.getMapping().put(key, newKey);

				// Identity and audit fields are cleared so that insert creates new documents
				// instead of matching the source ones.
				openWindowDefinition.setObjectId(null);
				openWindowDefinition.setCreateBy(null);
				openWindowDefinition.setCreateDate(null);
				openWindowDefinition.setEditDate(null);
				openWindowDefinition.setEditBy(null);
				String openWindowDefinitionValue = applicationCopyMappingDto.getGson().toJson(openWindowDefinition);
				for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
					// Every mapping entry is applied with String.replaceAll, so each key acts as a
					// regular expression and any matching text anywhere in the serialised JSON is
					// replaced.
					openWindowDefinitionValue = openWindowDefinitionValue.replaceAll(entry.getKey(), entry.getValue());
				}
				openWindowDefinition = applicationCopyMappingDto.getGson().fromJson(openWindowDefinitionValue, OpenWindowDefinition.class);
				mongoMultiVersionsRepositoryDecorator.insert(openWindowDefinition);

			});
		}

		List<MonitorRule> monitorRules = mongoMultiVersionsRepositoryDecorator.find(query, MonitorRule.class);

		if (CollUtil.isNotEmpty(monitorRules)) {
			monitorRules.forEach(x -> {
				// The source code is kept before the rewrite because the param and relation
				// lookups below must use the original rule's code.
				String code = x.getCode();
				x.setObjectId(null);
				x.setCreateBy(null);
				x.setCreateDate(null);
				x.setEditDate(null);
				x.setEditBy(null);
				String value = applicationCopyMappingDto.getGson().toJson(x);
				for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
					value = value.replaceAll(entry.getKey(), entry.getValue());
				}

				x = applicationCopyMappingDto.getGson().fromJson(value, MonitorRule.class);

				mongoMultiVersionsRepositoryDecorator.insert(x);

				// Param documents are found by the source rule code in their extendData entry and
				// go through the same mapping rewrite as the rule.
				List<ApplicationParam> applicationParams = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("value.code").is("extendData").and("value.value").is(code)), ApplicationParam.class);
				if (CollUtil.isNotEmpty(applicationParams)) {
					applicationParams.forEach(applicationParam -> {
						applicationParam.setObjectId(null);
						applicationParam.setCreateBy(null);
						applicationParam.setCreateDate(null);
						applicationParam.setEditDate(null);
						applicationParam.setEditBy(null);
						String applicationParamValue = applicationCopyMappingDto.getGson().toJson(applicationParam);
						for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
							applicationParamValue = applicationParamValue.replaceAll(entry.getKey(), entry.getValue());
						}
						applicationParam = applicationCopyMappingDto.getGson().fromJson(applicationParamValue, ApplicationParam.class);
						mongoMultiVersionsRepositoryDecorator.insert(applicationParam);
					});
				}
				// Relations get only source→target application-code replacement, not the whole
				// mapping, and are written through applicationRelationService.save.
				List<ApplicationRelation> applicationRelations = applicationRelationService.queryByApplicationAndCode(applicationCopyMappingDto.getSourceAppCode(), code);
				if (CollUtil.isNotEmpty(applicationRelations)) {
					applicationRelations.forEach(applicationRelation -> {
						applicationRelation.setObjectId(null);
						applicationRelation.setCreateBy(null);
						applicationRelation.setCreateDate(null);
						applicationRelation.setEditDate(null);
						applicationRelation.setEditBy(null);
						String applicationRelationValue = applicationCopyMappingDto.getGson().toJson(applicationRelation);
						applicationRelationValue = applicationRelationValue.replaceAll(applicationCopyMappingDto.getSourceAppCode(), applicationCopyMappingDto.getTargetAppCode());
						applicationRelation = applicationCopyMappingDto.getGson().fromJson(applicationRelationValue, ApplicationRelation.class);
						applicationRelationService.save(applicationRelation);
					});
				}
			});
		}


	}

}
