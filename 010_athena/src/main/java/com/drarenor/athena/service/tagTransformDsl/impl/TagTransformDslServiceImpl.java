/*
 * Converts legacy pages to DSL and stores them: data-entry activities become a PageDesign with UI
 * elements, task and project pages become a new PageView, and reports become a new ActivityConfig,
 * each keeping the old record under a "_bak" code that the recover methods rename back. Each
 * conversion requests tag and metadata results, caches them with processReform and renders the
 * preview JSON with pagePreViewShow. The layout is then cleaned, validated and given "lang"
 * translations from action metadata, GROUP tags, rules and fixed extra fields. Thread-locals on
 * TagTransformDslController carry the task code, the current action id and the collected
 * data-source fields between these steps.
 */
package com.drarenor.athena.service.tagTransformDsl.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.controller.tagTransformDsl.TagTransformDslController;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.activityConfigs.ActivityConfigsMongoDao;
import com.drarenor.athena.dao.mongodao.tag.AdTagMongoDao;
import com.drarenor.athena.dao.mongodao.task.PageViewMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskRelationMongoDao;
import com.drarenor.athena.domain.dictionary.DictionaryTitle;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.dsl.component.GirdColumnDef;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutContent;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.fromKg.ApiDataFieldLocaleMetadataDTO;
import com.drarenor.athena.dto.action.fromKg.GetActionLocaleResponseDTO;
import com.drarenor.athena.dto.action.fromKg.GetActionResponseLocaleResponseDTO;
import com.drarenor.athena.dto.pageDesigner.fromKg.req.PagePreviewReq;
import com.drarenor.athena.dto.pageDesigner.fromKg.resp.TagDataResp;
import com.drarenor.athena.dto.pageDesigner.fromKg.resp.TagSimpleDataDto;
import com.drarenor.athena.http.UiBotServiceApiHelper;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.Field;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.pageDesigner.PageDesignService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tagTransformDsl.TagTransformDslService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.JsonUtil;
import com.drarenor.athena.utils.StandardValeUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 旧页面服务转dsl服务
 */

@Slf4j
@Service
public class TagTransformDslServiceImpl implements TagTransformDslService {

	/**
	 * Activity graph service: looks up activities by code, upserts the converted flags and clears
	 * sourceType again on recovery.
	 */
	@Autowired
	private Neo4jActivityService neo4jActivityService;
	/**
	 * Turns request4Methods results into a redis key with processReform and renders the cached
	 * preview for that key with pagePreViewShow.
	 */
	@Autowired
	private UiBotServiceApiHelper uiBotServiceApiHelper;
	@Autowired
	private ActivityConfigsMongoDao activityConfigsMongoDao;
	@Autowired
	private PageDesignDao pageDesignDao;
	@Autowired
	private TaskService taskService;
	@Autowired
	private TaskMongoDao taskMongoDao;
	@Autowired
	private PageViewMongoDao pageViewMongoDao;
	@Autowired
	private PageDesignService pageDesignService;
	/**
	 * Supplies the comma-separated list of unsupported component types stored under
	 * UNSUPPORTED_TYPE_KEY.
	 */
	@Autowired
	private PresetDataService presetDataService;
	@Autowired
	private ProjectMongoDao projectMongoDao;
	@Autowired
	private ActionMetadataMongoDao actionMetadataMongoDao;
	/**
	 * Looks up GROUP tags by task code, so manually translated group names can replace metadata
	 * descriptions.
	 */
	@Autowired
	private AdTagMongoDao adTagMongoDao;
	/**
	 * Maps an enumKey to a standard dictionary; its values become component options and its key
	 * becomes dictionaryKey.
	 */
	@Autowired
	private StandardDictionaryMapper standardDictionaryMapper;
	@Autowired
	private PageUIElementDao pageUIElementDao;
	/**
	 * Set through the setter below instead of field injection; groupTagLangUpdate reads the
	 * current action's response fields from it.
	 */
	private TaskRelationMongoDao taskRelationMongoDao;
	/**
	 * The bean named actionServiceImpl; filterColumnDef reads action metadata from it using the
	 * action id in ACTION_ID_LOCAL.
	 */
	private ActionService actionService;
	/**
	 * Locale keys handled for each multi-language text, in this order; the count summary labels
	 * use indexes 0 to 2 directly.
	 */
	private static final String[] LOCALE_KEY = {"zh_CN", "zh_TW", "en_US"};
	/**
	 * Preset-data key whose value is a comma-separated list of component types that block
	 * conversion.
	 */
	public static final String UNSUPPORTED_TYPE_KEY = "UNSUPPORTED_TYPE_KEY";

	@Autowired
	public void setActionService(@Qualifier("actionServiceImpl") ActionService actionService){
		this.actionService = actionService;
	}

	@Autowired
	public void setTaskRelationMongoDao(TaskRelationMongoDao taskRelationMongoDao){
		this.taskRelationMongoDao = taskRelationMongoDao;
	}

	/**
	 * 数据录入旧页面转dsl
	 * @param code activityCode
	 */
	@Override
	public Boolean dataEntryTagTransformDsl(String code,String locale) {
		Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(code);
		// Only activities whose sourceType is still empty are converted. The flags set next change
		// the object in memory and reach the store only through the upsert after the page design
		// is written.
		Assert.isTrue(StringUtils.isEmpty(neo4jActivity.getSourceType()),"非uiboot不好转");
		neo4jActivity.setSourceType("MODEL_DRIVEN");
		neo4jActivity.setWorkType("api");
		neo4jActivity.setFromUiBoot(true);
		ActivityConfig activityConfig = activityConfigsMongoDao.selectByCode(code);
		Map<String, Object> dataSources = activityConfig.getDataSources();
		Assert.isTrue(CollectionUtil.isNotEmpty(dataSources),"没有数据源，不能转换");
		// Serialising and reparsing gives a JSONObject detached from activityConfig's own map.
		JSONObject dataSourcesJO  = JSONObject.parseObject(JSONObject.toJSONString(dataSources));

		PageDesign pageDesign = doDataEntryTransform(locale, activityConfig, neo4jActivity, dataSourcesJO);
		// The type check covers the whole element list and runs before any write, so an
		// unsupported type leaves the stored activity unchanged.
		judgeTypeIsSupport(JSONObject.toJSONString(pageDesign.getPageUIElement()));
		// Deleting by code first makes a repeated conversion replace the earlier page design
		// instead of adding a second one with the same code.
		pageDesignDao.deleteByCode(pageDesign.getCode());
		pageDesignDao.insert(pageDesign);
		// The activity is upserted only after the page design exists, carrying the sourceType,
		// workType and fromUiBoot values set above.
		neo4jActivityService.upsert(neo4jActivity);
		// Each element is stored on its own; dataEntryBootRecover removes them again by activity
		// id.
		for (PageUIElement pageUIElement : pageDesign.getPageUIElement()) {
			pageUIElementDao.insertPageUIElement(pageUIElement);
		}
		//添加备份
		activityConfig.setCode(activityConfig.getCode() + "_bak");
		// The old config is stored with "_bak" appended to both code and application;
		// dataEntryBootRecover loads code + "_bak" and renames it back.
		activityConfig.setApplication(activityConfig.getApplication() + "_bak");
		activityConfigsMongoDao.save(activityConfig);
		return true;
	}

	@Override
	public PageDesign doDataEntryTransform(String locale, ActivityConfig activityConfig, Neo4jActivity neo4jActivity, JSONObject dataSourcesJO) {
		Map<String, Object> pages = activityConfig.getPages();
		Assert.isTrue(CollectionUtil.isNotEmpty(pages),"pages is empty");
		JSONObject pagesJO = JSONObject.parseObject(JSONObject.toJSONString(pages));
		// TODO: 选择那个主数据源,或者说主数据源是哪个
		PagePreviewReq param = new PagePreviewReq();
		// These request fields are shared by every preview request of this conversion; getDSL and
		// getBasicDataDsl only add the page code and the action id.
		param.setTaskCode(neo4jActivity.getCode());
		param.setType("performer");
		param.setDomain("DataEntry");
		PageDesign pageDesign = new PageDesign();
		pageDesign.setCode(activityConfig.getCode());
		pageDesign.setApplication(activityConfig.getApplication());
		pageDesign.setName(activityConfig.getName());
		pageDesign.setType(neo4jActivity.getCategory());
		pageDesign.setModelType("api");
		pageDesign.setWorkType("api");
		pageDesign.setAuthorityPrefix(activityConfig.getAuthorityPrefix());
		pageDesign.setSupportNavigateFlag(false);
		pageDesign.setDependOnGroundEnd(activityConfig.getDependOnGroundEnd());
		pageDesign.setGenerateDslAction(true);
		pageDesign.setSourceType("MODEL_DRIVEN");
		pageDesign.setCategory(neo4jActivity.getCategory());
		pageDesign.setMasterFromDataSourceName(true);

		// Kept as a string so each DSL below parses its own TmQueryAction map; the page and detail
		// DSLs therefore never share action objects.
		String dataSourceStr = JSONObject.toJSONString(dataSourcesJO);
		if ("SIGN-DOCUMENT".equals(neo4jActivity.getCategory())) {
			JSONObject basicDataJo = pagesJO.getJSONObject("basic-data");
			Dsl pageDsl = new Dsl();
			pageDsl.setDataSources(JSONObject.parseObject(dataSourceStr,new TypeReference<Map<String, TmQueryAction>>(){}));
			if (basicDataJo != null) {
				pageDsl.setEnablePaging(basicDataJo.getBoolean("enablePaging"));
			}
			pageDesign.setPageDsl(pageDsl);
			pageDesign.setPageUIElement(new ArrayList<>());
			PageUIElement pageUIElement = null;
			if(basicDataJo != null){
				if (basicDataJo.containsKey("extendedFields")) {
					JSONObject extendedFields = basicDataJo.getJSONObject("extendedFields");
					pageDesign.setExtendedFields(JSONObject.parseObject(extendedFields.toJSONString(), StateManagement.class));
				}

				// A missing isCustomize counts as false. A customised page gets no preview request
				// and an element with an empty layout.
				Boolean isCustomPage = basicDataJo.containsKey("isCustomize") ? basicDataJo.getBoolean("isCustomize") : false;
				pageDsl.setIsCustomize(isCustomPage);
				if (!isCustomPage) {
					// getBasicDataDsl takes the action id from the first data source and requests
					// the preview with product name BM-SDSC; it returns null only for an empty
					// data-source map.
					JSONObject basicDataDsl = getBasicDataDsl(param, dataSourcesJO, locale);
					assert basicDataDsl != null;
					log.info("basicData:" + basicDataDsl.toJSONString());
					pageUIElement = createElement(activityConfig, basicDataJo, basicDataDsl, "basic-data");
				}else {
					pageUIElement = createElement(activityConfig, basicDataJo, null, "basic-data");
				}
				pageDesign.getPageUIElement().add(pageUIElement);
			}
			// Each data source gets its own dataViewQuery. The matching one points at the
			// basic-data element and the others at a random code. The page and activity action id
			// come from the matching source, or from the last source visited when none matches.
			String actionId = param.getActionId();
			// Only getBasicDataDsl sets param's action id, so when basic-data is missing or
			// customised it stays null, no source matches, and the fallback in the else branch
			// applies.
			boolean hasMain = pageDsl.getDataSources().values().stream().anyMatch(a -> a.getActionId().equals(actionId));
			for (Map.Entry<String, TmQueryAction> entry : pageDsl.getDataSources().entrySet()) {
				TmQueryAction action = entry.getValue();
				//actionId不一致也是坑 现在没办法对
				if (action.getActionId().equals(actionId)) {
					JSONObject dataViewQuery = new JSONObject();
					// The basic-data element may be absent, in which case the code is stored as
					// null.
					dataViewQuery.put("code", pageUIElement == null ? null : pageUIElement.getCode());
					action.setDataViewQuery(dataViewQuery);
					pageDesign.setActionId(actionId);
					neo4jActivity.setActionId(actionId);
					pageDsl.setDataSourceNames(Arrays.asList(entry.getKey()));
				}else {
					//其他的可能可以跳过 不影响 随便设置一个还是说设置成null呢
					JSONObject dataViewQuery = new JSONObject();
					dataViewQuery.put("code", IdUtil.fastSimpleUUID());
					action.setDataViewQuery(dataViewQuery);
					if (!hasMain) {
						pageDesign.setActionId(action.getActionId());
						neo4jActivity.setActionId(action.getActionId());
					}
				}
			}
		}else {
			// getDSL requires browse-page's dataSourceName to exist among the data sources, sets
			// param's action id from that source and returns the rendered browse preview.
			JSONObject browseDSL = getDSL(pagesJO, "browse-page", param, dataSourcesJO, locale);
			log.info("browseDSL:" + browseDSL.toJSONString());
			Dsl pageDsl = new Dsl();
			pageDsl.setDataSources(JSONObject.parseObject(dataSourceStr,new TypeReference<Map<String, TmQueryAction>>(){}));
			pageDsl.setEnablePaging(browseDSL.getBoolean("enablePaging"));
			pageDesign.setPageDsl(pageDsl);
			// TODO: 一个列表页 有没有存在多个主资源 然后要怎么处理呢

			JSONObject browseJO = pagesJO.getJSONObject("browse-page");
			if (browseJO.containsKey("extendedFields")) {
				JSONObject extendedFields = browseJO.getJSONObject("extendedFields");
				pageDesign.setExtendedFields(JSONObject.parseObject(extendedFields.toJSONString(), StateManagement.class));
			}
			pageDesign.setPageUIElement(new ArrayList<>());
			PageUIElement pageUIElement = createElement(activityConfig, browseJO, browseDSL, "browse-page");
			pageDesign.getPageUIElement().add(pageUIElement);
			String actionId = param.getActionId();
			// Unlike the SIGN-DOCUMENT branch there is no fallback: the source whose action id
			// equals browse-page's gets sequence 0, the browse element's code and becomes the only
			// data-source name; every other source gets sequence 1 and a random code.
			for (Map.Entry<String, TmQueryAction> entry : pageDsl.getDataSources().entrySet()) {
				TmQueryAction action = entry.getValue();
				//actionId不一致也是坑 现在没办法对
				if (action.getActionId().equals(actionId)) {
					JSONObject dataViewQuery = new JSONObject();
					dataViewQuery.put("code", pageUIElement.getCode());
					action.setDataViewQuery(dataViewQuery);
					pageDesign.setActionId(actionId);
					neo4jActivity.setActionId(actionId);
					pageDsl.setDataSourceNames(Arrays.asList(entry.getKey()));
					action.setSequence(0);
				}else {
					//其他的可能可以跳过 不影响 随便设置一个还是说设置成null呢
					JSONObject dataViewQuery = new JSONObject();
					dataViewQuery.put("code", IdUtil.fastSimpleUUID());
					action.setDataViewQuery(dataViewQuery);
					action.setSequence(1);
				}
			}
			Dsl detailDsl = new Dsl();
			detailDsl.setDataSources(JSONObject.parseObject(dataSourceStr,new TypeReference<Map<String, TmQueryAction>>(){}));
			// A missing operations key is treated as an empty list.
			JSONArray operations =  browseJO.containsKey("operations") ? browseJO.getJSONArray("operations") : new JSONArray();
			Boolean isCustomPage = false;

			for (Object operation : operations) {
				JSONObject jo = (JSONObject) operation;
				if (jo.containsKey("openWindowDefine")) {
					JSONObject openWindowDefine = jo.getJSONObject("openWindowDefine");
					// Detection is a text search on the serialised openWindowDefine, so an
					// "isCustomize":true nested at any depth marks the detail page as customised,
					// and once true it stays true.
					isCustomPage = isCustomPage || openWindowDefine.toJSONString().contains("\"isCustomize\":true");
				}
			}
			detailDsl.setIsCustomize(isCustomPage);
			pageDesign.setDetailDsl(detailDsl);


			// Reset so the detail loop below links the edit element, or null when there is no
			// edit-page.
			pageUIElement = null;
			JSONObject editJO = pagesJO.getJSONObject("edit-page");
			if(editJO != null){
				if (!isCustomPage) {
					// Calling getDSL again overwrites param's action id with the edit page's data
					// source; when edit-page is absent or customised, the browse-page action id
					// remains.
					JSONObject editDSL = getDSL(pagesJO, "edit-page", param, dataSourcesJO,locale);
					pageUIElement = createElement(activityConfig, editJO, editDSL, "edit-page");
				}else {
					pageUIElement = createElement(activityConfig, editJO, null, "edit-page");
				}
				pageDesign.getPageUIElement().add(pageUIElement);
			}

			// Read again after the edit-page request, so the detail DSL, pageDesign and the
			// activity take the edit page's action id when one was fetched, replacing the browse
			// value set above.
			actionId = param.getActionId();
			for (Map.Entry<String, TmQueryAction> entry : detailDsl.getDataSources().entrySet()) {
				TmQueryAction action = entry.getValue();
				//actionId不一致也是坑 现在没办法对
				if (action.getActionId().equals(actionId)) {
					JSONObject dataViewQuery = new JSONObject();
					dataViewQuery.put("code", pageUIElement == null ? null : pageUIElement.getCode());
					action.setDataViewQuery(dataViewQuery);
					pageDesign.setActionId(actionId);
					neo4jActivity.setActionId(actionId);
					detailDsl.setDataSourceNames(Arrays.asList(entry.getKey()));
					action.setSequence(0);
				}else {
					//其他的可能可以跳过 不影响 随便设置一个还是说设置成null呢
					JSONObject dataViewQuery = new JSONObject();
					dataViewQuery.put("code", IdUtil.fastSimpleUUID());
					action.setDataViewQuery(dataViewQuery);
					action.setSequence(1);
				}
			}
		}
		return pageDesign;
	}

