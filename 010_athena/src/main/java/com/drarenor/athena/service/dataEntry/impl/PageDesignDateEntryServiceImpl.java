/*
 * Builds a new data-entry page design from an add request and stores it together with its linked
 * records. The add method resolves the data model, either from an API action or from the standard
 * database, and fills in the page category, name translations, business group, page code and data
 * views. It then asks the data-source submit service for the page and detail data sources and the
 * UI elements. Button permissions come from a preset configuration: the permission builder fills a
 * button-type-to-key map, and the recursive traversal uses that map to stamp authKey on matching
 * components and register them on the permission definitions. Rules derived from model fields and
 * unique indexes are translated and batch-saved, and the page, its activity node, the application
 * relation and the model relations are persisted, with operation records queued and events
 * published.
 */
package com.drarenor.athena.service.dataEntry.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.RuleGenerator;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDslRelationDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddResponse;
import com.drarenor.athena.domain.pagedesign.ButtonPermissionDefinition;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignAddRequest;
import com.drarenor.athena.domain.pagedesign.PageDesignAddResponse;
import com.drarenor.athena.domain.pagedesign.PageDesignDataSourceVO;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.enums.PageDesignAddTypeEnum;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.listener.paradigmComponent.ComponentPublisher;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.rules.BatchRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.dataEntry.GenerateDataSourceSubmitService;
import com.drarenor.athena.service.dataEntry.PageDesignDateEntryService;
import com.drarenor.athena.service.dataEntry.PageDesignGenerateService;
import com.drarenor.athena.service.pagedesign.PageDesignSecondService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.TranslateUtil;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all injected; apart from the static MAP_PATH it keeps no
 * state between calls, so request data moves only through parameters and locals.
 */
@Service
@Log4j2
public class PageDesignDateEntryServiceImpl implements PageDesignDateEntryService {

	@Autowired
	private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

	@Autowired
	@Lazy
	private PageDesignModelDao pageDesignModelDao;

	/**
	 * Used to look up and insert the application relation and to save the finished page design.
	 */
	@Autowired
	protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

	@Autowired
	private BusinessDirOtherServiceImpl businessDirOtherService;

	@Autowired
	private PageDesignModelDslRelationDao pageDesignModelDslRelationDao;

	@Autowired
	private Neo4jActivityService neo4jActivityService;

	@Autowired
	private PageDesignGenerateService pageDesignGenerateService;

	@Autowired
	private BusinessMongoDao businessMongoDao;

	@Autowired
	private ApiService apiService;

	@Autowired
	protected MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

	@Autowired
	protected GenerateDataSourceSubmitService generateDataSourceSubmitService;

	@Autowired
	ComponentPublisher componentPublisher;

	@Autowired
	private BusinessDirPublisher businessDirPublisher;

	@Autowired
	private TranslateService translateService;

	@Autowired
	private RuleService ruleService;

	@Resource
	private DataViewMongoDao dataViewMongoDao;

	@Autowired
	private PageDesignSecondService pageDesignSecondService;

	@Autowired
	private ApplicationMongoDao applicationMongoDao;

	@Autowired
	private TranslateUtil translateUtil;

	@Autowired
	private PresetDataService presetDataService;

	@Autowired
	private TenantService tenantService;

	/**
	 * Maps a page category to the last path segment of the page design path in the add response.
	 * Single-document categories open in "design" and double-document ones in "browse". The static
	 * block fills it once, and it is only read afterwards.
	 */
	public static final Map<String, String> MAP_PATH = new HashMap<>();

	static {
		// 生成designid 后 的 字串
		MAP_PATH.put("SIGN-DOCUMENT", "design");
		MAP_PATH.put("TREEDATA-SINGLE-DOCUMENT", "design");
		MAP_PATH.put("DOUBLE-DOCUMENT-FORM", "browse");

		MAP_PATH.put("DOUBLE-DOCUMENT", "browse");
		MAP_PATH.put("DOUBLE-DOCUMENT-MULTI", "browse");

	}


