/*
 * Manages service-composition templates (AdTemplate) and shared SvcParam records in MongoDB, and
 * relays debug runs of those templates to remote test services. Each write method persists through
 * the multi-version repository or AdTemplateMongoDao, then publishes component or
 * business-directory events and adds an OperationRecordWrapper snapshot to RecordCommitLocal.
 * Saving an AdTemplate first has its DSL checked by a remote validate endpoint. The debug methods
 * share one pattern: resolve the tenant from the caller's IAM token, turn it into a test token
 * with getServiceTestToken, build JSON headers carrying that token, POST with restTemplate and
 * return the response body unchanged. allDebugTerminate is the only one that makes two calls,
 * querying instance status before it terminates.
 */
package com.drarenor.athena.service.template.impl;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.assist.api.enums.LocaleEnum;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.base.ResultCode;
import com.drarenor.athena.base.ServiceException;
import com.drarenor.athena.base.ValidateException;
import com.drarenor.athena.config.AppContext;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.config.enums.ActionEnum;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.AdTemplateMongoDao;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.template.AllDebugDetailReqParams;
import com.drarenor.athena.dto.template.AllDebugStartReqParams;
import com.drarenor.athena.dto.template.AllDebugSummaryReqParams;
import com.drarenor.athena.dto.template.AllDebugTerminateReqParams;
import com.drarenor.athena.dto.template.DebugBackReqParams;
import com.drarenor.athena.dto.template.InvokeChildParams;
import com.drarenor.athena.dto.template.InvokeEspParams;
import com.drarenor.athena.dto.template.InvokeHttpParams;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.listener.paradigmComponent.ComponentPublisher;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.domain.template.InputParameter;
import com.drarenor.athena.mongodb.domain.template.SvcParam;
import com.drarenor.athena.mongodb.domain.template.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mysql.domain.record.OperationRecordPO;
import com.drarenor.athena.mysql.repository.OperationRecordMapper;
import com.drarenor.athena.service.action.impl.ActionServiceImpl;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.service.template.TemplateService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.TenantIdUtils;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class TemplateServiceImpl extends BaseServiceImpl implements TemplateService{

	/**
	 * SvcParam reads and writes, AdTemplate listing, insert, update and lookup by business id go
	 * through this decorator; lookup by objectId, duplicate-code checks, delete and copy go
	 * through adTemplateMongoDao instead.
	 */
	@Autowired
	private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

	@Autowired
	private ModuleConfig moduleConfig;

	@Autowired
	private TenantService tenantService;

	@Autowired
	ComponentPublisher componentPublisher;

	@Autowired
	AdTemplateMongoDao adTemplateMongoDao;

	@Autowired
	OperationRecordMapper operationRecordMapper;

	@Autowired
	private BusinessDirOtherServiceImpl businessDirOtherService;

	@Autowired
	private BusinessDirPublisher businessDirPublisher;

	@Autowired
	private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

	/**
	 * Every debug and callback POST uses this bean. The template validation call in validate uses
	 * Hutool's HttpUtil instead.
	 */
	@Resource(name = "httpRestTemplate")
	private RestTemplate restTemplate;

	@Resource
	private IamServiceApiHelper iamServiceApiHelper;

	@Value("${rest-url.appToken}")
	private String appToken;

	/**
	 * getServiceTestToken asks for a cross-cloud token only when both this value and mdcTestArea
	 * are non-blank; otherwise the caller's own IAM token is sent to the test services.
	 */
	@Value("${mdc.test.cloud}")
	private String mdcTestCloud;

	@Value("${mdc.test.area}")
	private String mdcTestArea;

	/**
	 * Matches the stored "type" field exactly against the given int, with no other filter.
	 */
	@Override
	public List<SvcParam> findSvcParamListByType(int type) {

		Query query = new Query(Criteria.where("type").is(type));

		return mongoMultiVersionsRepositoryDecorator.find(query, SvcParam.class);

	}

	/**
	 * Creates a SvcParam when objectId is null or empty and updates it otherwise. In both branches
	 * the saved copy is mirrored to git through the base-class helper and queued as a "create" or
	 * "update" operation record.
	 */
	@Override
	@GitLabCommit
	@OperationRecordCommit
	public SvcParam save(SvcParam svcParam) {
		// Overwrites any caller-supplied application, so the git path and operation record always
		// use "COMMON"; deleteParam sets the same value so it targets the same path.
		svcParam.setApplication("COMMON");
		String objectId = svcParam.getObjectId();
		SvcParam saved = null;
		if (StringUtils.isEmpty(objectId)) {
			saved = mongoMultiVersionsRepositoryDecorator.insert(svcParam);
			this.createMongoDbJsonToGit(saved , saved.getApplication());
			// Serialising and reparsing produces a JSONObject snapshot of the saved document for
			// the operation record.
			RecordCommitLocal.add(new OperationRecordWrapper(saved.getApplication(), "SvcParam", JSON.parseObject(JSON.toJSONString(saved)), "create"));
		} else {
			// On update, the creator and creation date are copied from the stored document so a
			// client cannot change them. If no stored document matches, the record is still saved
			// with whatever the client sent.
			SvcParam origin = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("objectId").is(objectId)), "SvcParam", SvcParam.class);
			if(Objects.nonNull(origin)) {
				svcParam.setCreateBy(origin.getCreateBy());
				svcParam.setCreateDate(origin.getCreateDate());
			}
			saved = mongoMultiVersionsRepositoryDecorator.save(svcParam);
			this.updateMongoDbJsonToGit(saved , saved.getApplication());
			RecordCommitLocal.add(new OperationRecordWrapper(saved.getApplication(), "SvcParam", JSON.parseObject(JSON.toJSONString(saved)), "update"));
		}
		return saved;
	}

	@Override
	@GitLabCommit
	@OperationRecordCommit
	public void deleteParam(String id) {

		// The document is loaded before deletion because its contents are needed afterwards for
		// the git removal and the "delete" record.
		Query query = new Query(Criteria.where("objectId").is(id));
		SvcParam sp = mongoMultiVersionsRepositoryDecorator.findOne(query, SvcParam.class);
		sp.setApplication("COMMON");
		mongoMultiVersionsRepositoryDecorator.delete(query, SvcParam.class);
		this.deleteMongoDbJsonToGit(sp , sp.getApplication());
		RecordCommitLocal.add(new OperationRecordWrapper(sp.getApplication(), "SvcParam", JSON.parseObject(JSON.toJSONString(sp)), "delete"));
	}

	/**
	 * Throws ServiceException with DATA_NOT_EXIST instead of returning null, so callers never get
	 * a null back.
	 */
	@Override
	public AdTemplate getByObjId(String objectId) {
		AdTemplate adTemplate = adTemplateMongoDao.findById(objectId);
		if (adTemplate == null) {
			log.error("objectId = {} does not exist.", objectId);
			throw new ServiceException(ResultBean.fail(ResultCode.DATA_NOT_EXIST));
		}
		return adTemplate;
	}

	/**
	 * Runs one task against the test worker: type and inputParameters are checked, the endpoint
	 * URL is picked by type, and a type-specific request body is built and POSTed.
	 */
	@Override
	public JSONObject singleDebug(Task task) {
		log.info("Single debug start, params from front-end:{}", JSON.toJSONString(task));

		JSONObject result = null;
		String type = task.getType();
		// The check is case-sensitive and allows exactly "Esp", "Http" or "Child". Because of it,
		// getUrlByTaskType never reaches its empty-string default from here.
		if(StringUtils.isBlank(type) || !StringUtils.equalsAny(type, "Esp", "Http", "Child")) {
			throw new ValidateException("Task type is empty or incorrect!");
		}
		// Every body builder reads from inputParameters, so it has to be present before any URL or
		// body is built.
		InputParameter inputParameters = task.getInputParameters();
		if(null == inputParameters) {
			throw new ValidateException("The inputParameters is mandatory!");
		}

		String url = this.getUrlByTaskType(type);
		log.info("Call single debug url: {}", url);

		HttpEntity httpEntity = this.getHttpEntityByTaskType(type, task);

		// The response body is returned as received, and may be null if the remote service sends
		// no body.
		result = restTemplate.postForEntity(url, httpEntity, JSONObject.class).getBody();
		log.info("Single debug end, response: {}", JSON.toJSONString(result));

		return result;
	}

	/**
	 * Fetches the result of an earlier single debug. Only "Esp" and "Child" are accepted; an Esp
	 * result is looked up by reqId, a Child result by wid and rid.
	 */
	@Override
	public JSONObject debugBack(DebugBackReqParams params) {
		log.info("Single debug callback start, params: {}", JSON.toJSONString(params));

		JSONObject result = null;
		String type = params.getType();
		if(StringUtils.isBlank(type) || !StringUtils.equalsAny(type, "Esp", "Child")) {
			throw new ValidateException("Task type is empty or incorrect!");
		}

		String url = this.getUrlByTaskTypeBack(type);
		log.info("Single debug call back url: {}", url);

		HttpEntity httpEntity = this.getHttpEntityByTaskTypeBack(type, params);

		result = restTemplate.postForEntity(url, httpEntity, JSONObject.class).getBody();
		log.info("Single debug callback end, response: {}", JSON.toJSONString(result));

		return result;
	}

	/**
	 * Starts a whole-template debug run on the scdispatcher workflow test endpoint. Before
	 * sending, it rewrites tasks in the given DSL in place.
	 */
	@Override
	public JSONObject allDebugStart(AllDebugStartReqParams params) {
		log.info("All debug start, params from front-end: {}", JSON.toJSONString(params));

		JSONObject result = null;

		String url = moduleConfig.getTestSd().getDomain() + "/restful/service/scdispatcher/workflow/test";
		log.info("All debug start url: {}", url);

		// The tenant comes from the current IAM token, and the test token derived from it is used
		// both in the request header and inside the body.
		String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
		String token = this.getServiceTestToken(tenantId);

		HttpHeaders headers = this.getInvokeDebugUriReqHeaders(token);

		Map<String,Object> body = new HashMap<>();

		// 3. 参数填充
		AdTemplate dsl = params.getDsl();
		// Task rewriting is skipped when dsl is null or has no tasks; the body is still sent,
		// possibly with a null dsl.
		if(null != dsl && !CollectionUtils.isEmpty(dsl.getTasks())) {
			// 3.1 任务列表类型判定和填充
			List<Task> tasks = dsl.getTasks();
			// Type checks here are case-insensitive, unlike singleDebug. A triggerEvent task is
			// first turned into an Http task, so the following Esp check no longer matches it and
			// it gets no token or locale headers.
			tasks.forEach(t -> {
				if("triggerEvent".equalsIgnoreCase(t.getType())) {
					this.translateTriggerEventToHttp(t);
				}
				// handleDebugHeaders may return a new map when the task had none, so it is set
				// back on inputParameters to be serialised with the dsl. Esp tasks need a non-null
				// inputParameters here.
				if("Esp".equalsIgnoreCase(t.getType())) {
					InputParameter inputParameters = t.getInputParameters();
					inputParameters.setHeaders(this.handleDebugHeaders(inputParameters, token));
				}
			});
		}

		body.put("dsl", dsl);
		// 3.2 又追加token租户
		body.put("token", token);
		body.put("tenantId", tenantId);
		body.put("locale", CurThreadInfoUtils.getLocale());
		body.put("params", params.getParams());
		// eocInfo is always sent as an empty object.
		body.put("eocInfo", new HashMap<>());
		log.info("All debug start req body: {}", JSON.toJSONString(body));

		HttpEntity httpEntity = new HttpEntity(body, headers);

		result = restTemplate.postForEntity(url, httpEntity, JSONObject.class).getBody();
		log.info("All debug start end, response: {}", JSON.toJSONString(result));

		return result;
	}

	/**
	 * 对触发事件类型节点拼装http形式的请求体
	 * @param task
	 */
	private void translateTriggerEventToHttp(Task task) {
		// 1. 类型转为http类型
		task.setType("Http");

		// Requires the task to have non-null inputParameters. Only the before-request and
		// after-response scripts survive the rewrite; headers, request body and every other input
		// field are dropped when the parameters are replaced.
		InputParameter inputParameters = task.getInputParameters();
		String beforeRequestScript = inputParameters.getBeforeRequestScript();

		// 2. 构造Http类型所需要拼接参数格式
		InputParameter eventInputParameters = new InputParameter();
		eventInputParameters.setMethod("POST");
		eventInputParameters.setBeforeRequestScript(beforeRequestScript);
		// The $(eventcenterUrl) prefix is kept as a literal placeholder; this code does not
		// substitute it.
		eventInputParameters.setUri("$(eventcenterUrl)/restful/standard/eventcenter/api/event/trigger");
		eventInputParameters.setAfterResponseScript(inputParameters.getAfterResponseScript());

		// 3. 替换
		task.setInputParameters(eventInputParameters);
	}

	/**
	 * Reads per-node summary history for one run. wid, rid and loopInfo are wrapped under a
	 * "workflowNodeQueryDTO" key instead of being sent at the top level.
	 */
	@Override
	public JSONObject allDebugSummary(AllDebugSummaryReqParams params) {
		log.info("Get all debug summary start, params from front-end:{}", JSON.toJSONString(params));

		JSONObject result = null;

		String url = moduleConfig.getTestScconsole().getDomain() + "/restful/standard/scconsole/history/workflowNode/summary";
		log.info("Get all debug summary url: {}", url);

		String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
		String token = this.getServiceTestToken(tenantId);

		HttpHeaders headers = this.getInvokeDebugUriReqHeaders(token);

		Map<String,Object> body = new HashMap<>();
		Map<String,Object> workflowNodeQueryDTO = new HashMap<>();
		workflowNodeQueryDTO.put("wid", params.getWid());
		workflowNodeQueryDTO.put("rid", params.getRid());
		workflowNodeQueryDTO.put("loopInfo", params.getLoopInfo());
		body.put("workflowNodeQueryDTO", workflowNodeQueryDTO);
		log.info("Get all debug summary req body: {}", JSON.toJSONString(body));

		HttpEntity httpEntity = new HttpEntity(body, headers);

		result = restTemplate.postForEntity(url, httpEntity, JSONObject.class).getBody();
		log.info("Get all debug summary end, response: {}", JSON.toJSONString(result));

		return result;
	}

	/**
	 * Same request shape as allDebugSummary, with the node's id and type added to select a single
	 * node's detail.
	 */
	@Override
	public JSONObject allDebugDetail(AllDebugDetailReqParams params) {
		log.info("Get all debug detail start, params from front-end:{}", JSON.toJSONString(params));

		JSONObject result = null;

		String url = moduleConfig.getTestScconsole().getDomain() + "/restful/standard/scconsole/history/workflowNode/detail";
		log.info("Get all debug detail url: {}", url);

		String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
		String token = this.getServiceTestToken(tenantId);

		HttpHeaders headers = this.getInvokeDebugUriReqHeaders(token);

		Map<String,Object> body = new HashMap<>();
		Map<String,Object> workflowNodeQueryDTO = new HashMap<>();
		workflowNodeQueryDTO.put("wid", params.getWid());
		workflowNodeQueryDTO.put("rid", params.getRid());
		workflowNodeQueryDTO.put("id", params.getId());
		workflowNodeQueryDTO.put("type", params.getType());
		workflowNodeQueryDTO.put("loopInfo", params.getLoopInfo());
		body.put("workflowNodeQueryDTO", workflowNodeQueryDTO);
		log.info("Get all debug detail req body: {}", JSON.toJSONString(body));

		HttpEntity httpEntity = new HttpEntity(body, headers);

		result = restTemplate.postForEntity(url, httpEntity, JSONObject.class).getBody();
		log.info("Get all debug detail end, response: {}", JSON.toJSONString(result));

		return result;
	}

	/**
	 * Terminates a whole-template debug run in two steps. It first reads the first instance page
	 * for the wid, and calls the terminate endpoint only when that instance's status is 6.
	 */
	@Override
	public ResultBean<JSONObject> allDebugTerminate(AllDebugTerminateReqParams params) {
		log.info("Terminate all debug, params from front-end:{}", JSON.toJSONString(params));

		ResultBean<JSONObject> result = null;

		String instanceQueryUrl = moduleConfig.getTestScconsole().getDomain() + "/restful/standard/scconsole/instance/pageQuery";
		log.info("Instance query url: {}", instanceQueryUrl);

		String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
		String token = this.getServiceTestToken(tenantId);

		HttpHeaders headers = this.getInvokeDebugUriReqHeaders(token);

		// 线上查询实例状态
		Map<String,Object> instanceQueryReqBody = new HashMap<>();
		instanceQueryReqBody.put("wid", params.getWid());
		instanceQueryReqBody.put("pageNo", 1);
		// A page size of one is enough because only the first instance's status is read.
		instanceQueryReqBody.put("pageSize", 1);
		log.info("Instance query req body: {}", JSON.toJSONString(instanceQueryReqBody));

		HttpEntity instanceQueryHttpEntity = new HttpEntity(instanceQueryReqBody, headers);

		JSONObject instanceQueryResponse = restTemplate.postForEntity(instanceQueryUrl, instanceQueryHttpEntity, JSONObject.class).getBody();
		log.info("Instance query response: {}", JSON.toJSONString(instanceQueryResponse));

		// status is null when the response, its "response" object or its "content" array is
		// missing or empty. Integer.valueOf(6).equals(null) is false, so such runs also return
		// early as success, wrapping the query response without terminating anything.
		Integer status = this.getInstanceStatusFromResp(instanceQueryResponse);

		// 仅状态为6的实例才执行终止
		if(!Integer.valueOf(6).equals(status)) {
			result = ResultBean.success(instanceQueryResponse);
			return result;
		}

		// Termination is sent with a fixed domain "athena", the run's wid and rid, and an empty
		// reason.
		String url = moduleConfig.getTestScconsole().getDomain() + "/restful/standard/scconsole/instance/terminate";
		log.info("Terminate all debug url: {}", url);

		Map<String,Object> body = new HashMap<>();
		body.put("domain", "athena");
		body.put("wid", params.getWid());
		body.put("rid", params.getRid());
		body.put("reason", "");
		log.info("Terminate all debug req body: {}", JSON.toJSONString(body));

		HttpEntity httpEntity = new HttpEntity(body, headers);

		JSONObject response = restTemplate.postForEntity(url, httpEntity, JSONObject.class).getBody();
		log.info("Terminate all debug end, response: {}", JSON.toJSONString(response));

		// A null body gives a null code and so falls into the failure branch.
		Integer terminateRespCode = (null == response ? null : response.getInteger("status"));

		// Success requires the body's own "status" field to be 200; any other value or a missing
		// field yields fail(-1, ...) with the raw response attached.
		if(Integer.valueOf(200).equals(terminateRespCode)) {
			result = ResultBean.success(response);
		} else {
			result = ResultBean.fail(-1,"Terminate instance failed.", response);
		}

		return result;
	}

	/**
	 * Lists templates of one application, narrowed by businessCode only when it is non-blank.
	 */
	@Override
	public List<AdTemplate> getSimpleInfo(String applicationCode, String businessCode) {
		Criteria criteria = Criteria.where("applicationCode").is(applicationCode);
		if (StringUtils.isNotBlank(businessCode)) {
			criteria.and("businessCode").is(businessCode);
		}
		Query query = new Query(criteria);


		// The projection loads only objectId, id, name, tenantId and lang, so every other field of
		// the returned templates is left unset.
		query.fields().include("objectId")
				.include("id")
				.include("name")
				.include("tenantId")
				.include("lang");

		List<AdTemplate> adTemplates = mongoMultiVersionsRepositoryDecorator.find(query, AdTemplate.class);

		if (CollectionUtils.isEmpty(adTemplates)) {
			return adTemplates;
		}

		return adTemplates;
	}

	/**
	 * Creates a template when objectId is blank and updates it otherwise. Remote validation,
	 * duplicate-tenant checks, persistence, event publishing and record queuing run in that order,
	 * and any failure before the insert or save stops the call with nothing stored.
	 */
	@Override
	@GitLabCommit
	@OperationRecordCommit
	public AdTemplate save(AdTemplate adTemplate) {
		//还需要校验服务编排下节点的必输字段
		if(StringUtils.isBlank(adTemplate.getObjectId())){
			// A new template gets its generated "SV" standard code as its id before validate runs,
			// because validate sends that id as templateId.
			String standardCode = buildGeneratorCodeUtil.createStandardCode(adTemplate.getApplicationCode(),"SV");
			adTemplate.setId(standardCode);
		}
		// Runs before any database write; a failed remote check throws BusinessException and
		// nothing is stored.
		this.validate(adTemplate);
		String bizCode = adTemplate.getBusinessCode();
		// A missing business code is derived only for the two perspective source types; for other
		// sources it stays blank, and no action or directory event is produced.
		if(StringUtils.isBlank(bizCode)){
			if("resource_perspective".equals(adTemplate.getAddSourceType()) ||
					"auto_perspective".equals(adTemplate.getAddSourceType())){
				bizCode = businessDirOtherService.returnBusinessCode(adTemplate.getAddSourceType(), adTemplate.getApplicationCode());
				adTemplate.setBusinessCode(bizCode);
			}
		}
		String objectId = adTemplate.getObjectId();
		AdTemplate dbAdTemplate = null;
		if (StringUtils.isEmpty(objectId)) {
			// New templates always start with tenant "SYSTEM". The duplicate check then fails if
			// any template with the same code already has a blank or SYSTEM tenant.
			adTemplate.setTenantId("SYSTEM");
			// 新建情况
			List<AdTemplate> needValidAdTemplateList = adTemplateMongoDao.findListByCode(adTemplate);
			this.validateRepeatTemplate(needValidAdTemplateList, adTemplate);

			dbAdTemplate = mongoMultiVersionsRepositoryDecorator.insert(adTemplate);
			componentPublisher.componentPublish(adTemplate.getApplicationCode(), adTemplate.getId(), adTemplate.getName(), "ServiceComposition", "create");

			if (StringUtils.isNotBlank(adTemplate.getBusinessCode())) {

				// When the template belongs to a business directory, an action that starts this
				// service composition is registered, using the template id both as action id and
				// as composer id.
				ActionServiceImpl actionService = (ActionServiceImpl) AppContext.getBean(ActionEnum.getActionByLabel("StartServiceComposerAction").getService());

				CommonActionVo commonActionVo = new CommonActionVo();
				commonActionVo.setActionId(adTemplate.getId());
				commonActionVo.setActionName(adTemplate.getName());
				commonActionVo.setApplication(adTemplate.getApplicationCode());
				commonActionVo.setType("START_SERVICECOMPOSER");
				commonActionVo.setLabel("StartServiceComposerAction");
				commonActionVo.setServiceComposerId(adTemplate.getId());
				commonActionVo.setAsyncComplete(false);
				commonActionVo.setBusinessCode(adTemplate.getBusinessCode());
				commonActionVo.setSource("adTemplate");
				// Requires lang to be non-null. Its "name" entry is copied under the key
				// "actionName"; if there is no "name" entry, the action gets a null value there.
				Map<String, MultiLanguageDTO> lang = adTemplate.getLang();
				MultiLanguageDTO name = lang.get("name");
				Map<String, MultiLanguageDTO> newLang = new HashMap<>();
				newLang.put("actionName", name);
				commonActionVo.setLang(newLang);

				actionService.saveAction(commonActionVo);
			}
			// bizCode equals adTemplate's business code at this point, either as supplied or as
			// derived above, so this check and the one before the action agree.
			if(StringUtils.isNotBlank(bizCode)){
				BusinessDirEvent businessDirEvent = new BusinessDirEvent();
				businessDirEvent.setBusinessCode(bizCode);
				businessDirEvent.setType(BusinessDirEnum.SERVICE.getType());
				businessDirEvent.setCode(adTemplate.getObjectId());
				businessDirEvent.setOperationType("create");
				businessDirPublisher.businessDirPublish(businessDirEvent);
			}

			RecordCommitLocal.add(new OperationRecordWrapper(adTemplate.getApplicationCode(), "adTemplate", JSON.parseObject(JSON.toJSONString(dbAdTemplate)), "create"));
		} else {
			// getByObjId already throws when the template is missing, so an update never proceeds
			// against an absent document.
			AdTemplate oldAdTemplate = this.getByObjId(objectId);
			Assert.notNull(oldAdTemplate, String.format("%s 未查询到服务编排信息", objectId));

			// An update must name its tenant; the stored tenant is normalised before it is
			// compared with the new one, so tenant changes that TenantIdUtils rejects stop the
			// save.
			Assert.isTrue(StringUtils.isNotBlank(adTemplate.getTenantId()), "租户id不能为空");
			//判断下新老租户id是否修改过
			String oldTenantId = TenantIdUtils.processDefaultTenantId(oldAdTemplate.getTenantId());
			TenantIdUtils.validateIndividualCaseTenantIdModification(oldTenantId, adTemplate.getTenantId());

			// Existing templates with the same code are checked for overlapping tenants, excluding
			// the template being updated so it does not clash with itself.
			List<AdTemplate> needValidAdTemplateList = adTemplateMongoDao.findListByCode(adTemplate);
			// 可以和自己相等
			needValidAdTemplateList = needValidAdTemplateList.stream()
					.filter(t -> !t.getObjectId().equals(adTemplate.getObjectId()))
					.collect(Collectors.toList());
			this.validateRepeatTemplate(needValidAdTemplateList, adTemplate);

			// Unlike the create branch, the update branch does not touch the start-composer
			// action.
			dbAdTemplate = mongoMultiVersionsRepositoryDecorator.save(adTemplate);

			componentPublisher.componentPublish(adTemplate.getApplicationCode(), adTemplate.getId(), adTemplate.getName(), "ServiceComposition", "update");
			//修改时，如果业务对象目录有修改，也需要修改目录下关系
			if (StringUtils.isNotBlank(bizCode)) {
				BusinessDirEvent businessDirEvent = new BusinessDirEvent();
				businessDirEvent.setBusinessCode(bizCode);
				businessDirEvent.setType(BusinessDirEnum.SERVICE.getType());
				businessDirEvent.setCode(adTemplate.getObjectId());
				businessDirEvent.setOperationType("update");
				businessDirPublisher.businessDirPublish(businessDirEvent);
			}
			RecordCommitLocal.add(new OperationRecordWrapper(adTemplate.getApplicationCode(), "adTemplate", JSON.parseObject(JSON.toJSONString(dbAdTemplate)), "update"));
		}
		// The returned path is the SERVICE directory path, then the business code, "/" and
		// objectId; for example business code "B1" and objectId "abc" give that path followed by
		// "B1/abc".
		dbAdTemplate.setAdTemplatePath(BusinessDirEnum.SERVICE.getPath()+adTemplate.getBusinessCode()+"/"+dbAdTemplate.getObjectId());
		return dbAdTemplate;
	}

	/**
	 * Sends the template DSL to the scdispatcher validate endpoint, with triggerEvent tasks
	 * temporarily relabelled as Esp tasks that carry subType "triggerEvent".
	 */
	private void validate(AdTemplate adTemplate) {
		String tenantId = tenantService.getTenantByToken(UserHelper.getCurrentIamToken());
		AdTemplate adTemplateRequest = new AdTemplate();
		// BeanUtils.copyProperties copies references, so the copy shares the same tasks list and
		// Task objects. The relabelling below therefore changes the caller's tasks too, which is
		// why the final loop restores them.
		BeanUtils.copyProperties(adTemplate,adTemplateRequest );
		List<Task> tasks = adTemplateRequest.getTasks();
		// tasks must be non-null, and every task must have a non-null type, for this loop to run.
		for(Task task : tasks){
			//封装触发事件
			String type = task.getType();
			if(type.equals("triggerEvent")){
				//改为ESP类型
				task.setType("Esp");
				task.setSubType("triggerEvent");

			}
		}
		//封装warc请求参数
		JSONObject param = new JSONObject();
		param.put("dsl", adTemplateRequest);
		param.put("templateId", adTemplateRequest.getId());
		param.put("tenantId", tenantId);
		ModuleConfig.Module smartdata = moduleConfig.getSd();
		String domain = smartdata.getDomain();
		// The token header carries the current IAM token and routerKey carries the resolved tenant
		// id.
		String url = domain + "/restful/standard/scdispatcher/template/validate";
		//执行校验，warc校验成功，执行保存成功
		String responseStr = HttpUtil.createPost(url)
				.header("token", UserHelper.getCurrentIamToken())
				.header("routerKey", tenantId)
				.body(JSON.toJSONString(param))
				.execute()
				.body();
		JSONObject response = JSON.parseObject(responseStr);
		JSONObject responseObj = response.getJSONObject("response");
		Boolean success = responseObj.getBoolean("success");
		// The result is read from response.success; when it is false the remote message is thrown
		// as a BusinessException and the tasks are left relabelled as Esp.
		if (!success) {
			throw new BusinessException(responseObj.getString("message"));
		}
		// Restores the original type on every Esp task whose subType is "triggerEvent"; the
		// subType stays set on the task that is then saved.
		List<Task> tasksTwo = adTemplateRequest.getTasks();
		for(Task task : tasksTwo){
			String type = task.getType();
			//将触发事件修改为正常返回参数
			if(!StringUtils.isBlank(task.getSubType()) && type.equals("Esp")){
				if ("triggerEvent".equals(task.getSubType())) {
					task.setType("triggerEvent");

				}
			}
		}
	}

	/**
	 * Deletes a template by objectId, failing with DATA_NOT_EXIST if it is absent. Its
	 * start-composer action is then removed, a component delete and a git removal follow, the
	 * record is queued, and a directory event is sent when it had a business code.
	 */
	@Override
	@GitLabCommit
	@OperationRecordCommit
	public void delete(String objectId) {
		AdTemplate adTemplate = adTemplateMongoDao.findById(objectId);
		if (adTemplate == null) {
			log.error("objectId = {} does not exist.", objectId);
			throw new ServiceException(ResultBean.fail(ResultCode.DATA_NOT_EXIST));
		}
		// The document loaded before deletion is kept and used for every later step, because it
		// can no longer be read afterwards.
		adTemplateMongoDao.deleteById(objectId);

		if (StringUtils.isNotBlank(adTemplate.getBusinessCode())) {
			ActionServiceImpl actionService = (ActionServiceImpl) AppContext.getBean(ActionEnum.getActionByLabel("StartServiceComposerAction").getService());
			actionService.deleteActionByActionId(adTemplate.getId());
		}
		componentPublisher.componentPublish(adTemplate.getApplicationCode(), adTemplate.getId(), adTemplate.getName(), "ServiceComposition", "delete");

		this.deleteMongoDbJsonToGit(adTemplate, adTemplate.getApplicationCode());
		RecordCommitLocal.add(new OperationRecordWrapper(adTemplate.getApplicationCode(), "adTemplate", JSON.parseObject(JSON.toJSONString(adTemplate)), "delete"));

		if(StringUtils.isNotBlank(adTemplate.getBusinessCode())){
			BusinessDirEvent businessDirEvent = new BusinessDirEvent();
			businessDirEvent.setBusinessCode(adTemplate.getBusinessCode());
			businessDirEvent.setType(BusinessDirEnum.SERVICE.getType());
			businessDirEvent.setCode(adTemplate.getObjectId());
			businessDirEvent.setOperationType("delete");
			businessDirPublisher.businessDirPublish(businessDirEvent);
		}
	}

	/**
	 * Duplicates an existing template according to the copy request. This path checks for
	 * duplicate tenants and publishes a component create, but registers no start action and sends
	 * no business-directory event.
	 */
	@Override
	@OperationRecordCommit
	public AdTemplate copyTemplate(CaseCopyReqDto caseCopyReqDto) {
		AdTemplate adTemplate = this.adTemplateMongoDao.findById(caseCopyReqDto.getObjectId());
		Assert.notNull(adTemplate, String.format("%s 未查询到服务编排", caseCopyReqDto.getObjectId()));

		adTemplate.formatNew(caseCopyReqDto);

		// The copy is checked against existing templates with the same code, so a copy that keeps
		// both code and tenant is rejected.
		List<AdTemplate> needValidAdTemplateList = adTemplateMongoDao.findListByCode(adTemplate);
		this.validateRepeatTemplate(needValidAdTemplateList, adTemplate);

		this.adTemplateMongoDao.insert(adTemplate);
		this.componentPublisher.componentPublish(adTemplate.getApplicationCode(),adTemplate.getId(),adTemplate.getName(),"ServiceComposition","create");
		RecordCommitLocal.add(new OperationRecordWrapper(adTemplate.getApplicationCode(), "adTemplate", JSON.parseObject(JSON.toJSONString(adTemplate)), "create"));

		return adTemplate;
	}

	/**
	 * Collects operation records for a template on the current branch.
	 */
	@Override
	public List<OperationRecordPO> getOperationRecord(String objectId, String collection, String appCode) {
		String branchKey = CurThreadInfoUtils.getBranchKey();
		AdTemplate adTemplate = adTemplateMongoDao.findById(objectId);
		Assert.notNull(adTemplate, String.format("%s 未查询到服务编排", objectId));

		List<OperationRecordPO> res = new ArrayList<>();

		// For system-tenant templates, records keyed by the template's id are listed first,
		// followed by those keyed by its objectId.
		if (TenantIdUtils.judgeTenantIdIsSystem(adTemplate.getTenantId())) {
			res.addAll(operationRecordMapper.getListByCode(appCode, adTemplate.getId(), collection, branchKey));
		}
		res.addAll(operationRecordMapper.getListByCode(appCode, objectId, collection, branchKey));

		return res;
	}

	/**
	 * Rejects a template whose tenants overlap those of existing templates with the same code.
	 * Both sides are split on ";" and compared in upper case, and a blank existing tenant counts
	 * as SYSTEM.
	 */
	private void validateRepeatTemplate(List<AdTemplate> needValidAdTemplateList, AdTemplate adTemplate) {
		// Example: existing tenants "t1;T2" and a blank one build the set {T1, T2, SYSTEM}. A
		// candidate with tenantId "t2" then fails Assert.isTrue with IllegalArgumentException
		// naming t2 and the template id.
		Set<String> tenantIdSet = needValidAdTemplateList.stream()
				.map(t -> StringUtils.isNotBlank(t.getTenantId()) ?
						Arrays.asList(t.getTenantId().toUpperCase().split(";")) : Arrays.asList("SYSTEM"))
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
		// The candidate's tenantId must be non-null, and its parts are not trimmed, so " T1" does
		// not match T1.
		for (String tenantId : adTemplate.getTenantId().split(";")) {
			Assert.isTrue(!tenantIdSet.contains(tenantId.toUpperCase()), String.format("租户%s 已经在代号%s下存在", tenantId, adTemplate.getId()));
		}
	}

	/**
	 * Builds the local JSON mirror path from application, database name, the "adTemplate"
	 * collection name and the template id.
	 */
	private String getPath(AdTemplate adTemplate) {
		String applicationCode = adTemplate.getApplicationCode();
		String db = mongodbConfig.getDatabase();
		String name = "adTemplate";
		String key = adTemplate.getId();
		// Example: application "app1", database "db" and id "SV001" give
		// ./src/main/resources/middle/mongo/app1/db/adTemplate/SV001.json.
		return String.format("./src/main/resources/middle/mongo/%s/%s/%s/%s.json", applicationCode, db, name, key);
	}

	/**
	 * Writes the template to its mirror path, using its id as the key.
	 */
	private void writeAdTemplateToJson(AdTemplate adTemplate) {
		this.writeToJson(getPath(adTemplate), adTemplate.getId(), adTemplate);
	}

	/**
	 * Delegates to the two-argument deleteJson overload with the same path that
	 * writeAdTemplateToJson uses.
	 */
	private void deleteJson(AdTemplate adTemplate) {
		String path = getPath(adTemplate);
		this.deleteJson(path, adTemplate.getId());
	}

	/**
	 * Looks a template up by its business "id" field rather than by objectId, and throws
	 * DATA_NOT_EXIST when none matches.
	 */
	@Override
    public AdTemplate get(String id) {
        Query query = new Query(Criteria.where("id").is(id));

        AdTemplate adTemplate = mongoMultiVersionsRepositoryDecorator.findOne(query, AdTemplate.class);

        if (adTemplate == null) {
            log.error("id = {} does not exist.", id);
            throw new ServiceException(ResultBean.fail(ResultCode.DATA_NOT_EXIST));
        }

        return adTemplate;
    }

	/**
	 * 根据节点类型惊醒URL拼接
	 *
	 * @param type 单体节点类型
	 * @return URL
	 */
	private String getUrlByTaskType(String type) {
		// Esp and Http tasks go to scworker endpoints and Child tasks to scdispatcher, all on the
		// test SD domain. Any other type yields an empty URL.
		String url = null;
		switch (type) {
			case "Esp":
				url = moduleConfig.getTestSd().getDomain() + "/restful/service/scworker/task/invokeEsp";
				break;
			case "Http":
				url = moduleConfig.getTestSd().getDomain() + "/restful/service/scworker/task/invokeHttp";
				break;
			case "Child":
				url = moduleConfig.getTestSd().getDomain() + "/restful/service/scdispatcher/task/invokeChild";
				break;
			default:
				url = "";
				break;
		}
		return url;
	}


	/**
	 * 获取单体测试各个不同节点的请求实体参数
	 *
	 * @return httpEntity
	 */
	private HttpEntity<Object> getHttpEntityByTaskType(String type, Task task) {

		// Each call resolves the tenant and test token again, so the header token and any token
		// put into the body are the same value.
		HttpEntity httpEntity = null;

		String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
		String token = this.getServiceTestToken(tenantId);

		HttpHeaders headers = this.getInvokeDebugUriReqHeaders(token);

		Object body = null;

		// Any type other than the three handled leaves body null; singleDebug's type check keeps
		// that from happening on its path.
		if ("Esp".equals(type)) {
			body = this.getInvokeEspParams(task, token);
		} else if ("Http".equals(type)) {
			body = this.getInvokeHttpParams(task, token);
		}  else if ("Child".equals(type)) {
			body = this.getInvokeChildParams(task, token, tenantId);
		}

		log.info("Call single debug req body:{}", JSON.toJSONString(body));
		httpEntity = new HttpEntity(body, headers);

		return httpEntity;
	}


	private String getUrlByTaskTypeBack(String type) {
		// Callback results come from the test scconsole domain; any type other than Esp or Child
		// yields an empty URL.
		String url = null;
		switch (type) {
			case "Esp":
				url = moduleConfig.getTestScconsole().getDomain() + "/restful/service/scconsole/task/getEspResult";
				break;
			case "Child":
				url = moduleConfig.getTestScconsole().getDomain() + "/restful/service/scconsole/task/getChildResult";
				break;
			default:
				url = "";
				break;
		}
		return url;
	}

	private HttpEntity getHttpEntityByTaskTypeBack(String type, DebugBackReqParams params) {
		HttpEntity httpEntity = null;

		String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
		String token = this.getServiceTestToken(tenantId);

		HttpHeaders headers = this.getInvokeDebugUriReqHeaders(token);

		JSONObject body = new JSONObject();

		// Esp results are looked up by reqId and Child results by wid and rid; any other type
		// sends an empty JSON object.
		if ("Esp".equals(type)) {
			body.put("reqId", params.getReqId());
		} else if ("Child".equals(type)) {
			body.put("wid", params.getWid());
			body.put("rid", params.getRid());
		}

		log.info("Single debug call back req body: {}", JSON.toJSONString(body));

		httpEntity = new HttpEntity(body, headers);
		return httpEntity;
	}

	private InvokeEspParams getInvokeEspParams(Task task, String token) {
		// Only productName, serviceName and asyncComplete are taken from the task, together with
		// merged headers, an empty eocInfo and the raw request body.
		InvokeEspParams espParams = new InvokeEspParams();

		InputParameter inputParameters = task.getInputParameters();
		espParams.setProductName(inputParameters.getProductName());
		espParams.setServiceName(inputParameters.getServiceName());
		espParams.setAsyncComplete(inputParameters.getAsyncComplete());

		Map<String, Object> headers = this.handleDebugHeaders(inputParameters, token);
		espParams.setHeaders(headers);

		Map<String, Object> eocInfo = new HashMap<>();
		espParams.setEocInfo(eocInfo);

		espParams.setBody(inputParameters.getRequestBody());

		return espParams;
	}

	private InvokeHttpParams getInvokeHttpParams(Task task, String token) {
		// Only uri, method, merged headers and the request body are forwarded; any scripts on the
		// task are not sent.
		InvokeHttpParams httpParams = new InvokeHttpParams();

		InputParameter inputParameters = task.getInputParameters();
		httpParams.setUri(inputParameters.getUri());
		httpParams.setMethod(inputParameters.getMethod());

		Map<String, Object> headers = this.handleDebugHeaders(inputParameters, token);
		httpParams.setHeaders(headers);

		httpParams.setBody(inputParameters.getRequestBody());

		return httpParams;
	}

	private Map<String, Object> handleDebugHeaders(InputParameter inputParameters, String token) {
		// When the task has headers, that same map is changed and returned, so the task's own
		// headers gain the token and locale entries.
		Map<String, Object> headers = inputParameters.getHeaders();
		if (null == headers) {
            headers = new HashMap<>();
        }

		// A token the user already put in the headers is kept; the test token is added only when
		// none is given or it is blank.
		String tokenOfHeader = (String) headers.get("token");
		if (StringUtils.isBlank(tokenOfHeader)) {
			headers.put("token", token);
		}
		// Locale falls back from the header to the current thread's locale, then to ZH_CN. For
		// example, headers {locale: "en_US"} stay en_US, while empty headers with no thread locale
		// get the ZH_CN code.
		String locale = (String)headers.get("locale");
		if(StringUtils.isBlank(locale)){
			locale = CurThreadInfoUtils.getLocale();
			headers.put("locale", StringUtils.isBlank(locale)? LocaleEnum.ZH_CN.getCode() : locale);
		}
		return headers;
	}

	private InvokeChildParams getInvokeChildParams(Task task, String token, String tenantId) {
		// The templateId from the task and the tenant resolved by the caller identify the child
		// template to run.
		InvokeChildParams childParams = new InvokeChildParams();

		InputParameter inputParameters = task.getInputParameters();

		childParams.setTenantId(tenantId);
		childParams.setTemplateId(inputParameters.getTemplateId());

		// Unlike the Esp and Http builders, the task's own headers are ignored. A fresh map is
		// built with the test token, the thread locale and the router key, stored under the
		// lowercase key "routerkey".
		Map<String, Object> headers = new HashMap<>();
		headers.put("token", token);
		headers.put("locale", CurThreadInfoUtils.getLocale());
		headers.put("routerkey", CurThreadInfoUtils.getRouterKey());
		childParams.setHeaders(headers);

		childParams.setBody(inputParameters.getRequestBody());

		Map<String, Object> eocInfo = new HashMap<>();
		childParams.setEocInfo(eocInfo);

		return childParams;
	}

	private HttpHeaders getInvokeDebugUriReqHeaders(String token) {
		// Every debug request is sent as JSON and authenticated with the token passed in.
		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
		headers.add("token", token);
		return headers;
	}

	private String getServiceTestToken(String tenantId) {
		String result = null;
		String token = CurThreadInfoUtils.getIamToken();
		// Both cloud and area must be configured to request a cross-cloud token from IAM; if
		// either is blank, the current IAM token is returned unchanged.
		if(StringUtils.isNotBlank(mdcTestCloud) && StringUtils.isNotBlank(mdcTestArea)) {
			result = iamServiceApiHelper.getMdcToTestCrossCloudToken(mdcTestCloud, mdcTestArea, token, tenantId);
		} else {
			result = token;
		}

		return result;
	}

	private Integer getInstanceStatusFromResp(JSONObject resp) {
		// Walks resp.response.content[0].status and returns null as soon as any level is missing
		// or the content array is empty.
		Integer status = null;
		if(null == resp) {
			return status;
		}
		JSONObject response = resp.getJSONObject("response");

		if(null == response) {
			return status;
		}

		JSONArray contents = response.getJSONArray("content");
		if(CollectionUtils.isEmpty(contents)) {
			return status;
		}

		// Only the first content entry is read; for example
		// {"response":{"content":[{"status":6}]}} yields 6.
		JSONObject content = contents.getJSONObject(0);
		if(null != content) {
			status = content.getInteger("status");
		}

		return status;
	}
}