	/**
	 * 执行者旧页面转dsl
	 * @param code taskCode
	 */
	@Override
	public Boolean taskTagTransformDsl(String code,String locale) {
		Task task = taskService.getTask(code);
		TagTransformDslController.CODE_LOCAL.set(code);
		Assert.notNull(task,code+" task不能存在");

		Assert.isTrue(task.get_pageModel() == null || "pageView".equals(task.get_pageModel()),"非uiboot模式");
		task.set_pageModel("dsl");
		task.setFromUiBoot(true);

		PageView pageView = doTaskTransform(task, code,locale);
		String pageViewCode = pageView.getCode();
		String application = pageView.getApplication();
		//新增的时候一定要防止有objectId；
		pageView.setObjectId(null);
		pageView.setCode(pageViewCode);
		pageView.setApplication(application);
		pageView.setMasterFromDataSourceName(true);

		// Checked before the task is saved, so a rejected type leaves the task and page views as
		// they were.
		judgeTypeIsSupport(JSONObject.toJSONString(pageView.getPages()));

		taskMongoDao.save(task);

		// The backup is read from the store again instead of reusing pageView, whose pages
		// doTaskTransform has replaced.
		PageView oldPageView = pageViewMongoDao.selectByCode(code);
		oldPageView.setCode(pageViewCode + "_bak");
		oldPageView.setApplication(application + "_bak");
		// When the view belongs to a project, the project is flagged dsl as well and the backup's
		// project reference gets the same "_bak" suffix.
		if(!StringUtils.isEmpty(oldPageView.getProject())){
			Project project = projectMongoDao.findByProjectId(oldPageView.getProject());
			project.set_pageModel("dsl");
			project.setFromUiBoot(true);
			projectMongoDao.save(project);
			oldPageView.setProject(StringUtils.isEmpty(oldPageView.getProject()) ? null : oldPageView.getProject() + "_bak");
		}
		// The backup is saved before the converted view is inserted; taskUiBootRecover later
		// deletes the converted view and renames code_bak back.
		pageViewMongoDao.save(oldPageView);
		pageViewMongoDao.insert(pageView);

		return true;
	}

	/**
	 * 发起项目旧页面转dsl
	 * @param code projectCode
	 */
	@Override
	public Boolean projectTagTransformDsl(String code,String locale) {
		// Resolves the project's task and converts that task; the project record itself is updated
		// inside taskTagTransformDsl when the page view references it.
		Project project = projectMongoDao.findByProjectId(code);
		Assert.notNull(project,code+" project不能存在");
		Task task = taskMongoDao.selectByProjectCode(code);
		Assert.notNull(task,code+" task不能存在");

		taskTagTransformDsl(task.getCode(),locale);
		return true;
	}

	@Override
	public Boolean projectUiBootRecover(String code) {
		// Restores the page view of the project's task through taskUiBootRecover.
		Project project = projectMongoDao.findByProjectId(code);
		Assert.notNull(project,code+" project不能存在");
		Task task = taskMongoDao.selectByProjectCode(code);
		Assert.notNull(task,code+" task不能存在");
		taskUiBootRecover(task.getCode());
		return true;
	}

	/**
	 * 判断是否是不支持的type
	 * @param JSONString 需要判断的json
	 */
	private void judgeTypeIsSupport(String JSONString) {
		// Collects every value stored under a "type" key anywhere in the JSON and fails with the
		// matching unsupported types joined by commas. For example, with preset value "A,B" and a
		// JSON whose types are A and C, the assertion fails naming A. The preset value must be
		// present.
		PresetData presetData = presetDataService.getPresetDataObject(UNSUPPORTED_TYPE_KEY);
		List<String> unSupportedTypeList = Arrays.asList(presetData.getValue().split(","));
		List<String> allType = JsonUtil.matchTargetKeyValue(JSONString, "type");
		List<String> errorType = allType.stream().filter(unSupportedTypeList::contains).collect(Collectors.toList());
		Assert.isTrue(errorType.isEmpty(), String.join(",", errorType) + " 不支持转dsl");
	}

	/**
	 * Converts one page (project-detail or task-detail) of a page view. It requests the tag-based
	 * preview once for the page, validates tags, and extracts hide rules and the response data
	 * name. It then renders and post-processes each data state, or the page as a whole when there
	 * are no data states or a start-project page is converted. All per-page settings travel to
	 * processLayout in params.
	 */
	private void transLayout(PageView pageView,JSONObject pageJO,JSONObject dataSourcesJO,JSONObject pageInfo){
		JSONObject params = new JSONObject();
		params.putAll(pageInfo);
		String pageCode  = params.getString("pageCode");
		// initPagePreviewReq also sets ACTION_ID_LOCAL and collects the data source's metadata
		// fields, which the later layout filtering depends on.
		PagePreviewReq pagePreviewReq = initPagePreviewReq(pageView, pageCode, dataSourcesJO);
		Map<String, Object> result = pageDesignService.request4Methods(pagePreviewReq, params.getString("locale"), null, pageView.getApplication());
		// Rejects APPLICATION-category tags before the preview input is cached.
		checkReqTagResult(result);
		String reqDataName = getReqDataName(result);
		Map<String, List<JSONObject>> checkHideRule = getCheckHideRule(result, reqDataName);
		// processReform caches the preview input under a key; processLayout renders each data
		// state from that key with its own code.
		String redisKey = uiBotServiceApiHelper.processReform(result, CurThreadInfoUtils.getIamToken());
		params.put("redisKey",redisKey);
		JSONObject taskDetailJO = pageJO.getJSONObject(pageCode);
		pageJO.put(pageCode,taskDetailJO);
		JSONArray dataStates = taskDetailJO.getJSONArray("dataStates");
		// Page-level table settings; for project-detail only the project-settings part is used.
		JSONObject tableSetting = resolveTableSetting(taskDetailJO.getJSONObject("settings"), pageCode);
		params.put("tableSetting",tableSetting);
		params.put("reqDataName",reqDataName);
		params.put("checkHideRule",checkHideRule);
		params.put("rules",result.get("rules"));
		Object taskDefinitionValue = result.get("taskDefinition");
		// The task definition's data sources are needed to find each data state's main data-source
		// metadata in processLayout.
		if (taskDefinitionValue instanceof JSONObject taskDefinition) {
			params.put("dataSources",taskDefinition.getJSONObject("dataSources"));
		}
		Boolean startProject = params.getBoolean("startProject");
		// Start-project pages and pages without data states are rendered once from the page object
		// itself, whose code becomes the data-state code.
		if (CollectionUtils.isNotEmpty(dataStates) && BooleanUtils.isNotTrue(startProject)) {
			for(int i=0;i<dataStates.size();i++){
				processLayout(dataStates.getJSONObject(i),params);
			}
		}else {
			processLayout(taskDetailJO,params);
		}
	}

	/**
	 * Throws when any entry in the result's tags list is a TagDataResp holding a tag of category
	 * APPLICATION; other entries and categories are ignored.
	 */
	private void checkReqTagResult(Map<String, Object> result) {
		Object o = result.get("tags");
		if (o instanceof List<?> tags) {
            for (Object tag : tags) {
                if (tag instanceof TagDataResp resp) {
                    List<TagSimpleDataDto> respTags = resp.getTags();
                    if (CollectionUtils.isNotEmpty(respTags)) {
                        for (TagSimpleDataDto respTag : respTags) {
                            String category = respTag.getCategory();
							if ("APPLICATION".equals(category)) {
								throw new RuntimeException("暂不支持tag类型为APPLICATION，有待后续迭代处理");
							}
                        }
                    }
                }
            }
        }
	}

	/**
	 * Returns the data_name of the action response's data, or null when metadata is not a
	 * GetActionLocaleResponseDTO or has no response data; a null name later turns off the
	 * hide-rule check.
	 */
	private String getReqDataName(Map<String, Object> result) {
		Object o = result.get("metadata");
		if (o instanceof GetActionLocaleResponseDTO metadata) {
			GetActionResponseLocaleResponseDTO response = metadata.getResponse();
			if (response != null && response.getData() != null) {
				ApiDataFieldLocaleMetadataDTO data = response.getData();
				return data.getData_name();
			}
		}
		return null;
	}

	/**
	 * Uses the option's value as a schema key into pathToData; when found, the option gains
	 * lang.title with that column's header translations, otherwise it is left unchanged.
	 */
	private void setSettingOption(JSONObject optionJson, Map<String, JSONObject> pathToData) {
		String valueSchema = optionJson.getString("value");
		JSONObject titleLang = pathToData.get(valueSchema);
		if (titleLang != null) {
			JSONObject langObject = new JSONObject();
			langObject.put("title",titleLang);
			optionJson.put("lang",langObject);
		}
	}

	@Override
	@NotNull
	public PageView  doTaskTransform(Task task, String code, String locale) {
		PageView pageView = pageViewMongoDao.selectByCode(code);
		io.jsonwebtoken.lang.Assert.notNull(pageView,code + " pageView不存在");
		Map<String, Object> pages = pageView.getPages();
		Map<String, Object> dataSources = pageView.getDataSources();
		io.jsonwebtoken.lang.Assert.isTrue(!org.springframework.util.CollectionUtils.isEmpty(dataSources),"数据源为空");
		//先转发起页，在转执行者，因为发起有先后顺序，转dsl时看的是layout最上，需要根据数据状态渲染
		JSONObject pageJO = JSONObject.parseObject(JSONObject.toJSONString(pages));
		pageView.setPages(pageJO);
		//选择第一个数据源作为transform的参数
		JSONObject dataSourcesJO = JSONObject.parseObject(JSONObject.toJSONString(dataSources));
		if(StringUtils.isEmpty(pageView.getProject())){
			JSONObject pd = pageJO.getJSONObject("project-detail");
			if(pd != null){
				Boolean isCustomPage = (pd.containsKey("isCustomize") && pd.getBoolean("isCustomize")) || (task != null && "CUSTOM".equals(task.getPattern()));
				if (!isCustomPage) {
					JSONObject pageInfo = new JSONObject();
					pageInfo.put("locale",locale);
					pageInfo.put("pageCode","project-detail");
					pageInfo.put("pageName","当责者设置");
					transLayout(pageView, pageJO, dataSourcesJO, pageInfo);
				}
			}
			JSONObject td = pageJO.getJSONObject("task-detail");
			if(td != null){
				assert td != null;
				Boolean isCustomPage = (td.containsKey("isCustomize") && td.getBoolean("isCustomize")) || (task != null && "CUSTOM".equals(task.getPattern()));
				if (!isCustomPage) {
					JSONObject pageInfo = new JSONObject();
					pageInfo.put("locale",locale);
					pageInfo.put("pageCode","task-detail");
					pageInfo.put("pageName","执行者设置");
					transLayout(pageView, pageJO, dataSourcesJO, pageInfo);
				}
			}
		}else{
			//发起项目
			if(task == null || !"CUSTOM".equals(task.getPattern())){
				JSONObject pageInfo = new JSONObject();
				pageInfo.put("locale",locale);
				pageInfo.put("pageCode","task-detail");
				pageInfo.put("pageName","发起项目");
				pageInfo.put("startProject",true);
				transLayout(pageView, pageJO, dataSourcesJO, pageInfo);
			}
		}


		return pageView;
	}