	/**
	 * 新增页面设计
	 * @param pageDesignAddRequest
	 * @return
	 */
	@Override
	public PageDesignAddResponse pageDesignAdd(PageDesignAddRequest pageDesignAddRequest) {
		// Only the user's current branch is used, for the activity node further down.
		UserPO userPO = UserHelper.getCurrentUser();

		List<DataView> resourceDataViews = new ArrayList<>();
				// Stays null unless the request comes from the resource perspective, so the
				// data-view lookup below runs only for that source.
				List<String> dataViewCodesReq = null; //资源视角请求
		//资源视角
		if("resource_perspective".equals(pageDesignAddRequest.getAddSourceType())){
			//单个数据视图
			String dataViewCode = pageDesignAddRequest.getDataViewCode();
			//数据视图集合
			List<String> dataViewCodes = pageDesignAddRequest.getDataViewCodes();
			dataViewCodesReq = new ArrayList<>();
			//构造资源视角配置的数据视图集合
			if(CollectionUtils.isNotEmpty(dataViewCodes)) {
				// The listed codes go first and the single code is appended; for example codes [A,
				// B] plus single code C give [A, B, C].
				dataViewCodesReq.addAll(dataViewCodes);
			}
			if(StringUtils.isNotBlank(dataViewCode)){
				dataViewCodesReq.add(dataViewCode);
			}
		}

		// The first document returned by the query becomes the template. Its modelId and
		// productCode overwrite the request's simple model code and service code, so the model
		// lookup below uses the view's model and not the values the caller sent.
		if(CollectionUtil.isNotEmpty(dataViewCodesReq)){
			//查询mongodb
			resourceDataViews = dataViewMongoDao.find(new Query(Criteria.where("code").in(dataViewCodesReq)));
			//获取第一个数据视图作为模板
			DataView resourceDataView = resourceDataViews.get(0);
			//modelId作为数据模型编码
			pageDesignAddRequest.setSimpleModelCode(resourceDataView.getModelId());
			//productCode作为服务码
			pageDesignAddRequest.setSimpleModelServiceCode(resourceDataView.getProductCode());
		}



		//根据服务编码和模型编码查询数据模型
		//API转页面设计工作项 重新生成master模型
		PageDesignModel pageDesignModel;
		// For the api work type the model is built from the request's action id. Otherwise it is
		// looked up by simple model code and service code inside
		// SwitchDatabaseUtils.switchStandardDatabase.
		if("api".equals(pageDesignAddRequest.getWorkType())){
			pageDesignModel = apiService.createApiToPageDesignModelV2(pageDesignAddRequest.getActionId());
		}else {
			pageDesignModel = SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesignAddRequest.getSimpleModelCode(), pageDesignAddRequest.getSimpleModelServiceCode()));

		}

		String addPageDesignType = pageDesignAddRequest.getAddPageDesignType();
		// Editable-table and blank pages are forced to SIGN-DOCUMENT and tree editable tables to
		// TREEDATA-SINGLE-DOCUMENT, overriding any category in the request, so the blank-category
		// fallback below applies only to other add types.
		if (PageDesignAddTypeEnum.EDITABLE_TABLE.getType().equals(addPageDesignType) || PageDesignAddTypeEnum.BLANK.getType().equals(addPageDesignType)) {
			//可编辑表格 空白页面
			pageDesignAddRequest.setCategory("SIGN-DOCUMENT");
		}
		if (PageDesignAddTypeEnum.TREE_EDITABLE_TABLE.getType().equals(addPageDesignType)) {
			//树形可编辑表格
			pageDesignAddRequest.setCategory("TREEDATA-SINGLE-DOCUMENT");
		}

		//获取新增type
		String category = pageDesignAddRequest.getCategory();
		//没有的话,根据模型判断
		if (StringUtils.isBlank(category)) {
			// The category comes from the number of child models. No children (empty or null)
			// gives DOUBLE-DOCUMENT-FORM, one child gives DOUBLE-DOCUMENT, and two or more give
			// DOUBLE-DOCUMENT-MULTI. The result is written back to the request because later steps
			// read the category from it.
			List<Model> children = pageDesignModel.getModel().getChildren();

			if (!CollectionUtils.isEmpty(children)){
			   if (children.size() == 1){
				   category = "DOUBLE-DOCUMENT";
			   }
			   if (children.size()>1) {
				   category = "DOUBLE-DOCUMENT-MULTI";
			   }
			}else {
				category = "DOUBLE-DOCUMENT-FORM";
			}
			pageDesignAddRequest.setCategory(category);
		}

		//联动模型查询
		String navigateModelCode = pageDesignAddRequest.getNavigateModelCode();
		String navigateModelServiceCode = pageDesignAddRequest.getNavigateModelServiceCode();
		Boolean modelAutoFlag = pageDesignAddRequest.getModelAutoFlag();
		PageDesignModel navigateModel = null;
		//有联动关系  关联模型 2个都有值 新增类型为树表类型或者可编辑单据
		if(StringUtils.isNotBlank(navigateModelCode) && StringUtils.isNotBlank(navigateModelServiceCode)
				&& PageDesignAddTypeEnum.needTreeByType(addPageDesignType)){
			navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(navigateModelCode,navigateModelServiceCode);
		}



		//获取页面设计名称
		String pageDesignName = pageDesignAddRequest.getName();
		// Falls back to the model name and writes it back to the request, because the page,
		// activity, relation and event all read the name from the request.
		if (StringUtils.isBlank(pageDesignName)){
			pageDesignName = pageDesignModel.getName();
			pageDesignAddRequest.setName(pageDesignName);
		}

		// A lang map supplied in the request is kept as is; a translation of the name is fetched
		// only when that map is empty.
		if (StringUtils.isNotBlank(pageDesignName)){
			Map<String, Map<String, String>> langMap = pageDesignAddRequest.getLang();
			//翻译名称
			if (MapUtils.isEmpty(langMap)){
				pageDesignAddRequest.setLang(translateService.getTranslateLang(pageDesignName,"name"));
			}
		}

		// Collects every data view for the DSL and for data-source and element generation,
		// covering both master and detail tables.
		List<DataView> dataViews = new ArrayList<>();//所有数据视图集合 包含主从表

		//获取数据查询视图列表 判断是否从资源视角新增 如果是 资源视角下选取的数据视图集合
		if("resource_perspective".equals(pageDesignAddRequest.getAddSourceType())){
			// 如果没有提供业务分组，则添加业务
			String bizCode = pageDesignAddRequest.getBusinessCode();
			//无作用域  - 取产品 模型编码匹配的 业务分组
			if (StringUtils.isBlank(bizCode)) {
				//检查应用下业务分组中模型id和产品是否有关联
				Criteria cri = Criteria.where("application").is(pageDesignAddRequest.getApplication()).and("modelId").is(pageDesignModel.getCode()).and("serviceCode").is(pageDesignModel.getServiceCode());
				// With no business code, the method looks for a business group in the same
				// application that is bound to the model's code and service code. If none exists,
				// businessDirOtherService supplies a code for this source type and application.
				Query queryBusiness = new Query(cri);
				BusinessDirModel modelBusiness = businessMongoDao.findOne(queryBusiness);
				if (modelBusiness != null) {
					pageDesignAddRequest.setBusinessCode(modelBusiness.getBusinessCode());
				} else {
					bizCode = businessDirOtherService.returnBusinessCode(pageDesignAddRequest.getAddSourceType(), pageDesignAddRequest.getApplication());
					pageDesignAddRequest.setBusinessCode(bizCode);
				}
			}
			// The resource views are added only when a single dataViewCode was sent. A request
			// carrying only dataViewCodes adds none here, even though those views still chose the
			// model above.
			String dataViewCode = pageDesignAddRequest.getDataViewCode();
			if(StringUtils.isNotBlank(dataViewCode)){
				dataViews.addAll(resourceDataViews);
			}
		}

		// modelType stays null when there is no business code or no group matches it. businessCode
		// is read after the resolution above, so it includes an automatically chosen code.
		BusinessDirModel businessModel = null;
		String modelType = null;
		String businessCode = pageDesignAddRequest.getBusinessCode();
		if (StringUtils.isNotBlank(pageDesignAddRequest.getBusinessCode())) {
			businessModel = businessMongoDao.findByCode(pageDesignAddRequest.getBusinessCode());
			if (businessModel != null) {
				modelType = businessModel.getModelType();
			}
		}

		String pageDesignCode;
		//过滤之前已存在的设计器编码
		String retainPageCode = pageDesignAddRequest.getRetainPageCode();
		// A retained page code is reused as is; otherwise a new standard code with prefix "DE" is
		// generated for the application.
		if (org.apache.commons.lang3.StringUtils.isNotBlank(retainPageCode)){
			pageDesignCode = retainPageCode;
		} else {
			//生成页面ID
			pageDesignCode = buildGeneratorCodeUtil.createStandardCode(pageDesignAddRequest.getApplication(), "DE");
		}
		//从资源视角发起的 需要匹配到业务视图
		if (!"resource_perspective".equals(pageDesignAddRequest.getAddSourceType()) && PageDesignAddTypeEnum.needDataViewByType(addPageDesignType)){
			//生成简单页面 匹配业务视图
			List<DataView> dataViewQuerys = pageDesignGenerateService.getDataViewQuerys(pageDesignAddRequest);
			// Outside the resource perspective, matched business views are added only when
			// needDataViewByType accepts the add type. From the resource perspective, the branch
			// below adds them only when automatic model binding is on.
			if (CollectionUtils.isNotEmpty(dataViewQuerys)){
				dataViews.addAll(dataViewQuerys);
			}
		}else if("resource_perspective".equals(pageDesignAddRequest.getAddSourceType())){
			// Automatically matched views are appended after the resource views, so the two sets
			// can overlap in the list.
			if (modelAutoFlag){
				//自动绑模
				List<DataView> dataViewQuerys = pageDesignGenerateService.getDataViewQuerys(pageDesignAddRequest);
				if (CollectionUtils.isNotEmpty(dataViewQuerys)){
					dataViews.addAll(dataViewQuerys);
				}
			}
		}

		/**
		 * 设计器结构构建
		 */
		PageDesign pageDesign = new PageDesign();
		// Every value copied here is read from the request after the normalisation above, which
		// set category, name, business code and model codes.
		pageDesign.setCode(pageDesignCode);
		//页面设计名称
		pageDesign.setName(pageDesignAddRequest.getName());

		pageDesign.setSourceType(pageDesignAddRequest.getSourceType());
		//页面分类
		pageDesign.setType(pageDesignAddRequest.getCategory());
		pageDesign.setApplication(pageDesignAddRequest.getApplication());
		pageDesign.setDependOnGroundEnd(pageDesignAddRequest.getDependOnGroundEnd());
		pageDesign.setAuthorityPrefix(pageDesignAddRequest.getAuthorityPrefix());

		pageDesign.setServiceCode(pageDesignAddRequest.getSimpleModelServiceCode());//产品服务
		// The tenant is fixed to "SYSTEM", matching the activity node created below.
		pageDesign.setTenantId("SYSTEM");

		//上游传进来的type
		pageDesign.setAddPageDesignType(pageDesignAddRequest.getAddPageDesignType());

		// The same multi-language map is reused for the business directory event at the end.
		Map<String, MultiLanguageDTO> multiLang = translateUtil.getMultiLang(pageDesignAddRequest.getLang(), "name", "name", pageDesignAddRequest.getName());

		pageDesign.setLang(multiLang);
		//是否自动绑定字段
		pageDesign.setAutoGenerateFlag(modelAutoFlag);
		//主数据服务编码
		pageDesign.setSimpleModelServiceCode(pageDesignAddRequest.getSimpleModelServiceCode());
		//主数据编码
		pageDesign.setSimpleModelCode(pageDesignAddRequest.getSimpleModelCode());
		//是否启用联动
		pageDesign.setSupportNavigateFlag(pageDesignAddRequest.getSupportNavigateFlag());
		//关联编码
		pageDesign.setNavigateModelServiceCode(pageDesignAddRequest.getNavigateModelServiceCode());
		pageDesign.setNavigateModelCode(pageDesignAddRequest.getNavigateModelCode());
		pageDesign.setCategory(pageDesignAddRequest.getCategory());

		pageDesign.setBusinessCode(pageDesignAddRequest.getBusinessCode());
		pageDesign.setActionId(pageDesignAddRequest.getActionId());
		pageDesign.setWorkType(pageDesignAddRequest.getWorkType());
		pageDesign.setMasterFromDataSourceName(true);//设置本地数据源名称，链接api用的参数
		// The model type comes from the business group, and the api work type overrides it with
		// "api".
		pageDesign.setModelType(modelType);
		if("api".equals(pageDesignAddRequest.getWorkType())){
			pageDesign.setModelType(pageDesignAddRequest.getWorkType());
		}

		//按钮权限设置
		Map<String,String> componentPermissionMapping = new HashMap<>();
		// The permission map is filled only when an authority prefix is given. Otherwise it stays
		// empty, the traversal below finds no match, and it never reads the unset permission list.
		if(StrUtil.isNotEmpty(pageDesignAddRequest.getAuthorityPrefix())){
			pageDesign.setIamCondition(getDataEntryStandardsPermissions(pageDesignName,pageDesignCode,componentPermissionMapping));
		}
		//主数据的api
		Map<String, String> apiMap = this.getApiMap(pageDesignModel);

		//生成页面结构
		//0.判断是否启用manage_status
		boolean manageStatusFlag = false;
		// Only top-level model fields are checked for a manage_status field; child model fields do
		// not enable state management.
		List<ModelField> fields = pageDesignModel.getModel().getFields();
		List<ModelField> manageFields = fields.stream().filter(field -> StringUtils.equals(field.getFieldId(), "manage_status")).collect(Collectors.toList());
		if(CollectionUtils.isNotEmpty(manageFields)){
			manageStatusFlag = true;
		}

		// 事务类型模型不生成状态管理扩展字段
		boolean transactionFlag = false;
		// Transaction-type models skip the state-management extended fields further down.
		if(StringUtils.isNotBlank(modelType) && ModelTypeEnum.TRANSACTION.getType().equals(modelType)){
			transactionFlag = true;
		}

		/**
		 * dsl 构造
		 */
		Dsl pageDsl = new Dsl();
		// The page DSL carries the same view list that data-source and element generation receive.
		pageDsl.setDataViewQuerys(dataViews);

		//生成页面级数据源
		PageDesignDataSourceVO pageDesignDataSourceVO = generateDataSourceSubmitService.generateDataSource(pageDesignAddRequest, pageDesignModel, dataViews, pageDesignCode, apiMap);

		//页面级数据源
		pageDsl.setDataSourceNames(pageDesignDataSourceVO.getPageDataSourceNames());
		pageDsl.setDataSources(pageDesignDataSourceVO.getPageDataSources());

		// One generateDataSource call produces both sets of data sources: page-level ones go to
		// the page DSL and detail ones to the detail DSL.
		pageDesign.setPageDsl(pageDsl);

		Dsl detailDsl = new Dsl();
		detailDsl.setDataSourceNames(pageDesignDataSourceVO.getDetailDataSourceNames());
		detailDsl.setDataSources(pageDesignDataSourceVO.getDetailDataSources());
		pageDesign.setDetailDsl(detailDsl);

		List<String> detailDataSourceNames = pageDesignDataSourceVO.getDetailDataSourceNames();
		// Rules are built only when at least one detail data source exists. The first detail
		// source name becomes the root path for master fields, and child models extend it.
		if (CollectionUtils.isNotEmpty(detailDataSourceNames) && detailDataSourceNames.size() > 0) {
			//构建前端规则
			List<Rule> rules = getRules(pageDesignModel, detailDataSourceNames.get(0),
					pageDesignAddRequest.getApplication(), pageDesignCode, category);

			// An empty rule list is not saved; otherwise all rules go to the rule service in a
			// single batch.
			if(CollectionUtils.isNotEmpty(rules)){
				//将规则赋值给对象
				BatchRule batchRule = new BatchRule();
				batchRule.setRules(rules);
				ruleService.batchSaveRule(batchRule);
			}
		}
		//页面UI结构 页面页面级数据源、，页面、表格 等等
		List<PageUIElement> pageUIElements = generateDataSourceSubmitService.generateElements(
				pageDesignDataSourceVO, pageDesignAddRequest, pageDesignModel,
				dataViews, pageDesignCode, apiMap, navigateModel, manageStatusFlag,businessCode);


		//UI层数据重新组装 处理按钮权限

		List<PageUIElement> pageUIElementList = new ArrayList<>();
		// Each element is converted to a JSONObject so the traversal can edit nested nodes of any
		// shape, then parsed back to PageUIElement. The traversal also appends component data to
		// the page's permission list, so the permissions must already be built before this loop.
		for (PageUIElement pageUIElement:pageUIElements){
			JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(pageUIElement));

			String pageCode = jsonObject.getString("pageCode");
			traverseAndModify4ButtonAuth(jsonObject,componentPermissionMapping,pageDesign.getIamCondition(),pageCode);
			PageUIElement pageUIElementEntry = JSONObject.parseObject(JSONObject.toJSONString(jsonObject),PageUIElement.class);
			pageUIElementList.add(pageUIElementEntry);
		}

		// The rebuilt elements replace the generated ones, so the stored page carries the stamped
		// ids and authKeys.
		pageDesign.setPageUIElement(pageUIElementList);

		/**
		 * 页面级扩展字段
		 * 设计器扩展字段，主要用于行为扩展
		 *
		 */
		if(!transactionFlag){
			//是否启用状态管理
			StateManagement stateManagement = generateDataSourceSubmitService.generateExtendedFields(manageStatusFlag);
			// The flag found on the model's fields decides whether the generated extended fields
			// turn state management on.
			pageDesign.setExtendedFields(stateManagement);
		}

		//获取当前应用码
		Application application = applicationMongoDao.getApplication(pageDesignAddRequest.getApplication());
		// A missing application throws BusinessException before any model relation, activity,
		// application relation or page design is stored.
		if(null == application){
			throw new BusinessException("The selected application does not exist");
		}

		// 绑定数据模型与页面设计器之间的关联关系，API类型的页面设计没有数据模型，不绑定
		// 启用联动时同时绑定联动模型
		if(!"api".equals(pageDesignAddRequest.getWorkType())){
			// The simple model is always bound. The navigation model is added when navigation is
			// enabled and its code is non-empty.
			List<String> modelList = new ArrayList<>();
			modelList.add(pageDesignAddRequest.getSimpleModelCode());
			if(pageDesignAddRequest.getSupportNavigateFlag() && !StringUtils.isEmpty(pageDesignAddRequest.getNavigateModelCode())){
				modelList.add(pageDesignAddRequest.getNavigateModelCode());
			}
			pageDesignModelDslRelationDao.saveRelations(modelList,pageDesignCode,
					pageDesignAddRequest.getSimpleModelServiceCode(),
					pageDesignAddRequest.getApplication());
		}


		//保存到neo4j
		Neo4jActivity activity = new Neo4jActivity();
		// Properties with matching names are copied from the request first; tenant, code,
		// namespace, branch, labels and extend fields are then overwritten.
		BeanUtils.copyProperties(pageDesignAddRequest, activity);
		activity.setTenantId("SYSTEM");

		activity.setCode(pageDesignCode);
		activity.setNameSpace(pageDesignAddRequest.getApplication());
		activity.setBranch(userPO.getCurrentBranch());
		activity.setLabels(ListUtil.toList("Activity"));
		JSONObject extendFieldsNeo4j = new JSONObject();
		extendFieldsNeo4j.put("isFormio",false);
		activity.setExtendFields(extendFieldsNeo4j);
		// After the upsert, a JSON snapshot of the activity is queued in RecordCommitLocal as a
		// create record.
		neo4jActivityService.upsert(activity);
		RecordCommitLocal.add(new OperationRecordWrapper(activity.getNameSpace(), "neo4jActivity",
				JSON.parseObject((JSON.toJSONString(activity))), "create"));

		// The relation is looked up by type "activity" and the page code and is inserted only when
		// absent, so reusing a retained page code does not add a second relation.
		ApplicationRelation applicationRelation = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("type").is("activity").and("code").is(pageDesignCode)), ApplicationRelation.class);
		if (null == applicationRelation) {
			applicationRelation = new ApplicationRelation();

			applicationRelation.setAppCode(application.getCode());
			applicationRelation.setAppName(application.getName());
			applicationRelation.setType("activity");
			applicationRelation.setCode(pageDesignCode);
			applicationRelation.setName(pageDesignAddRequest.getName());
			applicationRelation = mongoUserRepositoryDecorator.insert(applicationRelation);
			log.info("application save result:{}", applicationRelation);
			RecordCommitLocal.add(new OperationRecordWrapper(applicationRelation.getAppCode(), "applicationRelation",
					JSON.parseObject((JSON.toJSONString(applicationRelation))), "create"));
		}

		//发送消息
		componentPublisher.componentPublish(activity.getNameSpace(), activity.getCode(),
				activity.getName(), "BaseDataEntry", "create");

		// The response always carries the page code; the path part is added only when a business
		// code exists.
		PageDesignAddResponse pageDesignAddResponse = new PageDesignAddResponse();
		//页面设计器根码
		pageDesignAddResponse.setCode(pageDesignCode);

		// Publishes a create event for the business directory and builds the path as the
		// page-design path prefix + business code + "/" + page code + "/" + MAP_PATH segment. For
		// example, category DOUBLE-DOCUMENT gives ".../<business>/<code>/browse".
		if(StringUtils.isNotBlank(businessCode)){
			BusinessDirEvent businessDirEvent = new BusinessDirEvent();
			businessDirEvent.setBusinessCode(businessCode);
			businessDirEvent.setType(BusinessDirEnum.PAGE_DESIGN.getType());
			businessDirEvent.setOperationType("create");
			businessDirEvent.setCode(pageDesignCode);
			businessDirEvent.setName(pageDesignAddRequest.getName());
			businessDirEvent.setCategory(pageDesignAddRequest.getCategory());
			businessDirEvent.setLang(multiLang);
			businessDirEvent.setWorkType(pageDesignAddRequest.getWorkType());
			businessDirPublisher.businessDirPublish(businessDirEvent);

			BusinessAddResponse businessAddResponse = new BusinessAddResponse();
			businessAddResponse.setPageDesignPath(BusinessDirEnum.PAGE_DESIGN.getPath() + businessCode + "/" + pageDesignCode + "/" + MAP_PATH.get(pageDesignAddRequest.getCategory()));
			pageDesignAddResponse.setBusinessAddResponse(businessAddResponse);
		}

		// The index direction depends on the add type. dealIndexPageUIElement returns the page, so
		// the result is reassigned before saving.
		pageDesign.setIndexDirection(PageDesignAddTypeEnum.getDirectionByType(pageDesignAddRequest.getAddPageDesignType()));
		//初始化表头
		pageDesign = pageDesignSecondService.dealIndexPageUIElement(pageDesign, application, true);

		// New pages start at version "1"; the create date is set only when it is still empty.
		pageDesign.setPageDesignVersion("1");
		if (null == pageDesign.getCreateDate()) pageDesign.setCreateDate(new Date());

		// The page design is saved last, after relations, activity and events, and its snapshot is
		// queued as a create record.
		mongoUserRepositoryDecorator.save(pageDesign);
		RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign",
				JSON.parseObject((JSON.toJSONString(pageDesign))), "create"));
		return pageDesignAddResponse;
	}



	/**
	 * 数据录入组件标准权限配置
	 * @param pageDesignName
	 * @param pageDesignCode
	 * @param standardsPermissionsMap
	 * @return
	 */
	private List<ButtonPermissionDefinition> getDataEntryStandardsPermissions(String pageDesignName,String pageDesignCode,Map<String,String> standardsPermissionsMap) {
		// Reads the preset "DataEntryStandardPermissionConfig" and handles its "operation",
		// "submitAction" and "toolbar" arrays in the same way. For each entry, buttonType is split
		// on commas and each part is mapped to the entry's key in the caller's map, and the entry
		// becomes a definition tied to this page. Without the preset, the list is empty and the
		// map is untouched.
		List<ButtonPermissionDefinition> iamCondition = new ArrayList<>();
		/**
		 * 新增按钮权限控制:DataEntryStandardPermissionConfig
		 */
		PresetData presetDataObject = presetDataService.getPresetDataObject("DataEntryStandardPermissionConfig");
		if(Objects.nonNull(presetDataObject)){
			JSONObject dataEntryStandardPermissionConfig = JSONObject.parseObject(JSONObject.toJSONString(presetDataObject.getObj()));
			JSONArray operationPermissions = dataEntryStandardPermissionConfig.getJSONArray("operation");
			if(!operationPermissions.isEmpty()){
				for (Object operationPermission : operationPermissions) {
					JSONObject operationPermissionObj = JSONObject.parseObject(JSONObject.toJSONString(operationPermission));
					String buttonType = operationPermissionObj.getString("buttonType");
					// For example, buttonType "add,copy" with key K maps both add and copy to K. A
					// later entry with the same button type overwrites the earlier key.
					String[] keyParts = buttonType.split(",");
					for (String keyPart : keyParts) {
						standardsPermissionsMap.put(keyPart, operationPermissionObj.getString("key"));
					}
					ButtonPermissionDefinition definition = JSON.parseObject(JSONObject.toJSONString(operationPermissionObj), ButtonPermissionDefinition.class);
					definition.setActionName(pageDesignName);
					definition.setActionId(pageDesignCode);
					// Starts with an empty reference list, which the button traversal fills with
					// matching components.
					definition.setRefComponents(new ArrayList<>());
					iamCondition.add(definition);
				}
			}

			JSONArray submitActionPermissions = dataEntryStandardPermissionConfig.getJSONArray("submitAction");
			if(!submitActionPermissions.isEmpty()){
				for (Object operationPermission : submitActionPermissions) {
					JSONObject operationPermissionObj = JSONObject.parseObject(JSONObject.toJSONString(operationPermission));
					String buttonType = operationPermissionObj.getString("buttonType");
					String[] keyParts = buttonType.split(",");
					for (String keyPart : keyParts) {
						standardsPermissionsMap.put(keyPart, operationPermissionObj.getString("key"));
					}
					ButtonPermissionDefinition definition = JSON.parseObject(JSONObject.toJSONString(operationPermissionObj), ButtonPermissionDefinition.class);
					definition.setActionName(pageDesignName);
					definition.setActionId(pageDesignCode);
					definition.setRefComponents(new ArrayList<>());
					iamCondition.add(definition);
				}
			}

			JSONArray toolbarPermissions = dataEntryStandardPermissionConfig.getJSONArray("toolbar");
			if(!toolbarPermissions.isEmpty()){
				for (Object toolbarPermission : toolbarPermissions) {
					JSONObject toolbarPermissionObj = JSONObject.parseObject(JSONObject.toJSONString(toolbarPermission));
					String buttonType = toolbarPermissionObj.getString("buttonType");
					String[] keyParts = buttonType.split(",");
					for (String keyPart : keyParts) {
						standardsPermissionsMap.put(keyPart, toolbarPermissionObj.getString("key"));
					}
					ButtonPermissionDefinition definition = JSON.parseObject(JSONObject.toJSONString(toolbarPermissionObj), ButtonPermissionDefinition.class);
					definition.setActionName(pageDesignName);
					definition.setActionId(pageDesignCode);
					definition.setRefComponents(new ArrayList<>());
					iamCondition.add(definition);
				}
			}
		}
		return iamCondition;
	}

	/**
	 * Generates front-end rules for the master model and each child model, then attaches English,
	 * Simplified and Traditional Chinese texts to each rule that has content.
	 */
	private List<Rule> getRules(PageDesignModel pageDesignModel, String detailDataSourceName,
	                                       String application, String pageDesignCode,String category) {

		/*******************Rules*******************/
		List<String> businessKeys = new ArrayList<>();
		// Business keys are the members of every unique index on the master model, skipping
		// tenantsid; members shared by two indexes appear twice.
		if(CollectionUtils.isNotEmpty( pageDesignModel.getModel().getIndex())){
			for(ModelIndex index : pageDesignModel.getModel().getIndex()){
				if("unique".equals(index.getType())){
					List<String> members = index.getMember();
					for (String member: members) {
						if(!"tenantsid".equals(member)){
							businessKeys.add(member);
						}
					}
				}
			}
		}
		// The master rules use the detail data source name itself as their path, with the child
		// flag false.
		RuleGenerator ruleGenerator = new RuleGenerator();
		List<Rule> rules = ruleGenerator.generateRules(detailDataSourceName, pageDesignModel.getModel().getFields(), application, pageDesignCode, businessKeys,category,false,new ArrayList<>());
		// Each child uses the members of one unique index picked by findAny, without filtering
		// tenantsid, and gets the path "<detail>.<child name>" with the child flag true; for
		// example "ds" and child "lines" give "ds.lines".
		if(CollectionUtils.isNotEmpty(pageDesignModel.getModel().getChildren())) {
			for (Model children : pageDesignModel.getModel().getChildren()) {
				List<ModelIndex> indexList = children.getIndex();
				List<String> childBusinessKeys = new ArrayList<>();
				if (CollectionUtils.isNotEmpty(indexList)) {
					childBusinessKeys = indexList.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).orElse(new ArrayList<>());
				}
				rules.addAll(ruleGenerator.generateRules(detailDataSourceName + "." + children.getName(),
						children.getFields(), application, pageDesignCode, childBusinessKeys,category,true,new ArrayList<>()));
			}
		}
		//处理国际化字段，并进行国际化翻译，tw需要翻译
		JSONObject translatedJSONObject = translateService.translateBatchToMap(this.getTranslateRequest(rules));
		// Translations are looked up with the same "<key>.name", "<key>.errorMessage" and
		// "<key>.description" keys that getTranslateRequest built. en_US and zh_CN keep the
		// original text and zh_TW gets the translation. A part is added only when its text is
		// non-empty, and a null result leaves every rule's lang untouched.
		if (translatedJSONObject != null) {
			for (Rule rule : rules) {
				if (rule.getContent() == null) {
					continue;
				}
				String nameTw = translatedJSONObject.getString(rule.getKey() + ".name");
				String errorMessageTw = translatedJSONObject.getString(rule.getKey() + ".errorMessage");
				String descriptionTw = translatedJSONObject.getString(rule.getKey() + ".description");
				Map<String, Map<String, String>> lang = new HashMap<>();
				if (!org.springframework.util.StringUtils.isEmpty(rule.getContent().getName())) {
					Map<String, String> languageName = new HashMap<>();
					languageName.put("en_US", rule.getContent().getName());
					languageName.put("zh_TW", nameTw);
					languageName.put("zh_CN", rule.getContent().getName());
					lang.put("name", languageName);
				}
				if (!org.springframework.util.StringUtils.isEmpty(rule.getContent().getErrorMessage())) {
					Map<String, String> languageErrorMessage = new HashMap<>();
					languageErrorMessage.put("en_US", rule.getContent().getErrorMessage());
					languageErrorMessage.put("zh_TW", errorMessageTw);
					languageErrorMessage.put("zh_CN", rule.getContent().getErrorMessage());
					lang.put("errorMessage", languageErrorMessage);
				}
				if (!org.springframework.util.StringUtils.isEmpty(rule.getContent().getDescription())) {
					Map<String, String> languageDescription = new HashMap<>();
					languageDescription.put("en_US", rule.getContent().getDescription());
					languageDescription.put("zh_TW", descriptionTw);
					languageDescription.put("zh_CN", rule.getContent().getDescription());
					lang.put("description", languageDescription);
				}
				rule.getContent().setLang(lang);
			}
		}
		return rules;
	}

	/**
	 * Maps API type to API name for the model, choosing one source in order. An api-type model
	 * uses its bound list plus one entry from its own apiType and apiName. Otherwise, bound APIs
	 * with no config are copied with list.get and detail.get shortened to list and detail. With
	 * neither, seven names are derived from service code and model id. Any remaining case uses the
	 * config list.
	 */
	public Map<String, String> getApiMap(PageDesignModel pageDesignModel) {
		List<RelevanceApiInfo> bindApiList =  new ArrayList<>();
		String serviceCode = pageDesignModel.getServiceCode();
		String modelId = pageDesignModel.getCode();
		List<RelevanceApiInfo> apiBindApiList = pageDesignModel.getBindApiList();
		List<RelevanceApiInfo> bindApiListConfig = pageDesignModel.getModel().getBindApiListConfig();
		// The extra entry is appended to the list that getBindApiList returned when that list is
		// non-empty; a new list is used only when it is empty.
		if(StringUtils.isNotBlank(pageDesignModel.getModelType()) && pageDesignModel.getModelType().equals("api")){
			RelevanceApiInfo relevanceApiInfo = new RelevanceApiInfo();
			relevanceApiInfo.setApiType(pageDesignModel.getApiType());
			relevanceApiInfo.setApiName(pageDesignModel.getApiName());
			if(CollectionUtils.isEmpty(apiBindApiList)){
				apiBindApiList = new ArrayList<>();
			}
			apiBindApiList.add(relevanceApiInfo);
			bindApiList.addAll(apiBindApiList);
		}else if( CollectionUtils.isNotEmpty(apiBindApiList) && CollectionUtils.isEmpty(bindApiListConfig)){
			for(RelevanceApiInfo apiBindApi : apiBindApiList){
				RelevanceApiInfo relevanceApiInfo = new RelevanceApiInfo();
				relevanceApiInfo.setApiType(apiBindApi.getApiType());
				if("list.get".equals(apiBindApi.getApiType())) {
					relevanceApiInfo.setApiType("list");
				}else if("detail.get".equals(apiBindApi.getApiType())){
					relevanceApiInfo.setApiType("detail");
				}
				relevanceApiInfo.setApiName(apiBindApi.getApiName());
				bindApiList.add(relevanceApiInfo);
			}
		} else if(  CollectionUtils.isEmpty(apiBindApiList) &&  CollectionUtils.isEmpty(bindApiListConfig)){
			// Lowercases the service code and turns its hyphens into dots, and turns underscores
			// in the model id into dots. For example, service "AB-CD" and model "item_master" give
			// base "esp_ab.cd.item.master" and list API "esp_ab.cd.item.master.list.get".
			String baseActionId =  "esp_" + serviceCode.toLowerCase().replaceAll("-", ".") + "." + modelId.replaceAll("_", ".") ;
			String listActionId = baseActionId + ".list.get";
			RelevanceApiInfo relevanceApiInfoList = new RelevanceApiInfo();
			relevanceApiInfoList.setApiType("list");
			relevanceApiInfoList.setApiName(listActionId);
			// 详情
			String detailActionId = baseActionId + ".detail.get";
			RelevanceApiInfo relevanceApiInfoDetail = new RelevanceApiInfo();
			relevanceApiInfoDetail.setApiType("detail");
			relevanceApiInfoDetail.setApiName(detailActionId);
			// 创建
			String createActionId = baseActionId + ".create";
			RelevanceApiInfo relevanceApiInfoCreate = new RelevanceApiInfo();
			relevanceApiInfoCreate.setApiType("create");
			relevanceApiInfoCreate.setApiName(createActionId);
			// 更新
			String updateActionId = baseActionId + ".update";
			RelevanceApiInfo relevanceApiInfoUpdate = new RelevanceApiInfo();
			relevanceApiInfoUpdate.setApiType("update");
			relevanceApiInfoUpdate.setApiName(updateActionId);
			// 作废
			String deleteActionId = baseActionId + ".delete";
			RelevanceApiInfo relevanceApiInfoDelete = new RelevanceApiInfo();
			relevanceApiInfoDelete.setApiType("delete");
			relevanceApiInfoDelete.setApiName(deleteActionId);
			// 生效
			String validActionId = baseActionId + ".valid";
			RelevanceApiInfo relevanceApiInfoValid = new RelevanceApiInfo();
			relevanceApiInfoValid.setApiType("valid");
			relevanceApiInfoValid.setApiName(validActionId);
			// 失效
			String invalidActionId = baseActionId + ".invalid";
			RelevanceApiInfo relevanceApiInfoInvalid = new RelevanceApiInfo();
			relevanceApiInfoInvalid.setApiType("invalid");
			relevanceApiInfoInvalid.setApiName(invalidActionId);
			bindApiList.add(relevanceApiInfoList);
			bindApiList.add(relevanceApiInfoDetail);
			bindApiList.add(relevanceApiInfoCreate);
			bindApiList.add(relevanceApiInfoUpdate);
			bindApiList.add(relevanceApiInfoDelete);
			bindApiList.add(relevanceApiInfoValid);
			bindApiList.add(relevanceApiInfoInvalid);
		}else if( CollectionUtils.isNotEmpty(bindApiListConfig)){
			bindApiList.addAll(bindApiListConfig);
		}
		// When two entries share an API type, the merge function keeps the first one.
		Map<String, String> apiMap = bindApiList.stream().collect(Collectors.toMap(RelevanceApiInfo::getApiType, RelevanceApiInfo::getApiName, (a, b) -> a));
		return  apiMap;
	}

	/**
	 * 递归遍历 JSON 对象或 JSON 数组,转换按钮权限
	 * @param json JSON 对象或 JSON 数组
	 * @param componentPermissionMapping 数据录入组件 组件类型与权限码的映射关系
	 * @param iamCondition 标准按钮权限配置
	 * @param pageCode 页面编码
	 */
	public void traverseAndModify4ButtonAuth(Object json,
											 Map<String,String> componentPermissionMapping,
											 List<ButtonPermissionDefinition> iamCondition,
											 String pageCode) {
		// Nulls and non-container values such as strings and numbers end the recursion without
		// changes.
		if (Objects.isNull(json)) {
			return;
		}

		if (json instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) json;
			// 获取组件ID、按钮类型
			String id = jsonObject.getString("id");
			String buttonType = jsonObject.getString("type");

			// When the actionType key is present, it replaces type as the key looked up in the
			// permission mapping.
			if(jsonObject.containsKey("actionType")){
				buttonType = jsonObject.getString("actionType");
			}
			//组件名称
			String title = jsonObject.getString("title");
			//i18n
			Map lang = jsonObject.getObject("lang", Map.class);
			Map langNew = new HashMap();
			// Only the title entry of the component's lang map is carried over, as componentName.
			if(CollectionUtil.isNotEmpty(lang)){
				Object titleVal = lang.get("title");
				langNew.put("componentName", titleVal);
			}
			// 检查组件类型是否在映射中
			if (componentPermissionMapping.containsKey(buttonType)) {

				// 获取authKey
				String authKey = componentPermissionMapping.get(buttonType);
				// 没有id时使用UUID
				String componentId = StrUtil.isNotEmpty(id)? id:String.valueOf(UUID.randomUUID());
				// A component without an id gets a random UUID written back, so the JSON node and
				// its ComponentData share the same id.
				jsonObject.put("id", componentId);
				//修改authKey
				jsonObject.put("authKey", authKey);
				//构造ComponentData
				ButtonPermissionDefinition.ComponentData componentData = new ButtonPermissionDefinition.ComponentData();
				// Each matched component is recorded as a non-customised PC component of the given
				// page.
				componentData.setComponentId(componentId);
				componentData.setComponentName(title);
				componentData.setPageCode(pageCode);
				componentData.setPlatform("PC");
				componentData.setIsCustomize(false);
				componentData.setLang(langNew);

				Iterator<ButtonPermissionDefinition> iterator = iamCondition.iterator();

				// iamCondition中对应元素的refComponents的size+1
				while (iterator.hasNext()){
					// Every definition whose key equals the authKey receives the component, and a
					// missing reference list is created first.
					ButtonPermissionDefinition permissionDefinition = iterator.next();
					if (permissionDefinition.getKey().equals(authKey)){
						if (permissionDefinition.getRefComponents()!=null) {
							permissionDefinition.getRefComponents().add(componentData);
						}else {
							permissionDefinition.setRefComponents(new ArrayList<>());
							permissionDefinition.getRefComponents().add(componentData);
						}
					}
				}

			}

			// 递归遍历 JSON 对象的内容
			for (String key : jsonObject.keySet()) {
				// Recursion also goes into matched nodes. The id and authKey puts above happen
				// before keySet is walked, so this loop does not change the map it iterates.
				traverseAndModify4ButtonAuth(jsonObject.get(key),componentPermissionMapping, iamCondition,pageCode);
			}
		} else if (json instanceof JSONArray) {
			// Array elements are visited in index order with the same mapping, permission list and
			// page code.
			JSONArray jsonArray = (JSONArray) json;
			// 遍历 JSON 数组的内容
			for (int i = 0; i < jsonArray.size(); i++) {
				traverseAndModify4ButtonAuth(jsonArray.get(i),componentPermissionMapping, iamCondition,pageCode);
			}
		}
	}

	/**
	 * Builds three translation entries per rule that has content, keyed "<rule key>.name",
	 * ".errorMessage" and ".description". Empty texts are included as values, and rules with the
	 * same key overwrite one another.
	 */
	Map<String, String> getTranslateRequest(List<Rule> rules){
		Map<String, String> transReq = new HashMap<>();
		for (Rule rule : rules) {
			if (rule.getContent() == null) {
				continue;
			}
			transReq.put(rule.getKey() + ".name", rule.getContent().getName());
			transReq.put(rule.getKey() + ".errorMessage", rule.getContent().getErrorMessage());
			transReq.put(rule.getKey() + ".description", rule.getContent().getDescription());
		}
		return transReq;
	}
}