	/**
	 * Renders one data state and replaces its layout. Order matters: processQueryButton runs first
	 * because it puts mainDatasource and flatData into context, which the metadata lookup below
	 * and filterColumnDef (through getTaskLayout) read. The table setting, rules and hide rules
	 * are added afterwards for the second processLayout pass over the resulting JSON array.
	 */
	private void processLayout(JSONObject jo, JSONObject params) {
		// For a page without data states, jo is the page itself and its own code is sent as the
		// data-state code.
		JSONObject basicDataDsl = getTagTransformDsl(params.getString("redisKey"), jo.getString("code"));
		JSONObject context = new JSONObject();
		context.put("dataStateCode",jo.getString("code"));
		processQueryButton(context,basicDataDsl.getJSONArray("layout"));
		JSONObject dataSources = params.getJSONObject("dataSources");
		String pageCode = params.getString("pageCode");
		JSONObject tableSetting = params.getJSONObject("tableSetting");
		if(dataSources!=null){
			// Fields of the main data source are flattened into fullPath form, e.g. a field qty
			// under detail in source ds becomes ds.detail.qty; filterColumnDef puts them at the
			// front of both field lists.
			JSONObject dataSource = dataSources.getJSONObject(context.getString("mainDatasource"));
			if (dataSource != null) {
				List<ApiDataFieldMetadataDTO> fieldMetadataDTOS = Lists.newArrayList();
				flatMetadataFields(fieldMetadataDTOS,context.getString("mainDatasource"),dataSource.getJSONArray("metadataFields"));
				context.put("metadataFields",fieldMetadataDTOS);
			}
		}
		Boolean startProject = params.getBoolean("startProject");
		List<Object> layout = getTaskLayout(context, basicDataDsl, pageCode,BooleanUtils.isTrue(startProject));
		JSONArray layoutArray = (JSONArray)JSON.toJSON(layout);
		// The data state's own settings come first and the page-level table setting is merged over
		// them, so page keys win on conflicts.
		JSONObject dataSetting = resolveTableSetting(jo.getJSONObject("settings"), pageCode);
		if (tableSetting != null) {
			dataSetting.putAll(tableSetting);
		}
		context.put("tableSetting",dataSetting);
		context.put("rules",params.get("rules"));
		context.put("metadataName",params.getString("reqDataName"));
		context.put("checkHideRule",params.get("checkHideRule"));
		context.put("pageName",params.getString("pageName"));
		processLayout(context,layoutArray);
		jo.put("layout",layoutArray);
		checkOperations(jo);
	}

	/**
	 * Fills the first "{}" placeholder of each locale's title in the option's lang with the same
	 * locale's header text for the option's schema. For example, title en_US "Sort by {}" and
	 * header en_US "Amount" give "Sort by Amount". Locales whose title or header text is blank are
	 * left alone, and nothing happens when the schema has no header or the option has no lang.
	 */
	private void regExLocale(JSONObject orderJson,Map<String, JSONObject> pathToData) {
		String schema = orderJson.getString("value");
		JSONObject jsonObject = pathToData.get(schema);
		if (jsonObject == null) {
			return;
		}
		JSONObject lang = orderJson.getJSONObject("lang");
		if (lang == null) {
			return;
		}
		JSONObject titleLocal = lang.getJSONObject("title");
		for (String s : LOCALE_KEY) {
			String value = titleLocal.getString(s);
			if (!StringUtils.isBlank(value)) {
				String sourceValue = jsonObject.getString(s);
				if (!StringUtils.isBlank(sourceValue)) {
					titleLocal.put(s, RegExUtils.replaceFirst(value,"\\{\\}",sourceValue));
				}
			}
		}
		// An existing language key is replaced by the same lang object, so both keys carry the
		// filled titles.
		if (orderJson.containsKey("language")) {
			orderJson.put("language",lang);
		}
	}

	/**
	 * Returns an empty object for missing or empty settings, only the project-settings child for
	 * project-detail, and for any other page the settings themselves after removing
	 * project-settings; the last case changes the caller's object.
	 */
	public JSONObject resolveTableSetting(JSONObject settings, String pageCode) {
		if (settings == null || settings.isEmpty()) {
			return new JSONObject();
		}
		if ("project-detail".equals(pageCode)) {
			return settings.getJSONObject("project-settings");
		}
		settings.remove("project-settings");
		return settings;
	}

	/**
	 * Scans processors for serviceName flatService and records paras.flatData in context; when
	 * several processors carry one, the last wins, and empty values do not overwrite.
	 */
	private void processDataProcess(JSONObject context,JSONArray dataProcess) {
		if (CollectionUtils.isNotEmpty(dataProcess)) {
			for (Object process : dataProcess) {
				JSONObject processJson = (JSONObject) process;
				if("flatService".equals(processJson.getString("serviceName"))){
					JSONObject paras = processJson.getJSONObject("paras");
					if (paras != null) {
						String flatData = paras.getString("flatData");
						if (StringUtils.isNotEmpty(flatData)) {
							context.put("flatData",flatData);
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the data-source set for the current data state from CONTENT_QUERY_BUTTON components. A
	 * single button is used whatever its dataStateCode; among several, only the one whose
	 * dataStateCode equals context's is used, and the loop stops after the first button it
	 * handles. Its mainDatasource goes into context, and flatData is collected from the set's
	 * dataProcess and from every dataSourceList entry's dataSourceProcessors.
	 */
	private void processQueryButton(JSONObject context,JSONArray layout) {
		if (CollectionUtil.isNotEmpty(layout)) {
			for (Object o : layout) {
				JSONObject component = (JSONObject) o;
				if("CONTENT_QUERY_BUTTON".equals(component.getString("type"))){
					JSONArray queryButtons = component.getJSONArray("queryButtons");
					if(CollectionUtils.isNotEmpty(queryButtons)){
						String dataStateCode = context.getString("dataStateCode");
						boolean oneSize = queryButtons.size() == 1;
						for(Object queryButton:queryButtons){
							JSONObject queryButtonJson = (JSONObject) queryButton;
							//多按钮时只取当前数据状态对应的按钮
							if (!oneSize && !queryButtonJson.getString("dataStateCode").equals(dataStateCode)) {
								continue;
							}
							JSONObject dataSourceSet = queryButtonJson.getJSONObject("dataSourceSet");
							if (dataSourceSet != null) {
								context.put("mainDatasource",dataSourceSet.getString("mainDatasource"));
								processDataProcess(context,dataSourceSet.getJSONArray("dataProcess"));
								JSONArray dataSourceList = dataSourceSet.getJSONArray("dataSourceList");
								if (CollectionUtils.isNotEmpty(dataSourceList)) {
									for (Object dataSource : dataSourceList) {
										JSONObject dataSourceJson = (JSONObject) dataSource;
										processDataProcess(context,dataSourceJson.getJSONArray("dataSourceProcessors"));
									}
								}
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Walks the metadata field tree depth-first, adding one DTO per field with fullPath = parent
	 * path + "." + name, each parent before its sub-fields. A field's lang.description becomes
	 * both its description and its lang.description; a field without lang gets neither.
	 */
	private void flatMetadataFields(List<ApiDataFieldMetadataDTO> fieldMetadataDTOS,String path,JSONArray metadataFields) {
		if (CollectionUtils.isNotEmpty(metadataFields)) {
			for (Object metadataField : metadataFields) {
				JSONObject metadataFieldJson = (JSONObject) metadataField;
				JSONObject jsonObject = metadataFieldJson.getJSONObject("lang");
				ApiDataFieldMetadataDTO fieldMetadataDTO = new ApiDataFieldMetadataDTO();
				if (jsonObject != null) {
					JSONObject description = jsonObject.getJSONObject("description");
					MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
					// description must be present whenever lang is.
					multiLanguageDTO.setZh_CN(description.get("zh_CN"))
							.setEn_US(description.get("en_US"))
							.setZh_TW(description.get("zh_TW"));
					Map<String, MultiLanguageDTO> lang = Maps.newLinkedHashMapWithExpectedSize(1);
					lang.put("description",multiLanguageDTO);
					fieldMetadataDTO.setLang(lang);
					fieldMetadataDTO.setDescription(multiLanguageDTO);
				}
				fieldMetadataDTO.setFullPath(path+"."+metadataFieldJson.getString("name"));
				fieldMetadataDTOS.add(fieldMetadataDTO);
				flatMetadataFields(fieldMetadataDTOS,fieldMetadataDTO.getFullPath(),metadataFieldJson.getJSONArray("subFields"));
			}
		}
	}

	/**
	 * Post-processes the rendered layout array in place by component type. ATHENA_TABLE settings
	 * get translated option titles and processTable then handles the columns; CONTENT_QUERY_BUTTON
	 * buttons lose their configuration keys; FORM_LIST group members are validated and cleaned.
	 * Other types pass through untouched.
	 */
	private void processLayout(JSONObject context, JSONArray layout) {
		if (CollectionUtils.isNotEmpty(layout)) {
			for (Object o : layout) {
				JSONObject component = (JSONObject) o;
				String type = component.getString("type");
				if("ATHENA_TABLE".equals(type)){
					JSONObject setting = component.getJSONObject("setting");
					if(setting != null){
						if (!setting.isEmpty()) {
							// pathToData maps a column schema to its header translations: grouped
							// columns contribute their own lang.headerName, and a single-column
							// def contributes the def's lang.headerName under its column's schema.
							Map<String, JSONObject> pathToData = new HashMap<>();
							JSONArray columnDefs = component.getJSONArray("columnDefs");
							if (CollectionUtils.isNotEmpty(columnDefs)) {
								for (Object columnDef : columnDefs) {
									JSONObject columnDefJson = (JSONObject) columnDef;
									JSONArray columns = columnDefJson.getJSONArray("columns");
									if (CollectionUtils.isNotEmpty(columns)) {
										if (columns.size() > 1) {
											for (Object column : columns) {
												JSONObject columnJson = (JSONObject) column;
												JSONObject jsonObject = columnJson.getJSONObject("lang");
												if (jsonObject != null) {
													pathToData.put(columnJson.getString("schema"),jsonObject.getJSONObject("headerName"));
												}
											}
										}else {
											JSONObject columnJson = columns.getJSONObject(0);
											JSONObject jsonObject = columnDefJson.getJSONObject("lang");
											if (jsonObject != null) {
												pathToData.put(columnJson.getString("schema"),jsonObject.getJSONObject("headerName"));
											}
										}
									}
								}
							}
							JSONObject tableSetting = context.getJSONObject("tableSetting");
							// With no configured table setting, the component's own options are
							// translated and every count summary gets fixed three-locale labels
							// with a {} placeholder; otherwise the configured setting is
							// translated and its lang entries are copied onto the component's
							// setting through addSettingLang.
							if (tableSetting.isEmpty()) {
								JSONArray options = setting.getJSONArray("options");
								if (CollectionUtils.isNotEmpty(options)) {
									for (Object option : options) {
										JSONObject optionJson = (JSONObject) option;
										setSettingOption(optionJson,pathToData);
										JSONArray summaryTypes = optionJson.getJSONArray("summaryTypes");
										if (CollectionUtils.isNotEmpty(summaryTypes)) {
											for (Object summaryType : summaryTypes) {
												JSONObject summaryTypeJson = (JSONObject) summaryType;
												if("count".equals(summaryTypeJson.getString("type"))){
													Map<String, String> lang = Maps.newHashMapWithExpectedSize(3);
													lang.put(LOCALE_KEY[0],"共{}项");
													lang.put(LOCALE_KEY[1],"共{}項");
													lang.put(LOCALE_KEY[2],"{} items in total");
													Map<String, Map<String, String>>  keyLangMap = Maps.newLinkedHashMapWithExpectedSize(1);
													keyLangMap.put("description",lang);
													summaryTypeJson.put("lang",keyLangMap);
												}
											}
										}
									}
								}
							}else {
								JSONArray options = tableSetting.getJSONArray("options");
								if (CollectionUtils.isNotEmpty(options)) {
									for (Object option : options) {
										JSONObject optionJson = (JSONObject) option;
										if (optionJson.containsKey("lang")) {
											// Options that already have lang get placeholder
											// substitution; the others get a fresh title from
											// pathToData.
											regExLocale(optionJson,pathToData);
										}else {
											setSettingOption(optionJson,pathToData);
										}
										JSONArray orderList = optionJson.getJSONArray("orderList");
										if (CollectionUtils.isNotEmpty(orderList)) {
											for (Object order : orderList) {
												JSONObject orderJson = (JSONObject) order;
												regExLocale(orderJson,pathToData);
											}
										}
									}
								}
								addSettingLang(tableSetting,setting);
							}
						}
					}
					// Runs for every table, with or without a setting.
					processTable(context,component);
				}else if ("CONTENT_QUERY_BUTTON".equals(type)) {
					JSONArray queryButtons = component.getJSONArray("queryButtons");
					if(CollectionUtils.isNotEmpty(queryButtons)){
						for(Object queryButton:queryButtons){
							JSONObject queryButtonJson = (JSONObject) queryButton;
							// Only display data survives on query buttons: grid settings,
							// settings, submit type, operations, data-source set and submit
							// actions are removed.
							queryButtonJson.remove("gridSettings");
							queryButtonJson.remove("settings");
							queryButtonJson.remove("submitType");
							queryButtonJson.remove("operations");
							queryButtonJson.remove("dataSourceSet");
							queryButtonJson.remove("submitActions");
						}
					}
				}else if ("FORM_LIST".equals(type)) {
					JSONArray groupArray = component.getJSONArray("group");
					if (CollectionUtils.isNotEmpty(groupArray)) {
						for (Object group : groupArray) {
							JSONObject column = (JSONObject) group;
							// Row-operation targets are checked before the operations are dropped,
							// so a mismatch still fails the conversion.
							checkColumnsOperations(column);
							column.remove("operations");
							processSelect(column);
							checkHideRule(context,column);
							processSignOffProgress(column);
						}
					}

				}
			}
		}
	}

	/**
	 * For SIGN_OFF_PROGRESS components, the option whose value is "language" holds a title map
	 * keyed by the other options' values, and each other option with an entry gets lang.title from
	 * it. For example, a language option with title {approve: {...}} and an option approve give
	 * approve the lang {title: {...}}. When several language options exist, the last one is used.
	 */
	private void processSignOffProgress(JSONObject component) {
		String type = component.getString("type");
		if ("SIGN_OFF_PROGRESS".equals(type)) {
			JSONArray jsonArray = component.getJSONArray("options");
			if (CollectionUtils.isNotEmpty(jsonArray)) {
				JSONObject language = null;
				for (Object o : jsonArray) {
					JSONObject option = (JSONObject) o;
					if("language".equals(option.getString("value"))){
						language = option.getJSONObject("title");
					}
				}
				if(language != null && !language.isEmpty()){
					for (Object o : jsonArray) {
						JSONObject option = (JSONObject) o;
						if(!"language".equals(option.getString("value"))){
							JSONObject langValue = language.getJSONObject(option.getString("value"));
							if (langValue != null) {
								JSONObject lang = new JSONObject();
								lang.put("title",langValue);
								option.put("lang",lang);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For each operation attached in row mode, target must equal the last segment of the
	 * component's path and applyToField must equal its schema, else a BusinessException with code
	 * -1 is thrown. For example, path data.detail gives detail, so target detail passes and target
	 * data fails. path must be present whenever operations exist.
	 */
	private void checkColumnsOperations(JSONObject column) {
		JSONArray jsonArray = column.getJSONArray("operations");
		if(CollectionUtils.isNotEmpty(jsonArray)){
			String path = column.getString("path");
			String schema = column.getString("schema");
			String[] paths = path.split("\\.");
			path = paths[paths.length-1];
			for (Object operation : jsonArray) {
				JSONObject operationJson = (JSONObject) operation;
				JSONObject attach = operationJson.getJSONObject("attach");
				if(attach != null && "row".equals(attach.getString("mode"))){
					String target = attach.getString("target");
					if(!path.equals(target)){
						throw new BusinessException(-1,"Operation target:"+target+" component path:"+path+" not equal");
					}
					if(!schema.equals(attach.getString("applyToField"))){
						throw new BusinessException(-1,"Operation applyToField:"+attach.getString("applyToField")+" component schema: "+schema+" not equal");
					}
				}
			}
		}
	}

	/**
	 * A SELECT with a non-empty enumKey loses its inline options.
	 */
	private void processSelect(JSONObject component) {
		String type = component.getString("type");
		if ("SELECT".equals(type)) {
			String enumKey = component.getString("enumKey");
			if (StringUtils.isNotEmpty(enumKey)) {
				component.remove("options");
			}
		}

	}

	/**
	 * Applies description rules and cleans each table column. Rules keyed description-head or
	 * description-component are stored under the last segment of their path + "." + schema, e.g.
	 * path data.detail and schema qty give detail.qty, and a column matches when the table's own
	 * schema equals that segment. description-head texts of all matching columns in one def are
	 * joined per locale into the def's lang.description; description-component lang is merged into
	 * the column's lang.
	 */
	private void processTable(JSONObject context, JSONObject component) {
		JSONArray columnDefs = component.getJSONArray("columnDefs");
		Map<String, JSONObject> rulesMap = Maps.newHashMap();
		Object o = context.get("rules");
		if (o instanceof List<?>) {
			if (!((List) o).isEmpty()) {
				for (Map<String,Object> rule : (List<Map<String,Object>>)o) {
					JSONObject content = (JSONObject)rule.get("content");
					String key = content.getString("key");
					if ("description-head".equals(key) || "description-component".equals(key)) {
						String path = "";
						if (content.containsKey("path")) {
							path = content.get("path") == null ? "" : content.getString("path");
							if (path.contains(".")) {
								path=path.split("\\.")[path.split("\\.").length-1];
							}
						}
						rulesMap.put(path+"."+content.getString("schema"),content);
					}
				}
			}
		}
		String tableSchema = component.getString("schema");
		if (CollectionUtils.isNotEmpty(columnDefs)) {
			for (Object columnDef : columnDefs) {
				Map<String,StringBuilder> localToStr = Maps.newHashMapWithExpectedSize(3);
				JSONObject columnDefJson = (JSONObject) columnDef;
				columnDefJson.remove("operations");
				JSONArray columns = columnDefJson.getJSONArray("columns");
				for (Object column : columns) {
					JSONObject columnJson = (JSONObject) column;
					// Hide-rule and row-operation checks run before the column's operations are
					// removed.
					checkHideRule(context,columnJson);
					checkOperations(columnJson);
					processSignOffProgress(columnJson);
					columnJson.remove("operations");
					processSelect(columnJson);
					JSONObject rule = rulesMap.get(tableSchema+"."+columnJson.getString("schema"));
					if (rule != null) {
						String key = rule.getString("key");
						Object lang = rule.get("lang");
						if (lang instanceof JSONObject langJson) {
							if ("description-head".equals(key)) {
								JSONObject description = langJson.getJSONObject("description");
								for (String s : LOCALE_KEY) {
									// One builder per locale per column def, so two head columns
									// with zh_CN texts A and B give AB.
									StringBuilder sb = localToStr.computeIfAbsent(s, e -> new StringBuilder());
									sb.append(description.getString(s));
								}
							}else {
								JSONObject jsonObject = columnJson.getJSONObject("lang");
								if (jsonObject != null) {
									jsonObject.putAll(langJson);
								}else {
									columnJson.put("lang",langJson);
								}
							}
						}
					}
				}
				// Only defs that matched a description-head rule get a description.
				if(!localToStr.isEmpty()){
					JSONObject jsonObject = columnDefJson.getJSONObject("lang");
					if (jsonObject != null) {
						jsonObject.put("description",localToStr);
					}else {
						Map<String, Object> langMap = Maps.newHashMapWithExpectedSize(1);
						langMap.put("description",localToStr);
						columnDefJson.put("lang",langMap);
					}
				}
			}
		}
	}

	/**
	 * Copies lang and language entries from a configured setting (source) onto the component's
	 * setting (target), walking both trees together. Child objects pair by key and arrays of equal
	 * length pair by index. Arrays of different length pair each of the first min(length) target
	 * rows with source entries having the same value, e.g. source [a, b, c] and target [b, a] give
	 * b the lang of b and a the lang of a. Keys the target lacks are skipped.
	 */
	private void addSettingLang(JSONObject source,JSONObject target){
		for (Map.Entry<String, Object> entry : source.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if ("lang".equals(key) || "language".equals(key)) {
				continue;
			}
			if (value instanceof JSONObject) {
				JSONObject jsonObject = target.getJSONObject(key);
				if (jsonObject != null) {
					addSettingLang((JSONObject)value,jsonObject);
				}
			}else if (value instanceof JSONArray sourceArray) {
				JSONArray targetArray = target.getJSONArray(key);
				if(targetArray != null && targetArray.size() > 0){
					if (targetArray.size() == sourceArray.size()) {
						for (int i=0;i<sourceArray.size();i++) {
							Object o = sourceArray.get(i);
							if (o instanceof JSONObject) {
								JSONObject targetJsonObject = targetArray.getJSONObject(i);
								if (targetJsonObject != null) {
									addSettingLang((JSONObject)o,targetJsonObject);
								}
							}
						}
					}else {//这里要注意了 不确定是否有问题 还是大表替换小表
						int index = Math.min(targetArray.size(),sourceArray.size());
						for (int i = 0;i<index;i++) {
							Object targetRow = targetArray.get(i);
							if (targetRow instanceof JSONObject targetJsonObject) {
								for (Object o : sourceArray) {
									if (o instanceof JSONObject sourceJsonObject) {
										if(StringUtils.equals(sourceJsonObject.getString("value"),targetJsonObject.getString("value"))){
											addSettingLang(sourceJsonObject,targetJsonObject);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if (source.containsKey("lang")) {
			target.put("lang",source.get("lang"));
		}
		if (source.containsKey("language")) {
			target.put("language",source.get("language"));
		}
	}

	/**
	 * Groups rules whose key is hidden and whose trigger point is default by schema; rules without
	 * a trigger, with another trigger point, or whose content is not a JSONObject are skipped.
	 */
	private Map<String,List<JSONObject>> getCheckHideRule(Map<String, Object> result, String metadataName){
		Object list = result.get("rules");
		Map<String,List<JSONObject>> checkHideRule = Maps.newHashMap();
		if (list instanceof List<?>) {
			for (Map<String,Object> ruleMap : (List<Map<String,Object>>)list) {
				Object o = ruleMap.get("content");
				if (o instanceof JSONObject rule) {
					if("hidden".equals(rule.getString("key"))){
						JSONObject trigger = rule.getJSONObject("trigger");
						if (trigger == null) {
							continue;
						}
						if (!"default".equals(trigger.getString("point"))) {
							continue;
						}
						// A schema with several qualifying rules keeps all of them in their
						// original order.
						List<JSONObject> ruleList = checkHideRule.computeIfAbsent(rule.getString("schema"), e -> Lists.newArrayList());
						ruleList.add(rule);
					}
				}
			}
		}
		return checkHideRule;
	}

	/**
	 * When the page has a response data name and the component's schema has default hidden rules,
	 * at least one rule must have an empty path or exactly the component's path; otherwise
	 * conversion fails naming the schema, page name and path. For example, a rule for schema qty
	 * with path data.detail accepts a component at data.detail and rejects one at data.other.
	 */
	private void checkHideRule(JSONObject context,JSONObject component) {
		String metadataName = context.getString("metadataName");
		if (StringUtils.isEmpty(metadataName)) {
			return;
		}
		Object o = context.get("checkHideRule");
		if (o instanceof Map<?,?>) {
			Map<String,List<JSONObject>> schemaToRule = (Map<String, List<JSONObject>>)o;
			if (schemaToRule.isEmpty()) {
				return;
			}
			String schema = component.getString("schema");
			String path = component.getString("path");
			List<JSONObject> rules = schemaToRule.get(schema);
			if (CollectionUtils.isNotEmpty(rules)) {
				boolean flag = false;
				for (JSONObject rule : rules) {
					String rulePath = rule.getString("path");
					if (StringUtils.isEmpty(rulePath) || rulePath.equals(path)) {
						flag = true;
						break;
					}
				}
				if(!flag){
					throw new RuntimeException("隐藏规则schema:"+schema+"在"+context.getString("pageName")+"不生效，请新增或修改同样的规则,path为:"+path);
				}
			}
		}
	}

	/**
	 * Joins metadataName with paths from index 1 on, replacing the first segment: metadataName m
	 * and paths x, y, z give m.y.z.
	 */
	private String getHidePath(String metadataName,String[] paths){
		StringBuilder result = new StringBuilder();
		result.append(metadataName);
		for(int i=1;i<paths.length;i++){
			result.append(".").append(paths[i]);
		}
		return result.toString();
	}

	private JSONObject getDetailDsl(String locale, JSONObject dataSourcesJO, PageView pageView,String pageType) {
		// Builds the preview request for pageType, which also sets the thread-local action id, and
		// returns the rendered DSL.
		PagePreviewReq param = initPagePreviewReq(pageView,pageType, dataSourcesJO);
		JSONObject dsl = getTagTransformDsl(param, locale);
		return dsl;
	}

	/**
	 * Sets the page code, the Activity domain and type charge for project-detail or performer
	 * otherwise, then picks the action id. Without a project it comes from the first data-source
	 * name of the first data state's dataFilter; with a project it comes from the first entry of
	 * dataSourcesJO. The id is also stored in ACTION_ID_LOCAL and the source's metadata fields are
	 * collected; with no data states, or no data sources, neither happens.
	 */
	private PagePreviewReq initPagePreviewReq(PageView pageView,String pageType, JSONObject dataSourcesJO){
		PagePreviewReq param = new PagePreviewReq();
		param.setTaskCode(pageView.getCode());
		param.setDomain("Activity");
		param.setType("project-detail".equals(pageType) ? "charge" : "performer");
		param.setPageCode(pageType);
		if(StringUtils.isEmpty(pageView.getProject())) {
			//取第一个数据状态的第一个数据源获取actionId
			Map<String,Object> pages = pageView.getPages();
			JSONObject pageJO = JSONObject.parseObject(JSONObject.toJSONString(pages));
			JSONObject projectDetailJO = pageJO.getJSONObject(pageType);
			JSONArray dataStates = projectDetailJO.getJSONArray("dataStates");
			if (CollectionUtils.isNotEmpty(dataStates)) {
				// The chain dataStates[0].dataFilter.dataSourceNames[0] must be present, and the
				// named source must exist in dataSourcesJO.
				String dataSourceName = dataStates.getJSONObject(0).getJSONObject("dataFilter").getJSONArray("dataSourceNames").getString(0);
				JSONObject dataSource = dataSourcesJO.getJSONObject(dataSourceName);
				String actionId = dataSource.getString("actionId");
				param.setActionId(actionId);
				TagTransformDslController.ACTION_ID_LOCAL.set(param.getActionId());
				collectMetadataField(dataSource.getJSONArray("metadataFields"));
			}
		}else {
			if (!dataSourcesJO.isEmpty()) {
				JSONObject dataSource = dataSourcesJO.getJSONObject(dataSourcesJO.entrySet().iterator().next().getKey());
				String actionId = dataSource.getString("actionId");
				param.setActionId(actionId);
				TagTransformDslController.ACTION_ID_LOCAL.set(param.getActionId());
				collectMetadataField(dataSource.getJSONArray("metadataFields"));
			}
		}
		return param;
	}

	private JSONObject getBasicDataDsl(PagePreviewReq param, JSONObject dataSourcesJO, String locale) {
		// Changes param: the page code becomes basic-data and the action id becomes that of the
		// first data source.
		param.setPageCode("basic-data");
		if (!dataSourcesJO.isEmpty()) {
			JSONObject dataSource = dataSourcesJO.getJSONObject(dataSourcesJO.entrySet().iterator().next().getKey());
			String actionId = dataSource.getString("actionId");
			param.setActionId(actionId);
			TagTransformDslController.ACTION_ID_LOCAL.set(param.getActionId());
			collectMetadataField(dataSource.getJSONArray("metadataFields"));

			return getTagTransformDsl(param, locale, "BM-SDSC");
		}
		return null;
	}
	/**
	 * Appends one DTO per metadata field to the thread-local METADATA_FIELDS list, creating it on
	 * first use. fullPath is the name alone when path is empty, else path + "." + name, e.g. path
	 * detail and name qty give detail.qty; getExtFields later prefixes these with the response
	 * path. Only fields with dataType object are descended into, through subFields.
	 */
	private void collectMetadataField(JSONArray metadataFields){
		if (CollectionUtils.isNotEmpty(metadataFields)) {
			List<ApiDataFieldMetadataDTO> list = TagTransformDslController.METADATA_FIELDS.get();
			if (list == null) {
				list = new ArrayList<>();
				TagTransformDslController.METADATA_FIELDS.set(list);
			}
			for (Object metadataField : metadataFields) {
				JSONObject jo = (JSONObject) metadataField;
				ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = new ApiDataFieldMetadataDTO();
				String path = jo.getString("path");
				if(StringUtils.isEmpty(path)){
					apiDataFieldMetadataDTO.setFullPath(jo.getString("name"));
				}else {
					apiDataFieldMetadataDTO.setFullPath(path+"."+jo.getString("name"));
				}
				JSONObject lang = jo.getJSONObject("lang");
				if (lang != null) {
					MultiLanguageDTO description = lang.getObject("description", MultiLanguageDTO.class);
					apiDataFieldMetadataDTO.setDescription(description);
				}
				list.add(apiDataFieldMetadataDTO);
				String dataType = jo.getString("dataType");
				if ("object".equals(dataType)) {
					JSONArray subFields = jo.getJSONArray("subFields");
					collectMetadataField(subFields);
				}
			}
			TagTransformDslController.METADATA_FIELDS.set(list);
		}
	}

	/**
	 * 报告旧页面转dsl
	 * @param code activityCode
	 */
	@Override
	public Boolean reportTagTransformDsl(String code,String locale) {

		Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(code);
		// Any _pageModel other than dsl passes, so a report is converted once until
		// reportUiBootRecover sets it back to pageView.
		Assert.isTrue(!"dsl".equals(neo4jActivity.get_pageModel()),"非uiboot模式");

		neo4jActivity.set_pageModel("dsl");
		neo4jActivity.setFromUiBoot(true);
		// Builds the converted config in memory; nothing is stored until the type check passes.
		ActivityConfig newActivityConfig = doReportTransform(code,locale);

		judgeTypeIsSupport(JSONObject.toJSONString(newActivityConfig.getPages()));

		// The stored config is read again for the backup and kept under code_bak and
		// application_bak; the converted copy, whose id was cleared, is then inserted as a new
		// document under the original code.
		ActivityConfig oldActivityConfig = activityConfigsMongoDao.selectByCode(code);
		oldActivityConfig.setCode(oldActivityConfig.getCode() + "_bak");
		oldActivityConfig.setApplication(oldActivityConfig.getApplication() + "_bak");
		activityConfigsMongoDao.save(oldActivityConfig);
		activityConfigsMongoDao.insert(newActivityConfig);
		neo4jActivityService.upsert(neo4jActivity);
		return true;
	}

	@Override
	@NotNull
	public ActivityConfig doReportTransform(String code, String locale) {
		ActivityConfig newActivityConfig = activityConfigsMongoDao.selectByCode(code);
		Assert.isTrue(newActivityConfig != null,code + " 不存在");
		JSONObject pages = JSONObject.parseObject(JSONObject.toJSONString(newActivityConfig.getPages()));
		String actionId = null;
		JSONObject conditionDetailJO = pages.getJSONObject("condition-detail");
		checkOperations(conditionDetailJO);
		//取actionId
		try {
			actionId = conditionDetailJO.getJSONArray("submitActions").getJSONObject(0).getString("actionId");
			Assert.isTrue(StringUtils.isNotBlank(actionId),"没有actionId");
		}catch (Exception e) {
			throw new RuntimeException("actionId获取失败");
		}
		PagePreviewReq param = new PagePreviewReq();
		param.setTaskCode(code);
		param.setType("performer");
		param.setDomain("Statement");
		param.setPageCode("condition-detail");
		param.setActionId(actionId);
		// filterColumnDef reads the action metadata for this id from the thread-local.
		TagTransformDslController.ACTION_ID_LOCAL.set(param.getActionId());
		JSONObject conditionDetail = getTagTransformDsl(param, locale);
		log.info("conditionDetail:" + conditionDetail.toJSONString());

		//layout一定是个数组 数组里面可能是数组对象也可以是组件对象

		List<AbstractComponent> res = getLayout(conditionDetail,"condition-detail");
		pages.getJSONObject("condition-detail").put("layout",res);
		newActivityConfig.setPages(pages);
		newActivityConfig.setId(null);
		return newActivityConfig;
	}

	/**
	 * Builds one UI element with a fresh random code for the given page. Operations and submit
	 * actions come from the page JSON, with a page-level submitType copied onto every submit
	 * action. The layout comes from the DSL through getLayout, or is empty when dsl is null, as
	 * for customised pages.
	 */
	private PageUIElement createElement(ActivityConfig activityConfig, JSONObject browseJO, JSONObject dsl,String pageType) {
		PageUIElement pageUIElement = new PageUIElement();
		pageUIElement.setActivityId(activityConfig.getCode());
		pageUIElement.setCode(IdUtil.fastSimpleUUID());
		pageUIElement.setApplication(activityConfig.getApplication());
		ElementsDsl elementsDsl = new ElementsDsl();
		JSONArray operations = checkOperations(browseJO);
		elementsDsl.setOperations(operations);
		if (browseJO.containsKey("submitActions")) {
			elementsDsl.setSubmitActions(
					JSONObject.parseObject(
							browseJO.getJSONArray("submitActions").toJSONString(),
							new TypeReference<List<TmAction>>(){}
					)
			);
			if (browseJO.containsKey("submitType")) {
				for (TmAction submitAction : elementsDsl.getSubmitActions()) {
					submitAction.setSubmitType(browseJO.get("submitType"));
				}
			}
		}

		if (dsl != null) {
			List<AbstractComponent> res = getLayout(dsl,pageType);
			elementsDsl.setLayout(res);
		}else {
			elementsDsl.setLayout(new ArrayList<>());
		}
		if (browseJO.containsKey("gridSettings")) {
			// gridSettings is copied as a list of maps.
			elementsDsl.setGridSettings(JSONObject.parseObject(JSONObject.toJSONString(browseJO.get("gridSettings")), new TypeReference<List<Map<String, Object>>>() {}));
		}

		pageUIElement.setElements(elementsDsl);
		pageUIElement.setPageCode(pageType);
		return pageUIElement;
	}

	/**
	 * 取出jo中的operations
	 * @param jo 页面或组件
	 */
	private static JSONArray checkOperations(JSONObject jo) {
		// The returned value is the operations array of jo as it stands, null when the key is
		// absent.
		JSONArray operations = jo.getJSONArray("operations");
		if (CollectionUtil.isNotEmpty(operations)) {
			for (Object operation : operations) {
				JSONObject operationJO = (JSONObject) operation;

				if ("openwindow".equals(operationJO.getString("operate")) &&
						Arrays.asList("BUTTON_GROUP","UIBOT_BUTTON_GROUP").contains(operationJO.getString("applyToField"))
						&& operationJO.get("openWindowDefine") != null) {
				}
			}
		}
		return operations;
	}

	/**
	 * 将dsl中的layout转为组件列表并处理国际化
	 * @param dsl dsl
	 * @param type 页面类型
	 * @return 组件列表
	 */
	private List getLayout(JSONObject dsl, String type) {
		// browse-page and basic-data parse each layout entry separately, condition-detail parses
		// the array at once, and any other type keeps top-level components as they are and filters
		// only content.group. filterColumnDef runs without context in every case, so no data-state
		// metadata or localMap is used. Returns an empty list when dsl has no layout.
		List<Object> res = new ArrayList<>();
		if (dsl.containsKey("layout")) {
			if ("browse-page".equals(type) || "basic-data".equals(type)) {
				List<AbstractComponent> layout = dsl.getJSONArray("layout").stream().map(l -> {
					JSONObject lo = (JSONObject) l;
					return JSONObject.parseObject(
							lo.toJSONString(),
							new TypeReference<AbstractComponent>(){}
					);
				}).collect(Collectors.toList());
						filterColumnDef(null,layout,type);
				return layout;
			}
			else if ("condition-detail".equals(type)) {
				List<AbstractComponent> acList = JSONObject.parseObject(
						dsl.getJSONArray("layout").toJSONString(),
						new TypeReference<List<AbstractComponent>>() {
						}
				);
				acList = filterColumnDef(null,acList,type);
				return acList;
			}
			else {
				res = dsl.getJSONArray("layout").stream().map(l -> {
					AbstractComponent abstractComponent = JSONObject.parseObject(JSONObject.toJSONString(l), AbstractComponent.class);
					if (abstractComponent.getContent() != null) {
						LayoutContent content = abstractComponent.getContent();
						if (CollectionUtils.isNotEmpty(content.getGroup())) {
							List<AbstractComponent> acList =JSONObject.parseObject(JSONObject.toJSONString(content.getGroup()), new TypeReference<List<AbstractComponent>>() {});
							acList = filterColumnDef(null,acList,type);
							// The filtered group is written back as plain maps because
							// content.group holds maps.
							content.setGroup(JSONObject.parseObject(JSONObject.toJSONString(acList), new TypeReference<List<Map<String, Object>>>(){}));
						}
					}
					return abstractComponent;
				}).collect(Collectors.toList());
			}
		}

		return res;
	}

	/**
	 * Filters the layout with the data-state context and reorders it: components other than
	 * FORM_LIST and ATHENA_TABLE come first in their original order, then FORM_LIST and
	 * ATHENA_TABLE in theirs, so title, table, button becomes title, button, table. On a
	 * start-project page ACTIVITY_TITLE, CONTENT_QUERY_BUTTON and SIGN_OFF_PROGRESS_LINK are
	 * dropped. The filter adds to finalRes as a side effect and relies on the sequential stream to
	 * keep order.
	 */
	public List<Object> getTaskLayout(JSONObject context,JSONObject dsl,String pageCode,Boolean startProjectFlag) {
		JSONArray layouts = dsl.getJSONArray("layout");
		List<Object> finalRes = new ArrayList<>();
		List<AbstractComponent> acList =JSONObject.parseObject(layouts.toJSONString(),new TypeReference<List<AbstractComponent>>(){});
		List<AbstractComponent> abstractComponents = filterColumnDef(context,acList,pageCode);
		List<Object> layoutList = abstractComponents.stream().filter(la->{
			String t = la.getType();
			if("FORM_LIST".equals(t) || "ATHENA_TABLE".equals(t)){
				return true;
			}
			if(startProjectFlag && ("ACTIVITY_TITLE".equals(t) || "CONTENT_QUERY_BUTTON".equals(t) || "SIGN_OFF_PROGRESS_LINK".equals(t))){//解决发起项目页面转换的问题
				return false;
			}
			finalRes.add(la);
			return false;
		}).collect(Collectors.toList());
		finalRes.addAll(layoutList);
		return finalRes;
	}

	/**
	 * Assigns fullPath = path + "." + data_name recursively down the field tree, overwriting any
	 * earlier value.
	 */
	private void processMetadataPath(String path,List<ApiDataFieldMetadataDTO> detailList){
		if (CollectionUtils.isNotEmpty(detailList)) {
			for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : detailList) {
				apiDataFieldMetadataDTO.setFullPath(path+"."+apiDataFieldMetadataDTO.getData_name());
				List<ApiDataFieldMetadataDTO> field = apiDataFieldMetadataDTO.getField();
				processMetadataPath(apiDataFieldMetadataDTO.getFullPath(),field);
			}
		}
	}

	/**
	 * When context names a flatData field, lifts that response child's sub-fields one level: each
	 * gets fullPath = response data_name + "." + its data_name, replaces any response field with
	 * the same path, and is appended to the response fields. For example, response resp with child
	 * detail holding qty adds resp.qty. The lifted objects are the ones held under detail, so
	 * their paths change there too. Nothing is lifted when no child matches.
	 */
	private void flatDataService(JSONObject context,ActionMetaData actionMetaData) {
		String flatData = context.getString("flatData");
		List<ApiDataFieldMetadataDTO> detailList = new ArrayList<>();
		if (StringUtils.isNotBlank(flatData)) {
			ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
			List<ApiDataFieldMetadataDTO> fieldMetadataDTOS = responseObject.getField();
			for (ApiDataFieldMetadataDTO fieldMetadataDTO : fieldMetadataDTOS) {
				String dataName = fieldMetadataDTO.getData_name();
				if (flatData.equals(dataName)) {
					detailList = fieldMetadataDTO.getField();
					break;
				}
			}
			processMetadataPath(responseObject.getData_name(),detailList);
			Set<String> pathSet = new HashSet<>();
			for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : detailList) {
				pathSet.add(apiDataFieldMetadataDTO.getFullPath());
			}
			fieldMetadataDTOS.removeIf(e -> pathSet.contains(e.getFullPath()));
			fieldMetadataDTOS.addAll(detailList);
		}
	}

	/**
	 * 过滤特殊type组件  及其文本国际化转换
	 * @param context 父数据源多级根据路径拼接schema
	 * @param acList acList
	 * @param pageCode 页面编码
	 * @return 转换后的结构
	 */
	private List<AbstractComponent> filterColumnDef(JSONObject context,List<AbstractComponent> acList,String pageCode) {
		//查是否能根据actionId查到metaData

		ActionMetaData actionMetaData = actionService.getActionMetaData(TagTransformDslController.ACTION_ID_LOCAL.get());
		// Metadata for the action in ACTION_ID_LOCAL is fetched twice. fields feeds group-tag
		// names and the header labels of top-level forms and multi-column defs; originalFields
		// feeds table titles, nested form groups, column fills and order-field lookups.
		ActionMetaData originalActionMetaData = actionService.getActionMetaData(TagTransformDslController.ACTION_ID_LOCAL.get());
		if (context != null) {
			// Must run before flatField so the lifted fields appear in the flat lists.
			flatDataService(context, actionMetaData);
			flatDataService(context, originalActionMetaData);
		}
		List<ApiDataFieldMetadataDTO> fields = actionMetaData.getResponse_object().getField();
		List<ApiDataFieldMetadataDTO> originalFields = originalActionMetaData.getResponse_object().getField();
		fields = flatField(fields);
		originalFields = flatField(originalFields);
		if (context != null) {
			Object o = context.get("metadataFields");
			if (o instanceof List<?>) {
				List<ApiDataFieldMetadataDTO> virList = (List<ApiDataFieldMetadataDTO>)o;
				// Data-state fields go first in both lists, so lookups that stop at the first
				// matching path prefer them; originalFields gets JSON copies, so description
				// changes in one list do not reach the other's entries.
				fields.addAll(0,virList);
				List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = JSON.parseArray(JSON.toJSONString(virList), ApiDataFieldMetadataDTO.class);
				originalFields.addAll(0,apiDataFieldMetadataDTOS);
			}
		}
		// The first getExtFields call consumes METADATA_FIELDS, so only fields receives the
		// collected data-source fields; the second call adds only the fixed system fields to
		// originalFields.
		fields.addAll(getExtFields(actionMetaData.getResponse_object().getFullPath()));
		originalFields.addAll(getExtFields(actionMetaData.getResponse_object().getFullPath()));
		// GROUP tag names replace metadata descriptions in fields only.
		groupTagLangUpdate(fields,pageCode);
		attachmentLangUpdate(acList,fields,originalFields,actionMetaData.getResponse_object().getFullPath());
		if (context != null) {
			Map<String, MultiLanguageDTO> localMap = Maps.newHashMap();
			// localMap maps any locale's description text to the full translation set, fields
			// first and first entry winning; formListHandle uses it for EOC_SELECT headers.
			initLocalMap(localMap, fields);
			initLocalMap(localMap, originalFields);
			context.put("localMap",localMap);
		}
		for (AbstractComponent abstractComponent : acList) {
			if ("FORM_LIST".equals(abstractComponent.getType())) {
				List<Map<String, Object>> group = abstractComponent.getGroup();
				abstractComponent.setOperations(null);
				formListHandle(context,group,fields,originalFields,actionMetaData.getResponse_object().getFullPath());
			}else if ("ATHENA_TABLE".equals(abstractComponent.getType())) {
				athenaTableHandle(pageCode,abstractComponent,fields,originalFields,actionMetaData.getResponse_object().getFullPath());
			}else if ("FORM_OPERATION_EDITOR".equals(abstractComponent.getType())) {
				// Handled like a table but without a page code, so the header tag lookups for it
				// use no tag type.
				athenaTableHandle(null,abstractComponent,fields,originalFields,actionMetaData.getResponse_object().getFullPath());
			}
		}
		return acList;
	}

	/**
	 * Registers each description under its zh_CN, zh_TW and en_US texts; a missing locale is
	 * registered under the string "null", and existing keys are kept on duplicates.
	 */
	private void initLocalMap(Map<String, MultiLanguageDTO> localMap,List<ApiDataFieldMetadataDTO> fields) {
		for (ApiDataFieldMetadataDTO field : fields) {
			MultiLanguageDTO description = field.getDescription();
			if (description != null) {
				localMap.putIfAbsent(String.valueOf(description.getZh_CN()),description);
				localMap.putIfAbsent(String.valueOf(description.getZh_TW()),description);
				localMap.putIfAbsent(String.valueOf(description.getEn_US()),description);
			}
		}
	}

	private void attachmentLangUpdate(List<AbstractComponent> acList,List<ApiDataFieldMetadataDTO> fields,List<ApiDataFieldMetadataDTO> originalFields,String fullPath) {
		// 从CONTENT_QUERY_BUTTON组件的dataProcess/dataSourceProcessors中取paras.configs，
		// 把config的description作为targetSchema对应字段的国际化
		List<AbstractComponent> contentQueryButtonList = acList.stream().filter(a -> "CONTENT_QUERY_BUTTON".equals(a.getType())).collect(Collectors.toList());

		ObjectMapper objectMapper = new ObjectMapper();
		try {
			for (AbstractComponent abstractComponent : contentQueryButtonList) {
				String jsonString = JSONObject.toJSONString(abstractComponent);
				JsonNode rootNode = objectMapper.readTree(jsonString);

				List<JsonNode> jsonNodes = new ArrayList<>();
				// JsonUtil.getNode collects the nodes under dataProcess and dataSourceProcessors
				// keys; each one is iterated as a list of processors.
				JsonUtil.getNode(rootNode, Arrays.asList("dataProcess", "dataSourceProcessors"), jsonNodes);

				for (JsonNode jsonNode : jsonNodes) {
					for (JsonNode node : jsonNode) {
						JsonNode paras = node.get("paras");
						if (paras != null && paras.has("configs")) {
							JsonNode configs = paras.get("configs");
							if (configs != null) {
								for (JsonNode config : configs) {
									if (config.has("targetSchema") && config.has("description")) {
										String schema = config.get("targetSchema").textValue();
										JsonNode description = config.get("description");
										if (description.has("language")) {
											JsonNode language = description.get("language");
											String titleLang = language.get("title").toString();
											ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = new ApiDataFieldMetadataDTO();
											// The translation path is the response path plus
											// targetSchema, e.g. resp and file give resp.file, and
											// the same DTO replaces any entry with that path in
											// both lists.
											apiDataFieldMetadataDTO.setFullPath(fullPath + "." + schema);
											MultiLanguageDTO multiLanguageDTO = JSONObject.parseObject(titleLang, MultiLanguageDTO.class);
											apiDataFieldMetadataDTO.setDescription(multiLanguageDTO);
											addNoRepeatApiDataFieldMetadataDTO(fields, apiDataFieldMetadataDTO);
											if (CollectionUtils.isNotEmpty(originalFields)) {
												addNoRepeatApiDataFieldMetadataDTO(originalFields, apiDataFieldMetadataDTO);
											}
										}
									}
								}
							}
						}
					}
				}

			}
		}catch (Exception e){
			// Any parse or lookup failure stops the whole conversion.
			log.error(String.format("attachmentLangUpdate exception:%s", e.getMessage()), e);
			throw new RuntimeException(e);
		}
	}



	/**
	 * Removes every entry with the same fullPath before appending, so the path appears once after
	 * the call; every entry needs a non-null fullPath.
	 */
	private void addNoRepeatApiDataFieldMetadataDTO(List<ApiDataFieldMetadataDTO> fields, ApiDataFieldMetadataDTO apiDataFieldMetadataDTO) {
		fields.removeIf(e -> e.getFullPath().equals(apiDataFieldMetadataDTO.getFullPath()));
		fields.add(apiDataFieldMetadataDTO);
	}

	/**
	 * Replaces field descriptions with translated GROUP tag names. Tags are read by the task code
	 * in CODE_LOCAL and a type derived from the page code: performer for task-detail, charge for
	 * project-detail, none otherwise. The task relation's action matching ACTION_ID_LOCAL links
	 * response attributes to tag ids, and a field takes the tag's lang.name when its fullPath
	 * equals such an attribute. If an attribute carries several matching tags, the last one wins.
	 */
	private void groupTagLangUpdate(List<ApiDataFieldMetadataDTO> fields,String pageCode){
		// Clears any collected data-source fields left in the thread-local; the first getExtFields
		// call has already consumed them.
		TagTransformDslController.METADATA_FIELDS.remove();
		String code = TagTransformDslController.CODE_LOCAL.get();
		TaskRelation taskRelation = taskRelationMongoDao.selectByTaskCode(code);
		String type = null;
		if("task-detail".equals(pageCode)){
			type = "performer";
		}else if("project-detail".equals(pageCode)){
			type = "charge";
		}
		List<AdTag> adTags = adTagMongoDao.selectByTaskCodeAndCategory(code,"GROUP",type);
		if (CollectionUtils.isEmpty(adTags)) {
			return;
		}


		HashMap<Long, AdTag> idTagMap = new HashMap<>();
		adTags.forEach(a -> idTagMap.put(a.getId(),a));

		Map<String,AdTag> pathTagMap = new HashMap<>();
		List<TaskAction> actions = taskRelation.getActions();
		for (TaskAction action : actions) {
			if (action.getActionId().equals(TagTransformDslController.ACTION_ID_LOCAL.get())) {
				LinkedList<Field> responseFields = action.getResponse();
				for (Field responseField : responseFields) {
					if (!CollectionUtils.isEmpty(responseField.getTags())) {
						for (Long tagId : responseField.getTags()) {
							if (idTagMap.containsKey(tagId)) {
								pathTagMap.put(responseField.getAttr(), idTagMap.get(tagId));
							}
						}
					}
				}
			}
		}

		for (ApiDataFieldMetadataDTO field : fields) {
			AdTag adTag = pathTagMap.get(field.getFullPath());
			if (adTag != null) {
				Map<String, Map<String, String>> lang = adTag.getLang();
				if (lang != null) {
					Map<String, String> nameLang = lang.get("name");
					if (nameLang != null && nameLang.size() > 0) {
						MultiLanguageDTO multiLanguageDTO = JSONObject.parseObject(JSONObject.toJSONString(nameLang),MultiLanguageDTO.class);
						field.setDescription(multiLanguageDTO);
					}
				}
			}
		}
	}

	/**
	 * Returns the collected data-source fields, prefixed in place with fullPath (resp and
	 * detail.qty give resp.detail.qty), followed by eleven fixed system fields under fullPath with
	 * three-locale descriptions. METADATA_FIELDS is removed afterwards, so a second call returns
	 * only the fixed fields.
	 */
	public List<ApiDataFieldMetadataDTO> getExtFields(String fullPath) {
		ArrayList<ApiDataFieldMetadataDTO> res = new ArrayList<>();
		//处理执行者名称字段转换
		List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = TagTransformDslController.METADATA_FIELDS.get();
		if(apiDataFieldMetadataDTOS!=null){
			for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : apiDataFieldMetadataDTOS) {
				apiDataFieldMetadataDTO.setFullPath(fullPath+"."+apiDataFieldMetadataDTO.getFullPath());
				res.add(apiDataFieldMetadataDTO);
			}
		}
		TagTransformDslController.METADATA_FIELDS.remove();


		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO1 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO1.setFullPath(fullPath+ ".activity__performerName");
		MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("执行者名称");
		multiLanguageDTO.setZh_TW("執行者名稱");
		multiLanguageDTO.setEn_US("Performer name");
		apiDataFieldMetadataDTO1.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO1);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO2 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO2.setFullPath(fullPath+ ".activity__backLog__data");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("任务进展状态");
		multiLanguageDTO.setZh_TW("任務進展狀態");
		multiLanguageDTO.setEn_US("Mission status");
		apiDataFieldMetadataDTO2.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO2);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO3 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO3.setFullPath(fullPath+ ".activity__planEndTime");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("计划完成日期");
		multiLanguageDTO.setZh_TW("計劃完成日期");
		multiLanguageDTO.setEn_US("Planned completion date");
		apiDataFieldMetadataDTO3.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO3);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO4 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO4.setFullPath(fullPath+ ".activity__approval__state");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("签核");
		multiLanguageDTO.setZh_TW("簽核");
		multiLanguageDTO.setEn_US("approval state");
		apiDataFieldMetadataDTO4.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO4);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO5 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO5.setFullPath(fullPath+ ".activity__data__status");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("流转状态");
		multiLanguageDTO.setZh_TW("流轉狀態");
		multiLanguageDTO.setEn_US("Flow Status");
		apiDataFieldMetadataDTO5.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO5);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO6 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO6.setFullPath(fullPath+ ".activity__endTime");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("实际完成日期");
		multiLanguageDTO.setZh_TW("任務結束時間");
		multiLanguageDTO.setEn_US("task end time");
		apiDataFieldMetadataDTO6.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO6);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO7 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO7.setFullPath(fullPath+ ".activity__startTime");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("实际开始日期");
		multiLanguageDTO.setZh_TW("任務開始時間");
		multiLanguageDTO.setEn_US("task start time");
		apiDataFieldMetadataDTO7.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO7);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO8 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO8.setFullPath(fullPath+ ".activity__readCount");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("已读次数");
		multiLanguageDTO.setZh_TW("已讀次數");
		multiLanguageDTO.setEn_US("read count");
		apiDataFieldMetadataDTO8.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO8);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO9 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO9.setFullPath(fullPath+ ".activity__prePerformer_Name");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("执行者名称");
		multiLanguageDTO.setZh_TW("執行者名稱");
		multiLanguageDTO.setEn_US("Performer name");
		apiDataFieldMetadataDTO9.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO9);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO10 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO10.setFullPath(fullPath+ ".activity__prePerformer_Id");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("执行者名称");
		multiLanguageDTO.setZh_TW("執行者名稱");
		multiLanguageDTO.setEn_US("Performer name");
		apiDataFieldMetadataDTO10.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO10);

		ApiDataFieldMetadataDTO apiDataFieldMetadataDTO11 = new ApiDataFieldMetadataDTO();
		apiDataFieldMetadataDTO11.setFullPath(fullPath + ".check_result");
		multiLanguageDTO = new MultiLanguageDTO<>();
		multiLanguageDTO.setZh_CN("检查结果");
		multiLanguageDTO.setZh_TW("檢查結果");
		multiLanguageDTO.setEn_US("Check Result");
		apiDataFieldMetadataDTO11.setDescription(multiLanguageDTO);
		res.add(apiDataFieldMetadataDTO11);

		return res;
	}

	/**
	 * Flattens the field tree depth-first, each object field followed by its sub-fields; every
	 * field needs a data_type. The returned list is new, so callers can add to it without touching
	 * the metadata's own list.
	 */
	private List<ApiDataFieldMetadataDTO> flatField(List<ApiDataFieldMetadataDTO> fields){
		List<ApiDataFieldMetadataDTO> res = new ArrayList<>();
		for (ApiDataFieldMetadataDTO field : fields) {
			res.add(field);
			if (field.getData_type().equals("object")) {
				res.addAll(flatField(field.getField()));
			}
		}
		return res;
	}

	/**
	 * Attaches translations to a table or operation editor. Paths become path + "." + schema, and
	 * when that does not start with actionPath + ".", its first segment is replaced: data.detail
	 * and list with actionPath resp give resp.detail.list, and a null path gives resp.list. The
	 * title comes from originalFields; defs holding button groups or status components are
	 * removed; enum keys become options; headers come from a GROUP tag or fields; columns and
	 * order fields are translated from originalFields.
	 */
	private void athenaTableHandle(String pageCode,AbstractComponent abstractComponent,List<ApiDataFieldMetadataDTO> fields,List<ApiDataFieldMetadataDTO> originalFields,String actionPath) {
		String tableTitle = abstractComponent.getTableTitle();
		String type = null;
		if("project-detail".equals(pageCode)){
			type = "charge";
		}else if("task-detail".equals(pageCode)){
			type = "performer";
		}
		if (StringUtils.isNotBlank(tableTitle)) {
			String path = abstractComponent.getPath();
			String schema = abstractComponent.getSchema();
			String fullPath = path + "." + schema;
			if (!fullPath.startsWith(actionPath + ".")) {
				fullPath = actionPath + fullPath.substring(fullPath.indexOf("."));
			}
			for (ApiDataFieldMetadataDTO field : originalFields) {
				if (field.getFullPath().equals(fullPath)) {
					MultiLanguageDTO description = field.getDescription();
					Map<String, MultiLanguageDTO> lang = abstractComponent.getLang();
					if (lang == null) {
						lang = new HashMap<>();
					}
					lang.put("tableTitle",description);
					abstractComponent.setLang(lang);
					break;
				}
			}
		}
		List<GirdColumnDef> columnDefs = abstractComponent.getColumnDefs();
		if (CollectionUtil.isNotEmpty(columnDefs)) {
			Iterator<GirdColumnDef> iterator = columnDefs.iterator();
			while (iterator.hasNext()) {
				GirdColumnDef next = iterator.next();
				String jsonString = JSONObject.toJSONString(next);
				// A substring test on the serialised def, so a button group nested anywhere inside
				// it removes the whole def.
				if (jsonString.contains("BASE_DATA_MANAGER_STATUS") || jsonString.contains("UIBOT_BUTTON_GROUP") || jsonString.contains("BUTTON_GROUP")) {
					iterator.remove();
					continue;
				}
				List<AbstractComponent> columns = next.getColumns();
				String enumKey = next.getEnumKey();
				if (!StringUtils.isEmpty(enumKey)) {
					StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectByEnumKey(enumKey);
					if (standardDictionaryPO != null) {
						next.setDictionaryKey(standardDictionaryPO.getKey());
						List<DictionaryValue> dictionaryValues = StandardValeUtils.valuesConvert(standardDictionaryPO.getValues());
						List<DictionaryTitle> options = dictionaryValues.stream().map(d -> DictionaryTitle.create(d))
								.collect(Collectors.toList());
						next.setOptions(JSONObject.parseObject(JSONObject.toJSONString(options),new TypeReference<List<Map<String, Object>>>(){}));
					}
				}
				if (CollectionUtil.isNotEmpty(columns)) {
					for (AbstractComponent column : columns) {
						column.setOperations(null);
					}
					// A multi-column def uses its GROUP tag with the same name and page type when
					// one exists; otherwise it takes the description of the column whose header
					// name matches.
					if (columns.size() > 1) {
						String headerName = next.getHeaderName();
						if (!StringUtils.isEmpty(headerName)) {
							AdTag tag = adTagMongoDao.selectByTaskCodeAndCategoryAndNameAndType(TagTransformDslController.CODE_LOCAL.get(), "GROUP", headerName, type);
							if (tag == null) {
								AbstractComponent column = findComponentByName(headerName,columns);
								String path = column.getPath();
								String schema = column.getSchema();
								String fullPath = path + "." + schema;
								if (!fullPath.startsWith(actionPath + ".")) {
									fullPath = actionPath + fullPath.substring(fullPath.indexOf("."));
								}
								for (ApiDataFieldMetadataDTO field : fields) {
									if (field.getFullPath().equals(fullPath)) {
										MultiLanguageDTO description = field.getDescription();
										Map<String, MultiLanguageDTO> lang = new HashMap<>();
										lang.put("headerName",description);
										lang.put("label",description);
										next.setLang(lang);
										break;
									}
								}
							}else {//手动国际化
								Map<String, Map<String, String>> lang = tag.getLang();
								MultiLanguageDTO name = JSONObject.parseObject(JSONObject.toJSONString(lang.get("name")),MultiLanguageDTO.class);
								Map<String, MultiLanguageDTO> newLang = new HashMap<>();
								newLang.put("headerName",name);
								newLang.put("label",name);
								next.setLang(newLang);
							}
						}
					}else if (columns.size() == 1) {
						// findComponentByName falls back to the only column, so the header still
						// gets that column's description when the names differ.
						AbstractComponent column = findComponentByName(next.getHeaderName(),columns);
						String path = column.getPath();
						String schema = column.getSchema();
						String fullPath = path + "." + schema;
						if (!fullPath.startsWith(actionPath + ".")) {
							fullPath = actionPath + fullPath.substring(fullPath.indexOf("."));
						}
						for (ApiDataFieldMetadataDTO field : fields) {
							if (field.getFullPath().equals(fullPath)) {
								MultiLanguageDTO description = field.getDescription();
								Map<String, MultiLanguageDTO> lang = new HashMap<>();
								lang.put("headerName",description);
								lang.put("label",description);
								next.setLang(lang);
								break;
							}
						}
					}
					List<AbstractComponent> headers = next.getHeaders();
					if (CollectionUtils.isNotEmpty(headers)) {
						for (AbstractComponent header : headers) {
							header.setOperations(null);
						}
						fillColumns(originalFields,actionPath,headers);
					}
					fillColumns(originalFields,actionPath,columns);
				}
			}
		}
		JSONObject setting = abstractComponent.getSetting();
		if (setting != null) {
			JSONArray orderFields = setting.getJSONArray("orderFields");
			if (orderFields != null && orderFields.size() > 0) {
				String path = abstractComponent.getPath();
				String schema = abstractComponent.getSchema();
				if (StringUtils.isNotBlank(path)) {
					path = "."+schema;
				}else {
					path = schema;
				}
				Map<String,MultiLanguageDTO> langMap = Maps.newHashMap();
				// The map is filled from column-def and column headers first; originalFields
				// descriptions come after and overwrite entries with the same text.
				for (GirdColumnDef columnDef : columnDefs) {
					addNameLocalMap(columnDef.getHeaderName(),langMap,columnDef.getLang());
					List<AbstractComponent> columns = columnDef.getColumns();
					if (CollectionUtils.isNotEmpty(columns)) {
						for (AbstractComponent column : columns) {
							List<AbstractComponent> subColumns = column.getColumns();
							if (CollectionUtils.isNotEmpty(subColumns)) {
								for (AbstractComponent subColumn : subColumns) {
									addNameLocalMap(subColumn.getHeaderName(),langMap,subColumn.getLang());
								}
							}
							addNameLocalMap(column.getHeaderName(),langMap,column.getLang());
						}
					}
				}
				originalFields.forEach(e->{
					MultiLanguageDTO description = e.getDescription();
					if(description!=null){
						addNameLocalMap(String.valueOf(description.getZh_CN()),langMap,description);
						addNameLocalMap(String.valueOf(description.getEn_US()),langMap,description);
						addNameLocalMap(String.valueOf(description.getZh_TW()),langMap,description);
					}
				});
				for (Object orderField : orderFields) {
					JSONObject fieldJson = (JSONObject) orderField;
					// An order field is matched by its description text in any locale, e.g.
					// description Amount picks the translation set whose header or field
					// description reads Amount.
					MultiLanguageDTO multiLanguageDTO = langMap.get(fieldJson.getString("description"));
					if (multiLanguageDTO != null) {
						Map<String,MultiLanguageDTO> lang = new HashMap<>();
						lang.put("description",multiLanguageDTO);
						fieldJson.put("lang",lang);
					}
				}
			}
		}
	}

	/**
	 * Takes the headerName translation out of a component's lang map; a missing map adds nothing.
	 */
	private void addNameLocalMap(String name,Map<String,MultiLanguageDTO> nameToLang,Map<String, MultiLanguageDTO> langMap) {
		if (langMap != null) {
			MultiLanguageDTO headerName = langMap.get("headerName");
			addNameLocalMap(name, nameToLang, headerName);
		}
	}

	/**
	 * Blank names and missing translations are ignored; an existing name is overwritten.
	 */
	private void addNameLocalMap(String name,Map<String,MultiLanguageDTO> nameToLang,MultiLanguageDTO multiLanguageDTO) {
		if (StringUtils.isNotBlank(name) && multiLanguageDTO != null) {
			nameToLang.put(name,multiLanguageDTO);
		}
	}

	/**
	 * Searches the columns and their direct sub-columns for the header name and falls back to the
	 * first column; headerName must not be null.
	 */
	private AbstractComponent findComponentByName(String headerName,List<AbstractComponent> columns) {
		for (AbstractComponent column : columns) {
			if (headerName.equals(column.getHeaderName())) {
				return column;
			}
			List<AbstractComponent> subColumns = column.getColumns();
			if (CollectionUtils.isNotEmpty(subColumns)) {
				for (AbstractComponent subColumn : subColumns) {
					if (headerName.equals(subColumn.getHeaderName())) {
						return subColumn;
					}
				}
			}
		}
		return columns.get(0);
	}

	/**
	 * Sets headerName and label, plus title when title equals headerName, on each column from the
	 * originalFields entry with the normalised path; sub-columns are filled first. Columns without
	 * a matching path keep their lang.
	 */
	private static void fillColumns(List<ApiDataFieldMetadataDTO> originalFields, String actionPath, List<AbstractComponent> columns) {
		for (AbstractComponent column : columns) {
			String path = column.getPath();
			String schema = column.getSchema();
			String fullPath = path + "." + schema;
			if (!fullPath.startsWith(actionPath + ".")) {
				fullPath = actionPath + fullPath.substring(fullPath.indexOf("."));
			}
			List<AbstractComponent> subColumns = column.getColumns();
			if (CollectionUtils.isNotEmpty(subColumns)) {
				fillColumns(originalFields,actionPath,subColumns);
			}
			for (ApiDataFieldMetadataDTO field : originalFields) {
				if (field.getFullPath().equals(fullPath)) {
					MultiLanguageDTO description = field.getDescription();
					Map<String, MultiLanguageDTO> lang = new HashMap<>();
					lang.put("headerName",description);
					lang.put("label",description);
					String title = column.getTitle();
					if (StringUtils.isNotBlank(title) && title.equals(column.getHeaderName())) {
						lang.put("title",description);
					}
					column.setLang(lang);
					break;
				}
			}
		}
	}

	/**
	 * Removes button groups and status components from a form group and attaches translations by
	 * normalised path, recursing into GROUP_INLINE and nested FORM_LIST groups with originalFields
	 * as the lookup list. A nested FORM_LIST with a title gets its GROUP tag's name as title, and
	 * fields with an enumKey get dictionaryKey and options. A matched description fills headerName
	 * and label, and title when title equals headerName.
	 */
	private void formListHandle(JSONObject context,List<Map<String, Object>> group,List<ApiDataFieldMetadataDTO> fields, List<ApiDataFieldMetadataDTO> originalFields,String actionPath) {
		Iterator<Map<String, Object>> iterator = group.iterator();
		List<Map<String, Object>> subFormList = group.stream().filter(g -> "FORM_LIST".equals(g.get("type"))).collect(Collectors.toList());
		boolean needGroupTag = !subFormList.isEmpty();
		while (iterator.hasNext()) {
			Map<String, Object> next = iterator.next();
			// A missing type becomes the string "null" and falls through to the plain-field
			// branch.
			Object typeValue = String.valueOf(next.get("type"));
			if ("UIBOT_BUTTON_GROUP".equals(typeValue) || "BUTTON_GROUP".equals(typeValue) || "BASE_DATA_MANAGER_STATUS".equals(typeValue)) {
				iterator.remove();
				continue;
			}
			if("GROUP_INLINE".equals(typeValue)){//这里的originalFields是备份 不用找对应还原
				formListHandle(context,(List<Map<String, Object>>) next.get("group"),originalFields,null,actionPath);
				continue;
			}
			next.remove("operations");
			if ("FORM_LIST".equals(typeValue)) {
				Object subGroup = next.get("group");
				if (subGroup instanceof JSONArray subGroupJson) {
					if (subGroupJson.size() > 0) {
						List<Map<String, Object>> subGroupList = Lists.newArrayListWithExpectedSize(subGroupJson.size());
						for (Object o1 : subGroupJson) {
							subGroupList.add((Map<String, Object>) o1);
						}
						Object title = next.get("title");
						if (title != null) {
							// This tag lookup uses only the task code and name, without a page
							// type; the tag's own lang map gains a title copy of its name.
							AdTag adTag = adTagMongoDao.selectByTaskCodeAndCategoryAndName(TagTransformDslController.CODE_LOCAL.get(), "GROUP", (String) title);
							if (adTag != null) {
								Map<String, Map<String, String>> lang = adTag.getLang();
								lang.put("title",lang.get("name"));
								next.put("lang",lang);
							}
						}
						formListHandle(context, subGroupList, originalFields,null,actionPath);
					}
				}
			}else {
				String enumKey = (String) next.get("enumKey");
				if (!StringUtils.isEmpty(enumKey)) {
					StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectByEnumKey(enumKey);
					if (standardDictionaryPO != null) {
						next.put("dictionaryKey", standardDictionaryPO.getKey());
						List<DictionaryValue> dictionaryValues = StandardValeUtils.valuesConvert(standardDictionaryPO.getValues());
						List<DictionaryTitle> options = dictionaryValues.stream().map(d -> DictionaryTitle.create(d))
								.collect(Collectors.toList());
						next.put("options", options);
					}
				}
				String path = (String) next.get("path");
				String schema = (String) next.get("schema");
				String fullPath = path + "." + schema;
				if (!fullPath.startsWith(actionPath + ".")) {
					fullPath = actionPath + fullPath.substring(fullPath.indexOf("."));
				}
				if (needGroupTag) {
					for (ApiDataFieldMetadataDTO field : fields) {
						if (field.getFullPath().equals(fullPath)) {
							MultiLanguageDTO description = field.getDescription();
							Map<String, MultiLanguageDTO> lang = new HashMap<>();
							lang.put("headerName",description);
							lang.put("label",description);
							next.put("lang",lang);
							Object titleValue = next.get("title");
							if (titleValue != null && titleValue.equals(next.get("headerName"))) {
								lang.put("title",description);
							}
							break;//默认上面实际action和原始action层级一致
						}
					}
					// For EOC_SELECT, a localMap entry found by header text replaces the lang set
					// just above with one holding only headerName.
					if("EOC_SELECT".equals(typeValue) && context != null){
						Object o1 = context.get("localMap");
						if (o1 != null) {
							Map<String, MultiLanguageDTO> localMap = (Map<String, MultiLanguageDTO>)o1;
							String headerName = (String) next.get("headerName");
							if (StringUtils.isNotBlank(headerName)) {
								MultiLanguageDTO multiLanguageDTO = localMap.get(headerName);
								if (multiLanguageDTO != null) {
									Map<String, MultiLanguageDTO> lang = new HashMap<>();
									lang.put("headerName",multiLanguageDTO);
									next.put("lang",lang);
								}
							}
						}
					}
					continue;
				}
				for (ApiDataFieldMetadataDTO field : fields) {
					if (field.getFullPath().equals(fullPath)) {
						MultiLanguageDTO description = field.getDescription();
						Map<String, MultiLanguageDTO> lang = new HashMap<>();
						lang.put("headerName",description);
						lang.put("label",description);
						next.put("lang",lang);
						Object titleValue = next.get("title");
						if (titleValue != null && titleValue.equals(next.get("headerName"))) {
							lang.put("title",description);
						}
						break;
					}
				}
				if("EOC_SELECT".equals(typeValue) && context != null){
					Object o1 = context.get("localMap");
					if (o1 != null) {
						Map<String, MultiLanguageDTO> localMap = (Map<String, MultiLanguageDTO>)o1;
						String headerName = (String) next.get("headerName");
						if (StringUtils.isNotBlank(headerName)) {
							MultiLanguageDTO multiLanguageDTO = localMap.get(headerName);
							if (multiLanguageDTO != null) {
								Map<String, MultiLanguageDTO> lang = new HashMap<>();
								lang.put("headerName",multiLanguageDTO);
								next.put("lang",lang);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public JSONObject getTagTransformDsl(PagePreviewReq param, String locale){
		// Requests the preview without a product name.
		return getTagTransformDsl(param, locale, null);
	}

	/**
	 * Requests the tag-based preview inputs, caches them through processReform with the current
	 * IAM token, and renders the preview for that key without a data-state code.
	 */
	public JSONObject getTagTransformDsl(PagePreviewReq param, String locale,String productName){
		Map<String, Object> result = pageDesignService.request4Methods(param, locale,null, productName);

		String redisKey = uiBotServiceApiHelper.processReform(result, CurThreadInfoUtils.getIamToken());
		return getTagTransformDsl(redisKey, null);
	}

	/**
	 * Renders the cached preview for a data state and strips it: tagDefinitions keys are removed
	 * through JsonUtil.removeKey, and the operations field is removed from every object whose type
	 * is ATHENA_TABLE. The JSON goes through a Jackson tree and back into a fastjson JSONObject;
	 * any failure becomes a RuntimeException.
	 */
	private JSONObject getTagTransformDsl(String redisKey,String dataStateCode) {
		JSONObject basicDataDsl = uiBotServiceApiHelper.pagePreViewShow(redisKey, dataStateCode);
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode rootNode = objectMapper.readTree(basicDataDsl.toJSONString());

			// 删除所有tagDefinitions
			JsonUtil.removeKey(rootNode,Arrays.asList("tagDefinitions"));
			//取出ATHENA_TABLE组件 类型为对象的所有父节点
			List<JsonNode> athenaTableNodes = new ArrayList<>();
			JsonUtil.getNodeParent(rootNode,athenaTableNodes,"type","ATHENA_TABLE");

			for(JsonNode athenaTableNode:athenaTableNodes){
				Iterator<Map.Entry<String, JsonNode>> fields = athenaTableNode.fields();
				while (fields.hasNext()) {
					Map.Entry<String, JsonNode> field = fields.next();
					String fieldName = field.getKey();
					if ("operations".equals(fieldName)) {
						fields.remove();
					}
				}
			}
			// Convert the modified JsonNode back to string

			String updatedJsonString = objectMapper.writeValueAsString(rootNode);

			return JSONObject.parseObject(updatedJsonString);
		} catch (Exception e) {
			log.error("ObjectMapper remove key error:" + e.getMessage(),e);
			throw new RuntimeException("ObjectMapper remove key error:" + e.getMessage());
		}
	}

	/**
	 * select 类型 key中的多语言解析
	 * @param rootNode
	 * @param objectMapper
	 */
	private static void selectTypeOptionsLang(JsonNode rootNode, ObjectMapper objectMapper) {
		// For options under SELECT components, a language value stored as text of the form
		// {title={k=v, ...}} is parsed back into a map and set as both language and lang.
		// substring(8) drops {title={ and the last two characters drop }}, so {title={zh_CN=A,
		// en_US=B}} gives zh_CN A and en_US B. Entries are split on commas and equals signs, so
		// values must contain neither.
		List<JsonNode> selectJsonNodes = new ArrayList<>();
		//type组件的的父（key为type value下是选项）
		JsonUtil.getNodeParent(rootNode,selectJsonNodes,"type","SELECT");

		for (JsonNode selectNode : selectJsonNodes) {
			List<JsonNode> optionsJsonNodes= new ArrayList<>();
			JsonUtil.getNode(selectNode,"options",optionsJsonNodes);
			for (JsonNode optionsNode : optionsJsonNodes) {
				for (JsonNode element : optionsNode) {
					JsonNode languageNode = element.get("language");
					if (languageNode != null && languageNode.getClass() == TextNode.class && languageNode.asText().startsWith("{title=")) {//子节点中包含key为language的就在子节点中增加
						String text = languageNode.asText();
						text = text.substring(8);
						text = text.substring(0,text.length()-2);
						Map<String, Object> langMap = new HashMap<>();
						for (String str : text.split(",")) {
							String[] split = str.split("=");
							langMap.put(split[0].trim(),split[1].trim());
						}
						Map<String, Map<String, Object>> map = new HashMap<>();
						map.put("title",langMap);
						((ObjectNode) element).set("language",objectMapper.valueToTree(map));
						((ObjectNode) element).set("lang",objectMapper.valueToTree(map));
					}
				}
			}
		}
	}

	/**
	 * Sets the page code and action id before requesting the preview. When the page is missing,
	 * every data source is visited: all their metadata fields are collected and the last one
	 * visited sets the action id. Otherwise the page's dataSourceName must exist among the data
	 * sources or a RuntimeException is thrown.
	 */
	private JSONObject getDSL(JSONObject pages, String pageType, PagePreviewReq param, JSONObject dataSourcesJO,String locale) {
		JSONObject page = pages.getJSONObject(pageType);

		param.setPageCode(pageType);
		if(page==null){
			//所有数据源添加临时字段
			for(Map.Entry<String, Object> entry:dataSourcesJO.entrySet()){
				String key = entry.getKey();
				JSONObject dataSource = dataSourcesJO.getJSONObject(key);
				param.setActionId(dataSource.getString("actionId"));
				TagTransformDslController.ACTION_ID_LOCAL.set(param.getActionId());
				collectMetadataField(dataSource.getJSONArray("metadataFields"));
			}
		}else {
			String dataSourceName = page.getString("dataSourceName");
			if (!dataSourcesJO.containsKey(dataSourceName)) {
				throw new RuntimeException("数据源中没有对应的"+dataSourceName);
			}
			JSONObject dataSource = dataSourcesJO.getJSONObject(dataSourceName);
			param.setActionId(dataSource.getString("actionId"));
			TagTransformDslController.ACTION_ID_LOCAL.set(param.getActionId());
			collectMetadataField(dataSource.getJSONArray("metadataFields"));
		}
		return getTagTransformDsl(param, locale);
	}

	//查某个元素除多语言外的type值 ，任务页面：layout下的type 数据录入页面取layout下的type 报表页面取layout下的type
	@Override
	public List<String> getTypeValueList(String code, String type, String locale) {
		log.info(String.format("code:%s,type:%s",code,type));
		List<String> res = new ArrayList<>();
		ObjectMapper objectMapper = new ObjectMapper();
		List<String> removeKeys = Arrays.asList("actions","operations","dataSourceSet","dataSourceList","queryButtons","queryCurrencyApi","actionParams");
		List<JsonNode> layoutList = new ArrayList<>();
		try {
			if ("task".equals(type)) {
				// Passing no task means only each page's own isCustomize flag can skip it.
				PageView pageView = doTaskTransform(null, code, locale);
				String jsonString = JSONObject.toJSONString(pageView.getPages());
				JsonNode rootNode = objectMapper.readTree(jsonString);
				JsonUtil.getNode(rootNode, "layout",layoutList);
				List<JsonNode> targetJsonNode = new ArrayList<>();
				List<Object> excludeTypes = new ArrayList<>();
				for (JsonNode jsonNode : layoutList) {
					JsonUtil.removeKey(jsonNode,removeKeys);
					JsonUtil.getNodeParent(jsonNode,targetJsonNode,"isCustom",true);
					// targetJsonNode keeps growing across layouts, so excludeTypes may repeat
					// entries; removeAll gives the same result either way.
					excludeTypes.addAll(targetJsonNode.stream().map(n->n.get("type").textValue()).collect(Collectors.toList()));
				}
				res = JsonUtil.matchTargetKeyValue(objectMapper.writeValueAsString(layoutList),"type");
				res.removeAll(excludeTypes);
			} else if ("dataEntry".equals(type)) {

				Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(code);
				Assert.isTrue(StringUtils.isEmpty(neo4jActivity.getSourceType()),"非uiboot不好转");
				ActivityConfig activityConfig = activityConfigsMongoDao.selectByCode(code);
				Map<String, Object> dataSources = activityConfig.getDataSources();
				Assert.isTrue(CollectionUtil.isNotEmpty(dataSources),"没有数据源，不能转换");
				JSONObject dataSourcesJO  = JSONObject.parseObject(JSONObject.toJSONString(dataSources));
				PageDesign pageDesign = doDataEntryTransform(locale, activityConfig, neo4jActivity, dataSourcesJO);
				List<PageUIElement> pageUIElements = pageDesign.getPageUIElement();
				String jsonString = JSONObject.toJSONString(pageUIElements);
				JsonNode rootNode = objectMapper.readTree(jsonString);
				JsonUtil.getNode(rootNode, "layout",layoutList);
				List<JsonNode> targetJsonNode = new ArrayList<>();
				List<Object> excludeTypes = new ArrayList<>();
				for (JsonNode jsonNode : layoutList) {
					JsonUtil.removeKey(jsonNode,removeKeys);
					JsonUtil.getNodeParent(jsonNode,targetJsonNode,"isCustom",true);
					excludeTypes.addAll(targetJsonNode.stream().map(n->n.get("type").textValue()).collect(Collectors.toList()));
				}
				res = JsonUtil.matchTargetKeyValue(objectMapper.writeValueAsString(layoutList),"type");
				res.removeAll(excludeTypes);
			} else if ("report".equals(type)) {
				ActivityConfig activityConfig = doReportTransform(code, locale);
				String jsonString = JSONObject.toJSONString(activityConfig.getPages());
				JsonNode rootNode = objectMapper.readTree(jsonString);
				JsonUtil.getNode(rootNode, "layout",layoutList);
				List<JsonNode> targetJsonNode = new ArrayList<>();
				List<Object> excludeTypes = new ArrayList<>();
				for (JsonNode jsonNode : layoutList) {
					JsonUtil.removeKey(jsonNode,removeKeys);
					JsonUtil.getNodeParent(jsonNode,targetJsonNode,"isCustom",true);
					excludeTypes.addAll(targetJsonNode.stream().map(n->n.get("type").textValue()).collect(Collectors.toList()));
				}
				res = JsonUtil.matchTargetKeyValue(objectMapper.writeValueAsString(layoutList),"type");
				res.removeAll(excludeTypes);
			}

		}catch (Exception e) {
			log.error("getTypeValueList 异常:"+e.getMessage(),e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			stackTrace = stackTrace.length() > 10000 ? stackTrace.substring(0,10000) : stackTrace;
			res.add("getTypeValueList 异常:"+stackTrace);
		}
		return res;
	}

	@Override
	public Boolean taskUiBootRecover(String code) {
		Task task = taskService.getTask(code);
		Assert.notNull(task,code + "不能存在");
		PageView oldPageView = pageViewMongoDao.selectByCode(code + "_bak");
		Assert.notNull(oldPageView,code + "_bak 不存在");
		oldPageView.setCode(code);
		oldPageView.setApplication(task.getApplication());
		task.set_pageModel("pageView");
		pageViewMongoDao.deleteByCode(code);
		taskMongoDao.save(task);

		if(!StringUtils.isEmpty(task.getProjectCode())){
			Project project = projectMongoDao.findByProjectId(task.getProjectCode());
			if(project!=null){
				project.set_pageModel("pageView");
				projectMongoDao.save(project);
				oldPageView.setProject(project.getCode());
			}
		}

		pageViewMongoDao.save(oldPageView);
		return true;
	}

	@Override
	public Boolean reportUiBootRecover(String code) {
		Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(code);
		Assert.notNull(neo4jActivity,code + "不存在");

		neo4jActivity.set_pageModel("pageView");

		ActivityConfig oldActivityConfig = activityConfigsMongoDao.selectByCode(code + "_bak");
		Assert.notNull(oldActivityConfig,code + "_bak不存在");

		oldActivityConfig.setCode(code);
		oldActivityConfig.setApplication(neo4jActivity.getNameSpace());
		activityConfigsMongoDao.deleteByCode(code);
		activityConfigsMongoDao.save(oldActivityConfig);
		neo4jActivityService.upsert(neo4jActivity);
		return true;
	}

	@Override
	public Boolean dataEntryBootRecover(String code){
		Neo4jActivity neo4jActivity = neo4jActivityService.findNeo4jActivityByCode(code);
		Assert.notNull(neo4jActivity,code + "不存在");
		ActivityConfig activityConfig = activityConfigsMongoDao.selectByCode(code + "_bak");
		Assert.notNull(activityConfig,code + "_bak不存在");
		//sourceType设为null  pagedesign pageUielemnt删除
		activityConfig.setCode(code);
		activityConfig.setApplication(neo4jActivity.getNameSpace());
		pageDesignDao.deleteByCode(code);
		pageUIElementDao.deleteByActivityId(code);
		activityConfigsMongoDao.save(activityConfig);
		neo4jActivityService.updateField(code,"sourceType",null);
		return true;

	}

}
