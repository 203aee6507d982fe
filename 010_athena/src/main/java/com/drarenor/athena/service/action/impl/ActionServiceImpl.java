/*
 * Implements the action-metadata service for the designer. It searches, reads, creates, updates
 * and deletes action definitions and their field relations in MongoDB, builds ESP action metadata
 * from page-design models and their bound API configs, and reshapes response field trees for page
 * designers. Those field trees are flattened, promoted, renamed to a data source and enriched with
 * database types and model attributes. Single lookups go through getActionMetaData, which tries a
 * remote tenant-designer endpoint first and then a chain of local, standard, system and
 * develop-branch collections. Write methods record each change on CommitLocal and
 * RecordCommitLocal next to the database write. Many helpers change the ApiDataFieldMetadataDTO
 * trees they receive in place rather than copying them.
 */
package com.drarenor.athena.service.action.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.config.enums.ActionEnum;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.constant.modelDriven.ActionFieldDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.ActionFieldRelationMongoDao;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.SubPageMongoDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewShowField;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfo;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.ResponseField;
import com.drarenor.athena.domain.modeldesign.model.ActionApi;
import com.drarenor.athena.domain.modeldesign.model.ActionCategory;
import com.drarenor.athena.domain.modeldesign.model.action.ActionBasicVo;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.CreateApiVo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignModelSpecifications;
import com.drarenor.athena.domain.pagedesign.SubPage;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.action.ActionIdAutoGenerationDto;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.FindActionMetadataReqDto;
import com.drarenor.athena.dto.action.FindActionsReqDto;
import com.drarenor.athena.dto.action.FindActionsResDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.vo.ActionLabelVo;
import com.drarenor.athena.dto.action.vo.CommonActionFieldsVo;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.action.vo.ModelInfo;
import com.drarenor.athena.dto.action.vo.RelateCRUDApiVo;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mlops.common.EnvEnum;
import com.drarenor.athena.mlops.common.config.MlopsConfig;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.action.SysActionMetaData;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.api.request.RelateCRUDApiRequest;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
import com.drarenor.athena.service.dictionary.DictionaryService;
import com.drarenor.athena.service.pagdesignmodel.PageDesignModelService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.ApiSpELUtil;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.actionMetaData.ActionMetaDataUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import io.jsonwebtoken.lang.Assert;

import jakarta.annotation.Resource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Registered under an explicit bean name. Most collaborators are field-injected, and a few DAOs
 * and helpers come in through setter injection further down.
 */
@Service("actionServiceImpl")
@Slf4j
public class ActionServiceImpl implements ActionService {

    /**
     * Used only as the reported limit in findAllActionsAndFlatFields. The query there pages by the
     * caller's pageSize, falling back to 9999.
     */
    private static final Integer PAGE_SIZE = 100;

    /**
     * Generic Mongo access for ad-hoc Query objects against ActionMetaData, ActionFieldRelation,
     * MonitorRule and PageDesign. The dedicated DAOs below serve the fixed lookups.
     */
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    private ModuleConfig moduleConfig;

    @Autowired
    private ModelToActionMetaDataUtils modelToActionMetaDataUtils;

    /**
     * Injected lazily, so Spring wires a proxy here and resolves the real DAO on first use.
     */
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private PresetDataService presetDataService;

    @Autowired
    @Qualifier("baseServiceImpl")
    protected BaseServiceImpl baseService;
    @Autowired
    private TranslateService translateService;

    @Autowired
    private DictionaryService dictionaryService;
    /**
     * Semicolon-separated list of application codes. Searches for a listed application also
     * include platform EspAction entries; for example, "a;b" with appCode "b" turns that on.
     */
    @Value("${espaction.bindapp}")
    private String bindApps;

    @Autowired
    private ApiSpELUtil apiSpELUtil;

    /**
     * Lazy as well. It is only needed when a page design's work type is "api", to build its model
     * from the bound action.
     */
    @Autowired
    @Lazy
    private ApiService apiService;

    @Autowired
    private PageDesignModelService pageDesignModelService;
    @Autowired
    private BusinessMongoDao businessMongoDao;
    @Resource
    private DataViewMongoDao dataViewMongoDao;

    /**
     * Domain tags passed to CommitWrapper and OperationRecordWrapper, so recorded changes can be
     * told apart as relation records or action records.
     */
    protected final String actionRelationDomain = "actionFieldRelation";
    protected final String actionDomain = "actionMetadata";
    @Autowired
    private ApplicationMongoDao applicationMongoDao;
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;

    @Autowired
    private ActionFieldRelationMongoDao actionFieldRelationMongoDao;
    @Autowired
    private TenantService tenantService;

    /**
     * System (platform) action collection, set by setter injection. Lookups fall back to it when
     * the regular action collection has no match.
     */
    private SysActionMetaDataMongoDao sysActionMetaDataMongoDao;

    private IamServiceApiHelper iamServiceApiHelper;
    /**
     * Setter injection for the system action DAO. The setter body only stores the reference.
     */
    @Autowired
    public void setSysActionMetaDataMongoDao(SysActionMetaDataMongoDao sysActionMetaDataMongoDao) {
        
        this.sysActionMetaDataMongoDao = sysActionMetaDataMongoDao;
    }

    @Autowired
    public void setIamServiceApiHelper(IamServiceApiHelper iamServiceApiHelper) {
        this.iamServiceApiHelper = iamServiceApiHelper;
    }

    /**
     * When both test cloud settings are non-empty, getApiProvider swaps the caller's IAM token for
     * a cross-cloud token before calling the remote service.
     */
    @Value("${mdc.test.cloud}")
    private String mdcTestCloud;
    @Value("${mdc.test.area}")
    private String mdcTestArea;

    /**
     * Compared with "athena_tenant_designer" in findActionsByTenant. Only that value routes
     * lookups to the remote query service.
     */
    @Value("${module.lcdp.appId}")
    private String appId;

    /**
     * Tenant used as routerKey and for the integration token whenever the ESP environment is not
     * "paas".
     */
    @Value("${defaultTenantId:athenadingfanqun}")
    private String defaultTenantId;

    /**
     * REST client used for the remote tenant-designer calls in findActionsByTenant.
     */
    @Resource(name="httpsRestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    private MlopsConfig mlopsConfig;


    private PageDesignDao pageDesignDao;


    @Autowired
    public void setPageDesignDao(PageDesignDao pageDesignDao) {
        this.pageDesignDao = pageDesignDao;
    }

    @Autowired
    private ActionMetaDataUtils actionMetaDataUtils;

    @Autowired
    private SubPageMongoDao subPageMongoDao;


    /**
     * Searches actions by a fuzzy condition matched against response field names, the actionId or
     * the response root name, optionally filtered by labels. It returns one page with each
     * action's leaf response fields flattened into createFields.
     */
    @Override
    public Pagination findActionsByFields(String condition, List<String> labels, Integer pageNum, Integer pageSize) {

        // Wraps the condition for a substring regex: "abc" becomes ".*abc.*". The condition is
        // inserted unescaped, so regex metacharacters in it keep their regex meaning.
        condition = ".*" + condition + ".*";

        Criteria criteria = new Criteria();

        // Mongo regex options: s lets "." match newlines, i ignores case, and x ignores whitespace
        // in the pattern. A condition containing spaces therefore matches as if the spaces were
        // absent.
        Criteria cri = Criteria.where("data_name").regex(condition, "six");
        // elemMatch applies the name regex to each element of the response_object.field array. The
        // three alternatives are ORed.
        criteria.orOperator(Criteria.where("response_object.field").elemMatch(cri),
                Criteria.where("actionId").regex(condition, "six"),
                Criteria.where("response_object.data_name").regex(condition, "six")

        );
        Query query = new Query(criteria);

        // A non-empty label list is ANDed onto the OR block. A null or empty list leaves labels
        // unfiltered.
        if (labels !=null && labels.size()> 0) {
            query.addCriteria(Criteria.where("label").in(labels));
        }
        // Counted before paging is attached to the query, so the total covers every match, not
        // just this page.
        Long count = mongoUserRepositoryDecorator.count(query, ActionMetaData.class);

        // pageNum is 1-based while PageRequest is 0-based, so pageNum 1 maps to page 0. pageNum 0
        // or less yields a negative index, which PageRequest rejects. Results are ordered by
        // objectId for stable paging.
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, Sort.by(Sort.Direction.ASC, "objectId"));

        query.with(pageable);

        List<ActionMetaData> actionMetaDataList =  mongoUserRepositoryDecorator.find(query, ActionMetaData.class);
        List<CommonActionFieldsVo> commonActionFieldsVos =  new ArrayList<>();
        for(ActionMetaData metaData : actionMetaDataList) {
            CommonActionFieldsVo commonActionFieldsVo = new CommonActionFieldsVo();
            List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = new ArrayList<>();

            BeanUtils.copyProperties(metaData, commonActionFieldsVo);
            // Type 2 flattening keeps only leaf fields; object nodes are descended into but not
            // listed.
            flatDataFieldAndDataEntity(2, metaData.getResponse_object(), apiDataFieldMetadataDTOS);
            commonActionFieldsVo.setCreateFields(apiDataFieldMetadataDTOS);
            commonActionFieldsVos.add(commonActionFieldsVo);
        }

        // PageImpl is used only to derive the total page count. For example, count 250 with
        // pageSize 100 gives 3 pages.
        Page<CommonActionFieldsVo> page = new PageImpl<>(commonActionFieldsVos, pageable, count);

        Pagination pagination = Pagination.builder().curPageNum(pageNum).totalPageNum(page.getTotalPages())
                .limit(pageSize).total(page.getTotalElements()).data(commonActionFieldsVos).build();

        return pagination;
    }


    /**
     * Merges three sources into one page: individual-case actions of the current application,
     * standard-database actions (minus those ids) and system EspActions. The reported total is the
     * larger of the system count and the standard count, not their sum; for example, 30 and 120
     * with pageSize 50 report 120 over 3 pages. Individual actions are added on top of the page
     * and are not counted.
     */
    @Override
    public Pagination<FindActionsResDto> findActionsByFieldsV2(String condition, Integer pageNum, Integer pageSize) {
        List<FindActionsResDto> res = new ArrayList<>();
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);

        // System EspActions are counted and paged independently with the same pageable, so their
        // page lines up with the standard page rather than continuing after it.
        Long sysActionCount = sysActionMetaDataMongoDao.countEspActionByDataName(condition);
        List<SysActionMetaData> sysActionMetaDataList = sysActionMetaDataMongoDao.selectEspActionByDataNamePageable(condition, pageable);

        // 个案本地调式, 把个案actionId直接搜索出来
        List<ActionMetaData> individualActions = new ArrayList<>();
        // Only in individual-case mode are the application's own actions fetched (unpaged) and
        // placed first in the result.
        if (CurThreadInfoUtils.getIndividualCase()) {
            String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
            individualActions = actionMetadataMongoDao.selectActionByDataNameAndApplication(condition, individualCaseAppCode);
            for (ActionMetaData individualAction : individualActions) {
                FindActionsResDto findActionsResDto = FindActionsResDto.create(individualAction, null);
                List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = new ArrayList<>();
                flatDataFieldAndDataEntity(2, individualAction.getResponse_object(), apiDataFieldMetadataDTOS);
                findActionsResDto.setCreateFields(apiDataFieldMetadataDTOS);
                res.add(findActionsResDto);
            }
        }

        // 排除个案actionId, 防止分页计算错误和数据重复
        List<String> excludeActionIds = individualActions.stream().map(ActionMetaData::getActionId).collect(Collectors.toList());
        // switchStandardDatabase runs the count and select against the standard database instead
        // of the current one.
        Long standardActionCount = SwitchDatabaseUtils.switchStandardDatabase(() -> actionMetadataMongoDao
                .countActionByDataName(condition, excludeActionIds));
        List<ActionMetaData> actionMetaDataList = SwitchDatabaseUtils.switchStandardDatabase(() -> actionMetadataMongoDao
                .selectActionByDataNamePageable(condition, excludeActionIds, pageable));
        // System actions are appended after the standard page. The returned data can therefore
        // hold up to twice pageSize plus the individual actions.
        actionMetaDataList.addAll(sysActionMetaDataList);
        for (ActionMetaData actionMetaData : actionMetaDataList) {
            FindActionsResDto findActionsResDto = FindActionsResDto.create(actionMetaData, null);
            List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = new ArrayList<>();
            flatDataFieldAndDataEntity(2, actionMetaData.getResponse_object(), apiDataFieldMetadataDTOS);
            findActionsResDto.setCreateFields(apiDataFieldMetadataDTOS);
            res.add(findActionsResDto);
        }
        // Total elements is the maximum of the two counts, which drives totalPageNum through
        // PageImpl.
        Page<FindActionsResDto> page = new PageImpl<>(res, pageable, sysActionCount > standardActionCount ? sysActionCount : standardActionCount);
        Pagination pagination = Pagination.builder().curPageNum(pageNum).totalPageNum(page.getTotalPages())
                .total(page.getTotalElements()).limit(pageSize).data(page.getContent()).build();
        return pagination;
    }

    /**
     * Returns the stored response object of an action after promoting the named row fields and
     * renaming its root to dataSourceName, both in place. A missing action raises
     * BusinessException.
     */
    @Nullable
    private ApiDataFieldMetadataDTO getApiDataFieldMetadataDTO(ActionMetaData actionMetaData, String upProcessNames, String dataSourceName) {
        if (actionMetaData == null) {
            throw new BusinessException("Can not find action!");
        }
        ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
        // upProcessNames is a comma-separated list such as "lines,details". Promotion runs only
        // when the root has child fields.
        if (StringUtils.isNotEmpty(upProcessNames) && Objects.nonNull(responseObject) && !CollectionUtils.isEmpty(responseObject.getField())) {
            upProcess(responseObject, new HashSet<>(Arrays.asList(upProcessNames.split(","))));
        }
        if (Objects.nonNull(responseObject)) {
            changeDataSourceName(dataSourceName, responseObject);
        }
        return responseObject;
    }

    /**
     * Lists every action with only label, actionName and actionId projected. The empty filter
     * document matches all records, and other properties of the returned VOs stay unset.
     */
    @Override
    public List<CommonActionVo> findActions() {
        Document queryObject = new Document();
        Document fieldsObject = new Document();

        fieldsObject.put("label", true);
        fieldsObject.put("actionName", true);
        fieldsObject.put("actionId", true);
        Query query = new BasicQuery(queryObject, fieldsObject);

        List<ActionMetaData> actionMetaDataList = mongoUserRepositoryDecorator.find(query, ActionMetaData.class);
        List<CommonActionVo> commonActionVos = new ArrayList<>();
        for (ActionMetaData metaData : actionMetaDataList) {
            CommonActionVo commonActionVo = new CommonActionVo();
            BeanUtils.copyProperties(metaData, commonActionVo);
            commonActionVos.add(commonActionVo);
        }
        return commonActionVos;
    }

    /**
     * Loads an action through the getActionMetaData fallback chain, attaches the relations that
     * start at it and the monitor rules of its application whose triggerAction is this actionId.
     * Returns null when the action is not found.
     */
    @Override
    public CommonActionVo findActionByActionId(String actionId, String locale) {

        CommonActionVo commonActionVo = new CommonActionVo();
        ActionMetaData actionMetaData = getActionMetaData(actionId);
        if (actionMetaData ==null) {
            return null;
        }
        Query query1 = new Query(Criteria.where("startActionId").is(actionId));
        List<ActionFieldRelation> actionFieldRelations = mongoUserRepositoryDecorator.find(query1, ActionFieldRelation.class);

        BeanUtils.copyProperties(actionMetaData, commonActionVo);
        // 根据locale进行tw翻译
        if ("zh_TW".equals(locale) && StringUtils.isNotEmpty(actionMetaData.getActionName_tw())) {
            commonActionVo.setActionName(actionMetaData.getActionName_tw());
        }
        String application = actionMetaData.getApplication();
        // All monitor rules of the action's application are loaded, and the trigger filter is
        // applied in memory below.
        Query queryMonitorRule = new Query(Criteria.where("application").is(application));
        List<MonitorRule> monitorRules = mongoUserRepositoryDecorator.find(queryMonitorRule, MonitorRule.class);
        Set<MonitorRule> monitorRuleSet = new HashSet<>();
        monitorRules.stream()
                .filter(m -> StringUtils.isNotEmpty(m.getTriggerAction()))
                .forEach(m -> {
                    if (actionId.equals(m.getTriggerAction())) {
                        monitorRuleSet.add(m);
                    }
                });

        commonActionVo.setActionFieldRelations(actionFieldRelations);
        commonActionVo.setMonitorRule(monitorRuleSet);
        return commonActionVo;
    }

    /**
     * Reads the action collection directly, without the remote, system, standard or develop
     * fallbacks of getActionMetaData. An action that lives only in those places returns null here.
     */
    @Override
    public CommonActionVo findActionSinpleInfoByActionId(String actionId) {

        CommonActionVo commonActionVo = new CommonActionVo();
        Query query = new Query(Criteria.where("actionId").is(actionId));
        ActionMetaData actionMetaData = mongoUserRepositoryDecorator.findOne(query, ActionMetaData.class);
        if (actionMetaData ==null) {
            return null;
        }
        BeanUtils.copyProperties(actionMetaData, commonActionVo);
        return commonActionVo;
    }

    /**
     * Deletes an action from the regular action collection and every relation where it is the
     * start or the end. Each removed record is queued on CommitLocal and RecordCommitLocal. The
     * result is 0 whether or not anything was deleted.
     */
    @Override
    @GitLabCommit
    @OperationRecordCommit
    public int deleteActionByActionId(String actionId) {

        // Only the regular collection is searched. A system action with this id is not removed
        // here, although its relations still are.
        ActionMetaData actionMetaData = actionMetadataMongoDao.selectByActionId(actionId);
        if (actionMetaData != null) {
            actionMetadataMongoDao.remove(actionMetaData);
            CommitLocal.add(new CommitWrapper(actionMetaData, actionMetaData.getApplication(), actionDomain, DBType.MONGO, ActionType.DELETE));
            RecordCommitLocal.add(new OperationRecordWrapper(actionMetaData.getApplication(), actionDomain, JSON.parseObject(JSON.toJSONString(actionMetaData)), "delete"));
        }
        // Relations are read before the two delete calls, because the deleted records are needed
        // for the commit and operation entries below.
        List<ActionFieldRelation> actionFieldRelations = actionFieldRelationMongoDao.selectByStartActionIdOrEndActionId(actionId, actionId);
        // Two deletes cover both directions of a relation. A relation pointing from the action to
        // itself is still listed only once, since it was read with one OR query.
        actionFieldRelationMongoDao.deleteByEndActionId(actionId);
        actionFieldRelationMongoDao.deleteByStartActionId(actionId);
        if (!CollectionUtils.isEmpty(actionFieldRelations)) {
            for (ActionFieldRelation actionFieldRelation : actionFieldRelations) {
                CommitLocal.add(new CommitWrapper(actionFieldRelation, actionFieldRelation.getApplication(), actionRelationDomain, DBType.MONGO, ActionType.DELETE));
                RecordCommitLocal.add(new OperationRecordWrapper(actionFieldRelation.getApplication(), actionRelationDomain, JSON.parseObject(JSON.toJSONString(actionFieldRelation)), "delete"));
            }
        }
        return 0;
    }

    /**
     * Creates an action and its relations. It returns null without writing when the actionId
     * already exists in either the system or the regular collection.
     */
    @Override
    public CommonActionVo saveAction(CommonActionVo commonActionVo) {

        SysActionMetaData sysActionMetaData = sysActionMetaDataMongoDao.selectByActionId(commonActionVo.getActionId());

        ActionMetaData resActionMetaData = actionMetadataMongoDao.selectByActionId(commonActionVo.getActionId());
        if (resActionMetaData != null || sysActionMetaData !=null) {
            return null;
        }

        ActionMetaData actionMetaData = new ActionMetaData();
        // Spring BeanUtils copies every matching property, including nulls, from the VO onto the
        // new entity.
        BeanUtils.copyProperties(commonActionVo, actionMetaData);

        actionMetadataMongoDao.insert(actionMetaData);
        // The stored entity is copied back onto the VO, so the caller sees the entity's state
        // after the insert.
        BeanUtils.copyProperties(actionMetaData, commonActionVo);
        CommitLocal.add(new CommitWrapper(actionMetaData, actionMetaData.getApplication(), actionDomain, DBType.MONGO, ActionType.CREATE));
        RecordCommitLocal.add(new OperationRecordWrapper(actionMetaData.getApplication(), actionDomain, JSON.parseObject(JSON.toJSONString(actionMetaData)), "create"));

        if (commonActionVo.getActionFieldRelations() != null) {
            List<ActionFieldRelation> afrs = commonActionVo.getActionFieldRelations();
            for(ActionFieldRelation afr : afrs) {
                // Each relation is stamped with the action's application before insert, so commit
                // and operation records carry the owning application.
                afr.setApplication(commonActionVo.getApplication());
                actionFieldRelationMongoDao.insert(afr);
                CommitLocal.add(new CommitWrapper(afr, afr.getApplication(), actionRelationDomain, DBType.MONGO, ActionType.CREATE));
                RecordCommitLocal.add(new OperationRecordWrapper(afr.getApplication(), actionRelationDomain, JSON.parseObject(JSON.toJSONString(afr)), "create"));
            }
        }

        return commonActionVo;
    }

    /**
     * Overwrites an existing action (found through getActionMetaData) with the VO's values,
     * keeping createBy and createDate. It then replaces every relation that starts at the action.
     * Returns null when the action cannot be found.
     */
    @Override
    public CommonActionVo updateAction(CommonActionVo commonActionVo) {
        ActionMetaData resActionMetaData = getActionMetaData(commonActionVo.getActionId());
        if (resActionMetaData == null) {
            return null;
        }
        // Nulls in the VO also overwrite stored values, because BeanUtils copies null properties;
        // only the two named properties are protected.
        BeanUtils.copyProperties(commonActionVo, resActionMetaData, "createBy", "createDate");
        // For ESP-labelled actions the generatedEnumKeys flag is cleared on every update.
        if (ActionEnum.ESP.getLabel().equals(resActionMetaData.getLabel())) {
            resActionMetaData.setGeneratedEnumKeys(false);
        }
        // The entity is saved back to the collection matching its runtime type, so a system action
        // stays in the system collection.
        if (resActionMetaData instanceof SysActionMetaData) {
            sysActionMetaDataMongoDao.save(resActionMetaData);
        } else {
            actionMetadataMongoDao.save(resActionMetaData);
        }

        CommitLocal.add(new CommitWrapper(resActionMetaData, resActionMetaData.getApplication(), actionDomain, DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(resActionMetaData.getApplication(), actionDomain, JSON.parseObject(JSON.toJSONString(resActionMetaData)), "update"));

        // Old start-side relations are loaded for recording and then all removed. Relations where
        // this action is only the end are left untouched.
        Query query1 = new Query(Criteria.where("startActionId").is(commonActionVo.getActionId()));
        List<ActionFieldRelation> actionFieldRelationList = mongoUserRepositoryDecorator.find(query1, ActionFieldRelation.class);
        Query query2 = new Query(Criteria.where("startActionId").is(commonActionVo.getActionId()));
        mongoUserRepositoryDecorator.remove(query2, ActionFieldRelation.class);
        if (!CollectionUtils.isEmpty(actionFieldRelationList)) {
            actionFieldRelationList.forEach(actionFieldRelation -> {
                actionFieldRelation.setApplication(commonActionVo.getApplication());
                CommitLocal.add(new CommitWrapper(actionFieldRelation, actionFieldRelation.getApplication(), actionRelationDomain,
                        DBType.MONGO, ActionType.DELETE));
                RecordCommitLocal.add(new OperationRecordWrapper(actionFieldRelation.getApplication(), actionRelationDomain,
                        JSON.parseObject(JSON.toJSONString(actionFieldRelation)), "delete"));
            });
        }

        // The VO's relations are inserted as the new set. Passing null keeps none, because the old
        // set was already removed.
        if (commonActionVo.getActionFieldRelations() != null) {
            List<ActionFieldRelation> afrs = commonActionVo.getActionFieldRelations();
            for(ActionFieldRelation afr : afrs) {
                afr.setApplication(commonActionVo.getApplication());
                mongoUserRepositoryDecorator.insert(afr);

                CommitLocal.add(new CommitWrapper(afr, afr.getApplication(), actionRelationDomain, DBType.MONGO, ActionType.CREATE));
                RecordCommitLocal.add(new OperationRecordWrapper(afr.getApplication(), actionRelationDomain, JSON.parseObject(JSON.toJSONString(afr)), "create"));
            }
        }

        BeanUtils.copyProperties(resActionMetaData, commonActionVo);
        return commonActionVo;
    }

    /**
     * Returns the given VO unchanged.
     */
    @Override
    public CommonActionVo transVo(CommonActionVo details) {

        return details;
    }

    /**
     * Returns an action with its request and response trees flattened into lists and the nested
     * structure removed. Object nodes are kept in the flat lists (type 1).
     */
    @Override
    public CommonActionVo findActionFlatFieldByActionId(String actionId) {

        CommonActionVo commonActionVo = new CommonActionVo();
        ActionMetaData actionMetaData = getActionMetaData(actionId);

        Query query1 = new Query(Criteria.where("startActionId").is(actionId));
        List<ActionFieldRelation> actionFieldRelations = mongoUserRepositoryDecorator.find(query1, ActionFieldRelation.class);
        if (actionMetaData ==null) {
            return null;
        }

        // The copy is shallow, so the flattening and clearing below act on the same field objects
        // the loaded entity holds.
        BeanUtils.copyProperties(actionMetaData, commonActionVo);
        commonActionVo.setLabelName(ActionEnum.getActionByLabel(actionMetaData.getLabel()).getName());
        List<ApiDataFieldMetadataDTO> request = new ArrayList<>();

        List<ApiDataFieldMetadataDTO> response = new ArrayList<>();
        if (commonActionVo.getRequest_parameters() !=null) {
            for (ApiDataFieldMetadataDTO apiMetadataResponseDTO : commonActionVo.getRequest_parameters()) {
                // The flat list holds the original instances. Clearing the root's children right
                // after means the root entry in the flat list also loses its field list, while
                // nested object nodes keep theirs.
                flatDataFieldAndDataEntity(1, apiMetadataResponseDTO, request);
                removeDataObjectField(apiMetadataResponseDTO);
            }
        }
        commonActionVo.setRequest_parameters_flat(request);
        flatDataFieldAndDataEntity(1, commonActionVo.getResponse_object(), response);
        commonActionVo.setResponse_parameters_flat(response);
        removeDataObjectField(commonActionVo.getResponse_object());
        // The tree forms are nulled, so only the flat lists reach the caller.
        commonActionVo.setResponse_object(null);
        commonActionVo.setRequest_parameters(null);

        commonActionVo.setActionFieldRelations(actionFieldRelations);


        return commonActionVo;
    }

    /**
     * Paged action search by fuzzy condition, optional labels and application. Names are localised
     * for zh_TW (case-insensitive) with a fallback to the default name.
     */
    @Override
    public Pagination findSimpleActionsByLabelAndCondition(String locale, String condition, String appCode, Integer pageNum, Integer pageSize, String... label) {
        List<String> labelType = new ArrayList<>();
        // A null label array, an empty one or a null first element all mean no label filter. The
        // list stays empty and handleActionSearchParam takes its no-label branch.
        if (label == null || label.length == 0 || label[0] == null) {
        } else {
            for (int i = 0; i < label.length; i++) {
                labelType.add(label[i]);
            }
        }

        Query query = handleActionSearchParam(condition, appCode, labelType);

        Long count = mongoUserRepositoryDecorator.count(query, ActionMetaData.class);

        // Same 1-based to 0-based page mapping and objectId ordering as findActionsByFields.
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, Sort.by(Sort.Direction.ASC, "objectId"));
        query.with(pageable);
        List<ActionMetaData> actionMetaDataList = mongoUserRepositoryDecorator.find(query, ActionMetaData.class);
        List<CommonActionFieldsVo> commonActionFieldsVos = new ArrayList<>();
        for (ActionMetaData actionMetaData : actionMetaDataList) {
            CommonActionFieldsVo commonActionFieldsVo = new CommonActionFieldsVo();
            commonActionFieldsVo.setActionId(actionMetaData.getActionId());
            if ("zh_TW".equalsIgnoreCase(locale)) {
                if (StringUtils.isNotBlank(actionMetaData.getActionName_tw())) {
                    commonActionFieldsVo.setActionName(actionMetaData.getActionName_tw());
                } else {
                    commonActionFieldsVo.setActionName(actionMetaData.getActionName());
                }
            } else {
                commonActionFieldsVo.setActionName(actionMetaData.getActionName());
            }
            commonActionFieldsVo.setLabel(actionMetaData.getLabel());
            commonActionFieldsVo.setApplication(actionMetaData.getApplication());
            commonActionFieldsVos.add(commonActionFieldsVo);
        }
        Page<CommonActionFieldsVo> page = new PageImpl<>(commonActionFieldsVos, pageable, count);

        Pagination pagination = Pagination.builder().curPageNum(pageNum).totalPageNum(page.getTotalPages())
                .limit(pageSize).total(page.getTotalElements()).data(commonActionFieldsVos).build();
        return pagination;

    }

    /**
     * Unpaged action search for one application with optional labels and business code. For
     * applications listed in bindApps it also returns platform EspActions, capped at 200 and
     * sorted by application.
     */
    @Override
    public List<CommonActionFieldsVo> findSimpleActionsByLabelAndConditionNoPaging(String condition, List<String> labels, String appCode, String businessCode) {

        List<CommonActionFieldsVo> commonActionFieldsVos = new ArrayList<>();
        Criteria criteria = getActionConditionQuery(condition);

        Criteria criteriaApp = new Criteria();
        String[] bindAppList = bindApps.split(";");
        // True when appCode is one of the semicolon-separated bindApps entries. An exact string
        // match is required.
        Boolean needShowEspAction = Arrays.asList(bindAppList).contains(appCode);

        if (needShowEspAction) {
            if (CollUtil.isEmpty(labels)) {
                // Bound application without labels: its own actions OR any EspAction. The
                // businessCode filter is not applied in this branch.
                criteriaApp.orOperator(
                        Criteria.where("application").is(appCode),
                        Criteria.where("label").is("EspAction")
                );
            } else {
                // Bound application with labels: its own actions carrying one of the labels, OR
                // any EspAction regardless of label.
                criteriaApp.orOperator(
                        Criteria.where("application").is(appCode).and("label").in(labels),
                        Criteria.where("label").is("EspAction")
                );
            }
        } else {
            if (CollUtil.isEmpty(labels)) {
                criteriaApp = Criteria.where("application").is(appCode);
            } else {
                criteriaApp = Criteria.where("application").is(appCode).and("label").in(labels);
            }
            // Only unbound applications are narrowed by a non-blank businessCode.
            if (StringUtils.isNotBlank(businessCode)) {
                criteriaApp.and("businessCode").is(businessCode);
            }
        }
        // The application block is ANDed with the condition block. An empty condition leaves only
        // the application criteria in effect.
        criteria.andOperator(criteriaApp);

        Query query = new Query(criteria);

        // Projection limits the returned entities to these four values, which are all the VO
        // builder reads.
        query.fields().include("actionId").include("actionName").include("label").include("lang");
        if(needShowEspAction){
            query.limit(200);
            query.with(Sort.by(Sort.Order.asc("application")));
        }

        List<ActionMetaData> actionMetaDataList = new ArrayList<>();


        actionMetaDataList.addAll(mongoUserRepositoryDecorator.find(query, ActionMetaData.class));

        actionMetaDataList.forEach(actionMetaData -> commonActionFieldsVos.add(CommonActionFieldsVo.builder()
                .actionId(actionMetaData.getActionId())
                .actionName(actionMetaData.getActionName())
                .label(actionMetaData.getLabel())
                .lang(actionMetaData.getLang())
                .build()));

        return commonActionFieldsVos;
    }

    /**
     * Unpaged search returning FindActionsResDto. System actions (at most 100) come first for
     * bindApps applications, followed by the application's own actions. Both lists have names
     * localised for zh_TW.
     */
    @Override
    public List<FindActionsResDto> findActionsNoPagingV2(String condition, String appCode, String locale) {
        String[] bindAppList = bindApps.split(";");
        Boolean needShowEspAction = Arrays.asList(bindAppList).contains(appCode);
        List<FindActionsResDto> res = new ArrayList<>();
        if (needShowEspAction) {
            List<SysActionMetaData> sysActionMetaData = sysActionMetaDataMongoDao.selectBasicInfoLimit(condition, 100);
            translateActionName(sysActionMetaData, locale);
            sysActionMetaData.stream().map(a -> FindActionsResDto.create(a, locale)).forEach(a -> res.add(a));
        }
        List<ActionMetaData> actionMetaDataList = actionMetadataMongoDao.selectBasicInfoByApplication(condition, appCode);
        translateActionName(actionMetaDataList, locale);
        actionMetaDataList.stream().map(a -> FindActionsResDto.create(a, locale)).forEach(a -> res.add(a));
        return res;
    }

    /**
     * Fills actionName_tw in place for actions lacking it, using one batch translation call. It
     * does nothing unless the locale is exactly "zh_TW".
     */
    private void translateActionName(List<? extends ActionMetaData> sysActionMetaData, String locale) {
        if (!"zh_TW".equals(locale)) {
            return;
        }
        Map<String, String> translateReq = new HashMap<>();
        for (ActionMetaData metaDate : sysActionMetaData) {
            if (StringUtils.isEmpty(metaDate.getActionName_tw())) {
                // Keyed by the simplified name, so actions sharing a name are translated once and
                // all receive the same result.
                translateReq.put(metaDate.getActionName(), metaDate.getActionName());
            }
        }
        if (MapUtils.isEmpty(translateReq)) {
            return;
        }
        Map<String, Map<String, MultiLanguageDTO>> actionNameMap = translateService.translateBatch(translateReq, "actionName");
        if (MapUtils.isEmpty(actionNameMap)) {
            return;
        }
        for (ActionMetaData metaDate : sysActionMetaData) {
            // The batch result maps each source name to per-field translations. The "actionName"
            // entry's zh_TW value becomes the traditional name.
            Map<String, MultiLanguageDTO> multiLanguageDTOMap = actionNameMap.get(metaDate.getActionName());
            if (MapUtils.isNotEmpty(multiLanguageDTOMap)) {
                // 把zh_TW设置进去
                metaDate.setActionName_tw((String) multiLanguageDTOMap.get("actionName").getZh_TW());
            }
        }
    }

    /**
     * Builds the paged search query. The fuzzy condition is combined with a label/application rule
     * that also admits actions from common applications. Only the fields needed for the simple VO
     * are projected.
     */
    private Query handleActionSearchParam(String condition, String appCode, List<String> labelType) {
        Criteria criteria = getActionConditionQuery(condition);

        // 增加公共应用处理
        Set<String> commonAppCode = applicationMongoDao.selectApplicationCodeByCommonApp(true);
        // The DAO's returned set must be mutable, because the current appCode is added to it here.
        commonAppCode.add(appCode);
        Criteria criteriaType = new Criteria();
        // The three branches cover every combination. With labels and an app, the labels are
        // matched in the app plus common apps. Without labels, every non-EspAction in those apps
        // is matched. Without an app, only EspActions are matched, whatever the labels.
        if (!CollectionUtils.isEmpty(labelType) && StringUtils.isNotEmpty(appCode)) {
            if (!labelType.contains("EspAction")) {
                // 不存在平台，就是只有应用action,并且查询公共应用action
                criteriaType = Criteria.where("label").in(labelType).and("application").in(commonAppCode);
            } else {
                // 存在平台action，查询应用code在当前或公共应用中的action，或者ESP平台数据
                // 排除esp label 查询
                labelType = labelType.stream().filter(item -> !"EspAction".equals(item)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(labelType)) {
                    // Only EspAction was requested alongside the app, so every non-ESP action of
                    // the app and the common apps is admitted together with all EspActions.
                    criteriaType.orOperator(
                            Criteria.where("label").ne("EspAction").and("application").in(commonAppCode),
                            Criteria.where("label").is("EspAction")
                    );
                } else {
                    criteriaType.orOperator(
                            Criteria.where("label").in(labelType).and("application").in(commonAppCode),
                            Criteria.where("label").is("EspAction")
                    );
                }

            }
        } else if (CollectionUtils.isEmpty(labelType) && StringUtils.isNotEmpty(appCode)) {
            criteriaType = Criteria.where("label").ne("EspAction").and("application").in(commonAppCode);
        } else if (StringUtils.isEmpty(appCode)) {
            criteriaType = Criteria.where("label").is("EspAction");
        }

        criteria.andOperator(criteriaType);
        Query query = new Query(criteria);
        query.fields().include("actionId").include("actionName").include("actionName_tw").include("label").include("application");
        return query;
    }

    /**
     * Returns a criteria that fuzzily matches actionId or actionName case-insensitively (options s
     * and i). For an empty or null condition it returns an empty Criteria that matches everything.
     */
    private Criteria getActionConditionQuery(String condition) {
        // 尝试根据名字或者 ID 进行模糊查询
        Criteria criteria = new Criteria();
        if (StringUtils.isNotEmpty(condition)) {
            condition = ".*" + condition + ".*";
            criteria.orOperator(Criteria.where("actionId").regex(condition, "si"), Criteria.where("actionName").regex(condition, "si"));
        }
        return criteria;
    }

    /**
     * Maps every ActionEnum constant, in declaration order, to its display name and label.
     */
    @Override
    public List<ActionLabelVo> findAllActionLabels() {

        return Arrays.asList(ActionEnum.values()).stream().map(
                actionEnum -> ActionLabelVo.builder().labelName(actionEnum.getName()).labelType(actionEnum.getLabel()).build()
        ).collect(Collectors.toList());
    }

    /**
     * Returns the response field tree for an action, data view or query plan. A QUERYPLAN
     * sourceType or an actionId prefixed DataView_/DV_ resolves a data view by code. Otherwise the
     * action's stored response object is returned after row promotion and data-source renaming,
     * both done in place.
     */
    @Override
    public ApiDataFieldMetadataDTO queryEspActionFields(String actionId, String upProcessNames, String sourceType, Boolean openWindowFlag, String dataSourceName) {

        if (StringUtils.isNotBlank(sourceType) && sourceType.equals("QUERYPLAN")) {
            DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(actionId)));
            if (Objects.isNull(dataView)) {
                throw new BusinessException("do not find query plan, code = " + actionId);
            }
            return getApiDataFieldByDataView(dataView, openWindowFlag, dataSourceName);
        }

        // actionId must be non-null on this path, because startsWith is called on it. For
        // DataView_/DV_ codes openWindowFlag is ignored, so the result is an array.
        if (actionId.startsWith("DataView_") || actionId.startsWith("DV_")) {
            // 查询数据视图字段
            DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(actionId)));
            if (Objects.isNull(dataView)) {
                throw new BusinessException("do not find query plan, code = " + actionId);
            }
            return getApiDataFieldByDataView(dataView, null, dataSourceName);
        }
        ActionMetaData actionMetaData = getActionMetaData(actionId);
        if (actionMetaData == null) {
            throw new BusinessException("Can not find action!");
        }

        ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
        // 行级字段展开
        // 全宽自定义查询条件可以展开的
        if (StringUtils.isNotEmpty(upProcessNames) && Objects.nonNull(responseObject) && !CollectionUtils.isEmpty(responseObject.getField())) {
            upProcess(responseObject, new HashSet<>(Arrays.asList(upProcessNames.split(","))));
        }
        if (Objects.nonNull(responseObject)) {
            changeDataSourceName(dataSourceName, responseObject);
        }

        return responseObject;
    }

    /**
     * Builds a synthetic response tree from a data view. The root object is named after the view's
     * modelId, or dataSourceName when given, and there is one child per show field. The root is an
     * array unless openWindowFlag is true.
     */
    private ApiDataFieldMetadataDTO getApiDataFieldByDataView(DataView dataView, Boolean openWindowFlag, String dataSourceName) {
        ApiDataFieldMetadataDTO responseObject = new ApiDataFieldMetadataDTO();
        String firstDataName = dataView.getModelId();
        responseObject.setData_name(firstDataName);
        responseObject.setFullPath(firstDataName);
        if (StringUtils.isNotBlank(dataSourceName)) {
            responseObject.setData_name(dataSourceName);
            responseObject.setFullPath(dataSourceName);
        }
        responseObject.setData_type("object");
        // The view's lang map must be non-null; its "name" entry becomes the root description.
        MultiLanguageDTO description = dataView.getLang().get("name");
        responseObject.setDescription(description);
        responseObject.setIs_array(true);
        // 开窗查询 以单一对象返回 对应非数组对象
        if (openWindowFlag != null && openWindowFlag) {
            responseObject.setIs_array(false);
        }
        responseObject.setIs_businesskey(false);
        responseObject.setIs_datakey("false");
        responseObject.setRequired("true");

        List<ApiDataFieldMetadataDTO> field = new ArrayList<>();
        // SQL-based views must already have saved show fields. Without them the caller is told to
        // generate and save the fields first.
        if (Objects.equals("sql", dataView.getActionType())
                && (Objects.isNull(dataView.getViewShowFields()) || CollectionUtils.isEmpty(dataView.getViewShowFields().getField()))) {
            throw new BusinessException("sql生成查询方案code:" + dataView.getCode() + "，请先生成查询方案字段并保存。");
        }

        DataViewShowField viewShowField = dataView.getViewShowFields();
        List<FieldInfo> viewShowFields = viewShowField.getField();
        for (FieldInfo fieldInfo : viewShowFields) {
            ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = new ApiDataFieldMetadataDTO();
            // Dots in the DAP path become double underscores: "order.customer.name" becomes
            // "order__customer__name". The full path is then root + "." + that name.
            String dapFullPath = fieldInfo.getDapFullPath().replaceAll("\\.", "__");
            apiDataFieldMetadataDTO.setData_name(dapFullPath);
            apiDataFieldMetadataDTO.setData_type(fieldInfo.getData_type());
            apiDataFieldMetadataDTO.setRequired("false");
            apiDataFieldMetadataDTO.setFullPath(firstDataName + "." + dapFullPath);
            if (StringUtils.isNotBlank(dataSourceName)) {
                apiDataFieldMetadataDTO.setFullPath(dataSourceName + "." + dapFullPath);
            }
            // String.valueOf turns a null is_datakey into the text "null".
            apiDataFieldMetadataDTO.setIs_datakey(String.valueOf(fieldInfo.getIs_datakey()));
            apiDataFieldMetadataDTO.setDescription(fieldInfo.getLang().get("description"));
            field.add(apiDataFieldMetadataDTO);
        }
        responseObject.setField(field);
        return responseObject;
    }

    /**
     * Recursively converts related sub-fields into API field nodes. A child is kept when its full
     * path is in fullPathMap or it is a collection. A child ending up with no grandchildren and no
     * data type is dropped.
     */
    private List<ApiDataFieldMetadataDTO> getSubFields(ResponseField responseField, Map<String, String> fullPathMap) {

        // 遍历处理关联子字段
        List<ApiDataFieldMetadataDTO> subFields = new ArrayList<>();
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(responseField.getRelateSubField())) {
            for (ResponseField childField : responseField.getRelateSubField()) {
                String fullPathChild = childField.getFullPath();
                // Short-circuit: field_type is read only when the full path is not in the map, and
                // must then be non-null.
                if (fullPathMap.containsKey(fullPathChild) || childField.getField_type().equals(FieldTypeEnum.COLLECTION.getCode())) {
                    // 子字段在fullPathMap中或为集合字段
                    ApiDataFieldMetadataDTO apiDataFieldChild = new ApiDataFieldMetadataDTO();
                    apiDataFieldChild.setData_name(childField.getData_name());
                    apiDataFieldChild.setData_type(childField.getData_type());
                    apiDataFieldChild.setDbFieldType(childField.getModel_data_type());
                    apiDataFieldChild.setRequired(String.valueOf(childField.getRequired()));
                    apiDataFieldChild.setFullPath(childField.getFullPath());
                    apiDataFieldChild.setIs_datakey(String.valueOf(childField.getIs_datakey()));
                    apiDataFieldChild.setDescription(childField.getLang().get("description"));

                    // 递归处理子字段的子字段
                    List<ApiDataFieldMetadataDTO> subSubFields = getSubFields(childField, fullPathMap);
                    if (CollectionUtils.isEmpty(subSubFields) && Objects.isNull(apiDataFieldChild.getData_type())) {
                        continue;
                    }
                    apiDataFieldChild.setField(subSubFields);
                    subFields.add(apiDataFieldChild);
                }
            }
        }
        return subFields;
    }

    /**
     * 将需要提行展示的字段的子字段提升到当前层级，字段按名称升序排列
     *
     * @param apiDataFieldMetadataDTO 原始数据
     * @param upProcessNames          需要提行展示的字段
     */
    public void upProcess(ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, Set<String> upProcessNames) {
        // 用于保存原始的
        Map<String, ApiDataFieldMetadataDTO> originFields = new TreeMap<>(new Comparator<String>() {
            // Natural string ordering, equivalent to a plain TreeMap. A null data_name would throw
            // here.
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        // Fields are keyed by data_name. A promoted child with the same name as an existing field
        // replaces it, since the later put wins.
        apiDataFieldMetadataDTO.getField().forEach(field -> originFields.put(field.getData_name(), field));
        // Children of each named field that has children are lifted to this level, with the
        // promoted field's own name removed from their full paths.
        apiDataFieldMetadataDTO.getField().forEach(field -> {
            if (upProcessNames.contains(field.getData_name()) && !CollectionUtils.isEmpty(field.getField())) {
                for (ApiDataFieldMetadataDTO upField : field.getField()) {
                    // 需要提行展示的字段对象，修改FullPath路径
                    cycleProcessFullPath(field.getData_name(), upField);
                    originFields.put(upField.getData_name(), upField);
                }
            } else {
                // Inside the lambda, return skips to the next field.
                return;
            }
        });
        // The promoted parents are dropped by name. The result is sorted by name: fields [z,
        // row(x, y)] with {"row"} become [x, y, z]. A child whose own name is in upProcessNames is
        // dropped as well.
        List<ApiDataFieldMetadataDTO> fields = new ArrayList<>();
        // 过滤掉原始要展行的字段
        originFields.keySet().forEach(name -> {
            if (!upProcessNames.contains(name)) {
                fields.add(originFields.get(name));
            }
        });
        apiDataFieldMetadataDTO.setField(fields);
    }

    /**
     * 对于所有要提行展示的字段，对其所有的内置字段进行FullPath处理，把提行字段Full格式中包含的的自身名称移除
     *
     * @param target
     * @param field
     */
    private void cycleProcessFullPath(String target, ApiDataFieldMetadataDTO field) {
        // 对于当前节点Full格式处理
        field.setFullPath(removeTarget(target, field.getFullPath()));
        // Recursion stops at leaves. Every descendant has the same target removed, so target "row"
        // turns "root.row.x.y" into "root.x.y".
        if (CollectionUtils.isEmpty(field.getField())) {
            return;
        }
        // 对于所有内置字段
        field.getField().forEach(
                childField -> cycleProcessFullPath(target, childField)
        );
    }

    /**
     * 移除目标节点名称（包含分隔符"."）
     *
     * @param target
     * @param fullPath
     * @return
     */
    private String removeTarget(String target, String fullPath) {
        // Matching is by substring, not by path segment. Every occurrence of target followed by a
        // dot is cut out: "root.row.x" with "row" gives "root.x". A target only at the end, such
        // as "root.row", has no following dot and leaves the path unchanged.
        if (StringUtils.isEmpty(target) || StringUtils.isEmpty(fullPath) || !fullPath.contains(target)) {
            return fullPath;
        }
        StringBuilder fullPathSb = new StringBuilder();
        for (String part : fullPath.split(target + "\\.")) {
            fullPathSb.append(part);
        }
        return fullPathSb.toString();
    }

    /**
     * Returns the action's stored request parameter list as is, possibly null. A missing action
     * raises BusinessException.
     */
    @Override
    public List<ApiDataFieldMetadataDTO> queryEspActionRequestFields(String actionId) {

        ActionMetaData actionMetaData = getActionMetaData(actionId);
        if (actionMetaData == null) {
            throw new BusinessException("Can not find action!");
        }

        List<ApiDataFieldMetadataDTO> request_parameters = actionMetaData.getRequest_parameters();

        return request_parameters;
    }

    /**
     * Generates ESP action metadata for a model and, recursively, its child models. Models of type
     * "api" are skipped. The bound API config list is fetched and stored on the model first.
     */
    @Override
    @OperationRecordCommit
    public void generateActionByModel(PageDesignModel pageDesignModel, String category) {
        if ("api".equals(pageDesignModel.getModelType())) {
            return;
        }
        String modelCode = pageDesignModel.getCode();
        String serviceCode = pageDesignModel.getServiceCode();
        String appCode = pageDesignModel.getApplication();
        Map<String, String> customProperties = pageDesignModel.getCustomProperties();
        Model model = pageDesignModel.getModel();

        PageDesignModelSpecifications pageDesignModelSpecifications = new PageDesignModelSpecifications();
        pageDesignModelSpecifications.setModel(pageDesignModel.getModel());
        pageDesignModelSpecifications.setModelCode(modelCode);
        pageDesignModelSpecifications.setServiceCode(serviceCode);
        pageDesignModelSpecifications.setCustomProperties(customProperties);
        List<RelevanceApiInfo> relevanceApiInfoList = pageDesignModelService.queryBindApiListConfig(pageDesignModelSpecifications);
        pageDesignModel.getModel().setBindApiListConfig(relevanceApiInfoList);

        // 创建对象列表的副本
        List<RelevanceApiInfo> relevanceApiInfoListCopy = new ArrayList<>();
        for (RelevanceApiInfo relevanceApi : relevanceApiInfoList) {
            relevanceApiInfoListCopy.add(relevanceApi.deepCopy());
        }

        generateActionMetaData(relevanceApiInfoListCopy, serviceCode, modelCode, model, appCode, customProperties);
        if (CollUtil.isNotEmpty(model.getChildren())) {
            generateActionByModelChildren(model.getChildren(), modelCode, serviceCode, appCode, customProperties);
        }
    }

    /**
     * Fills the model's BMD API list config; it creates no action records. TYPE_TTT applications
     * get a list derived from targetProd. Other applications need a generateApiScriptId in
     * extProperties and otherwise return without changes.
     */
    @Override
    @OperationRecordCommit
    public void generateBmdActionByModel(PageDesignModel pageDesignModel) {
        if ("api".equals(pageDesignModel.getModelType())) {
            return;
        }
        // The model's application must exist, since its app type is read directly.
        Application application = applicationMongoDao.getApplication(pageDesignModel.getApplication());
        Integer appType = application.getAppType();
        if (AppTypeEnum.TYPE_TTT.getAppType().equals(appType)) {
            List<RelevanceApiInfo> bmdApiInfoList = getBmdApiListConfig(pageDesignModel);
            pageDesignModel.getModel().setBmdApiListConfig(bmdApiInfoList);
            return;
        }
        String modelCode = pageDesignModel.getCode();
        String serviceCode = pageDesignModel.getServiceCode();
        Map<String, String> customProperties = pageDesignModel.getCustomProperties();

        // bmd_api的名字是靠生成时的脚本id获取的
        String generateApiScriptId = null;
        if (MapUtils.isNotEmpty(pageDesignModel.getExtProperties())) {
            generateApiScriptId = (String) pageDesignModel.getExtProperties().get("generateApiScriptId");
        }
        if (null == generateApiScriptId) {
            return;
        }

        PageDesignModelSpecifications pageDesignModelSpecifications = new PageDesignModelSpecifications();
        pageDesignModelSpecifications.setModel(pageDesignModel.getModel());
        pageDesignModelSpecifications.setModelCode(modelCode);
        pageDesignModelSpecifications.setServiceCode(serviceCode);
        pageDesignModelSpecifications.setCustomProperties(customProperties);
        pageDesignModelSpecifications.setGenerateApiScriptId(generateApiScriptId);

        List<RelevanceApiInfo> bmdApiInfoList = pageDesignModelService.queryBmdBindApiListConfig(pageDesignModelSpecifications);
        pageDesignModel.getModel().setBmdApiListConfig(bmdApiInfoList);
    }

    /**
     * Derives one BMD API entry per data operation, named "<targetProd>.<modelCode>.std.<type>".
     * It returns null for a blank targetProd and keeps an existing non-empty list unchanged.
     */
    private List<RelevanceApiInfo> getBmdApiListConfig(PageDesignModel pageDesignModel) {
        Map<String, String> customProperties = pageDesignModel.getCustomProperties();
        // The model's customProperties map must be non-null here.
        String targetProd = customProperties.get("targetProd");
        if (StringUtils.isBlank(targetProd)) {
            return null;
        }
        if (CollUtil.isNotEmpty(pageDesignModel.getModel().getBmdApiListConfig())) {
            return pageDesignModel.getModel().getBmdApiListConfig();
        }
        String modelCode = pageDesignModel.getCode();
        // Model code and targetProd are lower-cased but the operation type is not: targetProd
        // "Abc" and code "Item" give names like "abc.item.std.<type>".
        modelCode = modelCode.toLowerCase();
        targetProd = targetProd.toLowerCase();
        List<RelevanceApiInfo> list = new ArrayList<>();
        for (OperationEnum dataOperationEnum : OperationEnum.getDataOperations()) {
            RelevanceApiInfo relevanceApiInfo = new RelevanceApiInfo();
            String apiType = dataOperationEnum.getType();
            String serviceName = targetProd + "." + modelCode + ".std." + dataOperationEnum.getType();
            relevanceApiInfo.setApiName(serviceName);
            relevanceApiInfo.setApiType(apiType);
            list.add(relevanceApiInfo);
        }
        return list;
    }

    /**
     * Depth-first walk over child models. Each child generates actions under its own table name,
     * while the root model code is kept in the specifications and passed down the recursion.
     */
    private void generateActionByModelChildren(List<Model> children, String modelCode, String serviceCode, String appCode, Map<String, String> customProperties) {
        for (Model model : children) {
            PageDesignModelSpecifications pageDesignModelSpecifications = new PageDesignModelSpecifications();
            pageDesignModelSpecifications.setModel(model);
            pageDesignModelSpecifications.setModelCode(modelCode);
            pageDesignModelSpecifications.setServiceCode(serviceCode);
            pageDesignModelSpecifications.setCustomProperties(customProperties);

            List<RelevanceApiInfo> relevanceApiInfoList = pageDesignModelService.queryBindApiListConfig(pageDesignModelSpecifications);
            model.setBindApiListConfig(relevanceApiInfoList);
            // 创建对象列表的副本
            List<RelevanceApiInfo> relevanceApiInfoListCopy = new ArrayList<>();
            for (RelevanceApiInfo original : relevanceApiInfoList) {
                relevanceApiInfoListCopy.add(original.deepCopy());
            }
            generateActionMetaData(relevanceApiInfoListCopy, serviceCode, model.getName(), model, appCode, customProperties);

            if (CollUtil.isNotEmpty(model.getChildren())) {
                generateActionByModelChildren(model.getChildren(), modelCode, serviceCode, appCode, customProperties);
            }
        }
    }

    /**
     * Returns true when this field or any descendant has show set to TRUE. A null show counts as
     * not shown.
     */
    private boolean isAnyHidden(RelevanceApiInfo.ApiDataField apiDataField) {
        if (Boolean.TRUE.equals(apiDataField.getShow())) {
            return true;
        }

        List<RelevanceApiInfo.ApiDataField> fields = apiDataField.getField();
        if (fields != null) { // 检查子字段
            for (RelevanceApiInfo.ApiDataField field : fields) {
                if (isAnyHidden(field)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requires every API config to have request parameters with at least one shown field, checked
     * recursively. A missing config or parameter list, or a parameter list with nothing shown,
     * raises BusinessException.
     */
    private void isAnyRequestParameterHidden(List<RelevanceApiInfo> relevanceApiInfoList) {
        // 如果apiConfig的字段全部被隐藏，抛错
        for (RelevanceApiInfo relevanceApiInfo : relevanceApiInfoList) {
            boolean flag = false;
            RelevanceApiInfo.ApiConfig apiConfig = relevanceApiInfo.getApiConfig();
            if (apiConfig != null && apiConfig.getRequest_parameters() != null) {
                List<RelevanceApiInfo.ApiDataField> requestParameters = apiConfig.getRequest_parameters();
                for (RelevanceApiInfo.ApiDataField parameter : requestParameters) {
                    if (isAnyHidden(parameter)) {
                        flag = true;
                        break;
                    }
                }
            } else {
                throw new BusinessException("ApiConfig or request_parameters cannot be null");
            }
            if (!flag) {
                throw new BusinessException("API " + relevanceApiInfo.getApiConfig().getServiceName() + " must retain one input field");
            }
        }
    }

    /**
     * Dispatches each bound API config by apiType to generateActionData. create, update and detail
     * use childTable; list and delete use mainTable; valid and invalid use "all". Other types are
     * ignored, and a null apiType throws when the String switch evaluates it.
     */
    private void generateActionMetaData(List<RelevanceApiInfo> relevanceApiInfoList, String serviceCode, String modelCode, Model model, String appCode, Map<String, String> customProperties) {
        for (RelevanceApiInfo relevanceApiInfo : relevanceApiInfoList) {
            String apiType = relevanceApiInfo.getApiType();
            RelevanceApiInfo.ApiConfig apiConfig = relevanceApiInfo.getApiConfig();
            switch (apiType) {
                case "create":
                    generateActionData(serviceCode, modelCode, model, OperationEnum.CREATE, "childTable", appCode, customProperties, apiConfig);
                    break;
                case "update":
                    generateActionData(serviceCode, modelCode, model, OperationEnum.UPDATE, "childTable", appCode, customProperties, apiConfig);
                    break;
                case "detail":
                    generateActionData(serviceCode, modelCode, model, OperationEnum.GET, "childTable", appCode, customProperties, apiConfig);
                    break;
                case "list":
                    generateActionData(serviceCode, modelCode, model, OperationEnum.GETLIST, "mainTable", appCode, customProperties, apiConfig);
                    break;
                case "delete":
                    generateActionData(serviceCode, modelCode, model, OperationEnum.DELETE, "mainTable", appCode, customProperties, apiConfig);
                    break;
                case "valid":
                    generateActionData(serviceCode, modelCode, model, OperationEnum.VALID, "all", appCode, customProperties, apiConfig);
                    break;
                case "invalid":
                    generateActionData(serviceCode, modelCode, model, OperationEnum.INVALID, "all", appCode, customProperties, apiConfig);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Builds and inserts one ESP action for a model and operation, replacing any existing action
     * with the same generated actionId. It returns that actionId.
     */
    @Override
    @OperationRecordCommit
    public String generateActionData(String serviceCode, String pageDesignCode, Model model,
                                     OperationEnum operation, String tableType, String appCode,
                                     Map<String, String> customProperties, RelevanceApiInfo.ApiConfig apiConfig) {

        String mainTableId = model.getName();
        String actionName = getActionName(operation, model.getComment(), tableType);
        // The traditional-Chinese name comes from the translation service and also becomes
        // remark_tw.
        String actionName_tw = translateService.getTranslateLocale(actionName, "zh_TW");

        ActionMetaData actionMetaData = new ActionMetaData();
        actionMetaData.setFormApiConfig(true);
        // A null or empty map is replaced, so customProperties.get("targetProd") yields null
        // instead of throwing.
        customProperties = CollectionUtils.isEmpty(customProperties) ? new HashMap<>() : customProperties;

        // 通过模板获取actionId
        ActionIdAutoGenerationDto actionIdAutoGenerationDto = new ActionIdAutoGenerationDto(serviceCode, mainTableId, operation, "actionId", tableType, customProperties.get("targetProd"), null);
        // actionId and serviceName come from the same template utility, differing only in the
        // requested kind.
        String actionId = actionMetaDataUtils.generateActionIdOrServiceName(actionIdAutoGenerationDto, null);

        ActionIdAutoGenerationDto serviceNameAutoGenerationDto = new ActionIdAutoGenerationDto(serviceCode, mainTableId, operation, "serviceName", tableType, customProperties.get("targetProd"), null);
        String serviceName = actionMetaDataUtils.generateActionIdOrServiceName(serviceNameAutoGenerationDto, null);

        // An existing action with the same id is deleted first, and the removal is recorded as an
        // operation. No CommitLocal entry is added for it here.
        ActionMetaData actionMetaDataDB = mongoUserRepositoryDecorator.findOne(QueryUtils.findByActionId(actionId), ActionMetaData.class);
        if (actionMetaDataDB != null) {
            // 已存在同actionId的action时先删除
            mongoUserRepositoryDecorator.delete(QueryUtils.findByActionId(actionId), ActionMetaData.class);
            RecordCommitLocal.add(new OperationRecordWrapper(actionMetaDataDB.getApplication(), actionDomain, JSON.parseObject(JSON.toJSONString(actionMetaDataDB)), "delete"));
        }

        actionMetaData.setLabel("EspAction");
        actionMetaData.setLabels(Collections.singletonList("EspAction"));
        actionMetaData.setServiceVersion("1.0");
        actionMetaData.setLastUpdateTime(generateFormatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        actionMetaData.setInnerType("EspAction");
        actionMetaData.setInvokeType("sync");
        // Generated actions are always stored under application "espCommon" and tenant "SYSTEM";
        // the model's own application is kept in adpApplication.
        actionMetaData.setApplication("espCommon");
        actionMetaData.setTenantId("SYSTEM");
        actionMetaData.setActionId(actionId);
        actionMetaData.setServiceName(serviceName);
        actionMetaData.setActionName(actionName);
        actionMetaData.setActionName_tw(actionName_tw);
        actionMetaData.setRemark_cn(actionName);
        actionMetaData.setRemark_tw(actionName_tw);
        actionMetaData.setAdpApplication(appCode);

        // 单个api的请求字段和相应字段
        List<RelevanceApiInfo.ApiDataField> response_object = apiConfig.getResponse_object();
        List<RelevanceApiInfo.ApiDataField> request_parameters = apiConfig.getRequest_parameters();

        // 设置请求字段
        List<ApiDataFieldMetadataDTO> request = new ArrayList<>();
        // List actions get the five paging and site request fields before the root request object.
        if (OperationEnum.GETLIST.equals(operation)) {
            generateGetListBasicField(request);
        }
        // The config's request_parameters must be non-empty; only its first root is used, always
        // with table type "all".
        ApiDataFieldMetadataDTO metadataDTO = generateRootField(request_parameters.get(0), operation, "all", "request", "product_request");
        if (OperationEnum.GETLIST.equals(operation)) {
            metadataDTO.setRequired("false");
        }
        request.add(metadataDTO);
        actionMetaData.setRequest_parameters(request);

        // 设置返回字段
        if (!OperationEnum.DELETE.equals(operation)) {
            // Each response root overwrites the previous one, so with several roots only the last
            // survives. DELETE actions get no response object.
            for (RelevanceApiInfo.ApiDataField apiDataField : response_object) {
                actionMetaData.setResponse_object(generateRootField(apiDataField, operation, tableType, "response", "product_response"));
            }
        }

        mongoUserRepositoryDecorator.insert(actionMetaData);
        RecordCommitLocal.add(new OperationRecordWrapper(actionMetaData.getApplication(), actionDomain, JSON.parseObject(JSON.toJSONString(actionMetaData)), "create"));
        return actionId;
    }

    /**
     * Builds the action name from a fixed Chinese verb prefix plus the model comment; for GETLIST
     * with comment "X" it is "获取X列表". Operations outside the listed cases yield "".
     */
    private String getActionName(OperationEnum operation, String name, String tableType) {
        String re = "";
        switch (operation) {
            case GET:
                re = "获取" + name;
                break;
            case GETLIST:
                re = "获取" + name + "列表";
                break;
            case CREATE:
                re = "新增" + name;
                break;
            case UPDATE:
                re = "更新" + name;
                break;
            case DELETE:
                re = "删除" + name;
                break;
            case VALID:
                re = "生效" + name;
                break;
            case INVALID:
                re = "失效" + name;
                break;
            default:
                break;
        }
        return re;
    }

    /**
     * Builds the root object of a request or response tree. It is an array for every operation
     * except GET, and only shown child fields are included. Non-object children become simple
     * fields checked against the root's members, and object children become nested collections.
     */
    private ApiDataFieldMetadataDTO generateRootField(RelevanceApiInfo.ApiDataField apiDataField, OperationEnum operation, String tableType, String type, String resFlag) {
        ApiDataFieldMetadataDTO apiData = new ApiDataFieldMetadataDTO();
        apiData.setData_name(apiDataField.getData_name());
        apiData.setData_type(ActionFieldDataTypeEnum.OBJECT.getCode());
        apiData.setRequired("true");
        apiData.setIs_datakey("false");
        boolean isArray = true;
        if (OperationEnum.GET.equals(operation)) {
            isArray = false;
        }
        apiData.setIs_array(isArray);
        apiData.setIs_businesskey(false);
        apiData.setFullPath(apiDataField.getFullPath());
        String description = StringUtils.isNotBlank(apiDataField.getDescription()) ? apiDataField.getDescription() : apiDataField.getData_name();
        // A supplied lang object wins. Otherwise a description is built from the field
        // description, or its data_name when blank, with a translated zh_TW and data_name as
        // en_US.
        apiData.setDescription(null != apiDataField.getLang() ? apiDataField.getLang() : generateMultiLanguageDto(description, translateService.getTranslateLocale(description, "zh_TW"), apiDataField.getData_name()));

        List<ApiDataFieldMetadataDTO> childField = new ArrayList<>();
        List<String> members = apiDataField.getMembers();
        // The source field list must be non-null. A child is included only when show is TRUE.
        apiDataField.getField().stream().filter((x) -> {
            return null != x.getShow() && x.getShow();
        }).forEach((field) -> {
            if (!ActionFieldDataTypeEnum.OBJECT.getCode().equals(field.getData_type())) {
                this.generateSimpleField(field, members, childField, apiDataField.getData_name(), operation);
            } else {
                this.generateCollectionField(field, field.getMembers(), childField, operation);
            }

        });
        apiData.setField(childField);
        return apiData;
    }

    /**
     * Appends five optional paging and site fields in a fixed order: use_has_next, page_size,
     * page_no, site_no and enterprise_no.
     */
    private void generateGetListBasicField(List<ApiDataFieldMetadataDTO> childField) {
        ApiDataFieldMetadataDTO apiData1 = new ApiDataFieldMetadataDTO()
                .setData_name("use_has_next")
                .setData_type(ActionFieldDataTypeEnum.BOOLEAN.getCode())
                .setRequired("false")
                .setIs_datakey("false")
                .setIs_array(false)
                .setIs_businesskey(false)
                .setFullPath("use_has_next")
                .setDescription(new MultiLanguageDTO<String>().setZh_CN("是否有下一页").setZh_TW("是否有下一頁"));

        ApiDataFieldMetadataDTO apiData2 = new ApiDataFieldMetadataDTO()
                .setData_name("page_size")
                .setData_type(ActionFieldDataTypeEnum.NUMBER.getCode())
                .setRequired("false")
                .setIs_datakey("false")
                .setIs_array(false)
                .setIs_businesskey(false)
                .setFullPath("page_size")
                .setDescription(new MultiLanguageDTO<String>().setZh_CN("每页条数").setZh_TW("每頁條數"));

        ApiDataFieldMetadataDTO apiData3 = new ApiDataFieldMetadataDTO()
                .setData_name("page_no")
                .setData_type(ActionFieldDataTypeEnum.NUMBER.getCode())
                .setRequired("false")
                .setIs_datakey("false")
                .setIs_array(false)
                .setIs_businesskey(false)
                .setFullPath("page_no")
                .setDescription(new MultiLanguageDTO<String>().setZh_CN("页码").setZh_TW("頁碼"));

        ApiDataFieldMetadataDTO apiData4 = new ApiDataFieldMetadataDTO()
                .setData_name("site_no")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode())
                .setRequired("false")
                .setIs_datakey("false")
                .setIs_array(false)
                .setIs_businesskey(false)
                .setFullPath("site_no")
                .setDescription(new MultiLanguageDTO<String>().setZh_CN("营运据点").setZh_TW("營運據點"));

        ApiDataFieldMetadataDTO apiData5 = new ApiDataFieldMetadataDTO()
                .setData_name("enterprise_no")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode())
                .setRequired("false")
                .setIs_datakey("false")
                .setIs_array(false)
                .setIs_businesskey(false)
                .setFullPath("enterprise_no")
                .setDescription(new MultiLanguageDTO<String>().setZh_CN("企业编号").setZh_TW("企業編號"));
        childField.add(apiData1);
        childField.add(apiData2);
        childField.add(apiData3);
        childField.add(apiData4);
        childField.add(apiData5);
    }

    /**
     * Converts one leaf field into an API field node. It marks data and business keys, expands
     * JSON and FILE fields into attachment structures and attaches dictionary enum text.
     */
    private void generateSimpleField(RelevanceApiInfo.ApiDataField apiDataField, List<String> members, List<ApiDataFieldMetadataDTO> childField, String parentFieldId, OperationEnum operation) {
        ApiDataFieldMetadataDTO adf = new ApiDataFieldMetadataDTO();
        String fieldId = apiDataField.getData_name();
        String fieldName = apiDataField.getDescription();
        adf.setData_name(fieldId);
        adf.setData_type(apiDataField.getData_type());
        adf.setRequired(apiDataField.getRequired());
        boolean isTableId;
        // A field is the table id when it equals the parent's last path segment plus "_id". With
        // parent "order.item", "item_id" matches; with parent "order", "order_id" matches.
        if (parentFieldId.contains(".")) {
            isTableId = StringUtils.equals(fieldId, parentFieldId.substring(parentFieldId.lastIndexOf(".") + 1) + "_id");
        } else {
            isTableId = StringUtils.equals(fieldId, parentFieldId + "_id");
        }
        // "" + boolean gives the text "true" or "false". The same rule sets the business-key flag.
        adf.setIs_datakey("" + (isTableId || isBusinessKey(fieldId, members)));
        adf.setIs_businesskey(isTableId || isBusinessKey(fieldId, members));
        adf.setIs_array(false);
        adf.setFullPath(apiDataField.getFullPath());
        // 如果字段是json和file类型的，生成附件的子字段
        if (MysqlDataTypeEnum.JSON.getCode().equals(apiDataField.getFieldType()) || MysqlDataTypeEnum.FILE.getCode().equals(apiDataField.getFieldType())) {
            List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = generateAttachFields(adf.getFullPath());
            adf.setField(apiDataFieldMetadataDTOS);
            adf.setData_type(ActionFieldDataTypeEnum.OBJECT.getCode());
        }
        if (MysqlDataTypeEnum.MULTIPLE.getCode().equals(apiDataField.getFieldType())) adf.setData_type(ActionFieldDataTypeEnum.STRING.getCode());
        // A null description yields null zh_CN and zh_TW text; the field id always fills en_US.
        adf.setDescription(this.generateMultiLanguageDto(fieldName, this.translateService.getTranslateLocale(fieldName, "zh_TW"), fieldId));
        this.generateEumList(apiDataField, adf);
        childField.add(adf);
    }

    /**
     * Converts an object field into an array-typed collection node and recurses into its shown
     * children. Its own members and data_name drive the key checks of those children.
     */
    private void generateCollectionField(RelevanceApiInfo.ApiDataField apiDataField, List<String> members, List<ApiDataFieldMetadataDTO> childField, OperationEnum operation) {
        ApiDataFieldMetadataDTO adf = new ApiDataFieldMetadataDTO();
        adf.setData_name(apiDataField.getData_name());
        adf.setData_type(ActionFieldDataTypeEnum.OBJECT.getCode());
        adf.setRequired("false");
        adf.setIs_datakey("false");
        adf.setIs_array(true);
        adf.setIs_businesskey(false);
        adf.setFullPath(apiDataField.getFullPath());

        String description = StringUtils.isNotBlank(apiDataField.getDescription()) ? apiDataField.getDescription() : apiDataField.getData_name();
        adf.setDescription(null != apiDataField.getLang() ? apiDataField.getLang() : generateMultiLanguageDto(description, translateService.getTranslateLocale(description, "zh_TW"), apiDataField.getData_name()));


        List<ApiDataFieldMetadataDTO> childField2 = new ArrayList<>();
        apiDataField.getField().stream().filter(x -> null != x.getShow() && x.getShow()).forEach((field) -> {
            if (!ActionFieldDataTypeEnum.OBJECT.getCode().equals(field.getData_type())) {
                this.generateSimpleField(field, members, childField2, apiDataField.getData_name(), operation);
            } else {
                this.generateCollectionField(field, field.getMembers(), childField2, operation);
            }

        });

        adf.setField(childField2);
        childField.add(adf);
    }

    /**
     * Builds enum text from the field's dictionary entry. Its values JSON array of {code, value,
     * lang} becomes "code.value" pairs joined by ";", plus per-locale lists built from each
     * lang.value. The dictionary must exist when dictionaryId is set.
     */
    private void generateEumList(RelevanceApiInfo.ApiDataField apiDataField, ApiDataFieldMetadataDTO adf) {
        if (null != apiDataField.getDictionaryId()) {
            StandardDictionaryPO standardDictionaryPO = dictionaryService.getSimpleDictionaryInfoById(apiDataField.getDictionaryId());
            String values = standardDictionaryPO.getValues();
            if (null != values) {
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder zh_CN = new StringBuilder();
                StringBuilder zh_TW = new StringBuilder();
                StringBuilder en_US = new StringBuilder();
                MultiLanguageDTO<String> multiLanguageDTO = new MultiLanguageDTO<>();
                // Example: [{code:"1",value:"A",lang:{value:{zh_CN:"a1"}}},{code:"2",value:"B"}]
                // gives listEnum "1.A;2.B" and zh_CN "1.a1;". Entries without lang.value add
                // nothing to the locale strings.
                List<JSONObject> valueList = JSON.parseArray(values, JSONObject.class);
                for (int i = 0; i < valueList.size(); i++) {
                    JSONObject jsonObject = valueList.get(i);
                    String code = (String) jsonObject.get("code");
                    String value = (String) jsonObject.get("value");
                    stringBuilder.append(code)
                            .append(".")
                            .append(value);
                    if (i != valueList.size() - 1) {
                        stringBuilder.append(";");
                    }
                    Object lang = jsonObject.get("lang");
                    if (ObjectUtil.isNotNull(lang)) {
                        // lang is re-parsed from its string form, so both a nested JSON object and
                        // JSON text stored as a string are accepted.
                        JSONObject jsonLang = JSON.parseObject(lang.toString());
                        Object langValue = jsonLang.get("value");
                        if (ObjectUtil.isNotNull(langValue)) {
                            MultiLanguageDTO multiLanguageDTO1 = JSON.parseObject(langValue.toString(), MultiLanguageDTO.class);
                            zh_CN.append(jsonObject.get("code"))
                                    .append(".")
                                    .append(multiLanguageDTO1.getZh_CN());
                            zh_TW.append(jsonObject.get("code"))
                                    .append(".")
                                    .append(multiLanguageDTO1.getZh_TW());
                            en_US.append(jsonObject.get("code"))
                                    .append(".")
                                    .append(multiLanguageDTO1.getEn_US());
                            if (i != valueList.size() - 1) {
                                zh_CN.append(";");
                                zh_TW.append(";");
                                en_US.append(";");
                            }
                        }
                    }

                }
                multiLanguageDTO.setZh_CN(zh_CN.toString());
                multiLanguageDTO.setZh_TW(zh_TW.toString());
                multiLanguageDTO.setEn_US(en_US.toString());
                adf.setListEnum(stringBuilder.toString());
                adf.setListEnumMultilingual(multiLanguageDTO);
            }

        }
    }


    /**
     * Fills the three locale texts in argument order. Callers pass the field id as the en_US text.
     */
    private MultiLanguageDTO generateMultiLanguageDto(String cn, String tw, String en) {
        MultiLanguageDTO re = new MultiLanguageDTO<>();
        re.setZh_CN(cn);
        re.setZh_TW(tw);
        re.setEn_US(en);
        return re;
    }

    /**
     * Maps a MySQL column type, matched after upper-casing, to an action field data type. A null
     * type yields null, and an unsupported type raises BusinessException.
     */
    @Override
    public String mappingDataType(String dataType, String size) {
        if (dataType == null) {
            return null;
        }
        MysqlDataTypeEnum mysqlDataType = MysqlDataTypeEnum.getEnum(dataType.toUpperCase());
        switch (mysqlDataType) {
            case CHAR:
            case VARCHAR:
            case BINARY:
            case VARBINARY:
            case MULTIPLE:
                return ActionFieldDataTypeEnum.STRING.getCode();
            case BIT:
                return ActionFieldDataTypeEnum.BOOLEAN.getCode();
            // size must parse as an integer here. ("tinyint","4") maps to NUMERIC and
            // ("tinyint","1") to BOOLEAN; a null size throws NumberFormatException.
            case TINYINT:
                if (Integer.parseInt(size) > 1) {
                    return ActionFieldDataTypeEnum.NUMERIC.getCode();
                } else {
                    return ActionFieldDataTypeEnum.BOOLEAN.getCode();
                }
            case BOOLEAN:
                if (Integer.parseInt(size) > 1) {
                    return ActionFieldDataTypeEnum.NUMBER.getCode();
                } else {
                    return ActionFieldDataTypeEnum.BOOLEAN.getCode();
                }
            case NUMERIC:
            case SMALLINT:
            case INT:
            case BIGINT:
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                return ActionFieldDataTypeEnum.NUMERIC.getCode();
            case DATE:
                return ActionFieldDataTypeEnum.DATE.getCode();
            case TIMESTAMP:
            case DATETIME:
                return ActionFieldDataTypeEnum.DATETIME.getCode();
            case TIME:
                return ActionFieldDataTypeEnum.TIME.getCode();
            case JSON:
            case FILE:
                return ActionFieldDataTypeEnum.OBJECT.getCode();
            default:
                throw new BusinessException("Database value type:" + dataType + " is not supported currently");
        }
    }

    /**
     * tenantsid is never a business key. Any other field is one only when it appears in the
     * non-empty unique-index member list.
     */
    private Boolean isBusinessKey(String fieldId, List<String> members) {
        if ("tenantsid".equals(fieldId)) {
            return false;
        }
        if (CollUtil.isNotEmpty(members)) {
            return members.contains(fieldId);
        } else {
            return false;
        }
    }

    /**
     * A new SimpleDateFormat per call, so no formatter instance is shared between threads. The
     * default time zone applies.
     */
    private String generateFormatDate(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        return sdf.format(date);
    }

    /**
     * 对外接口
     *
     * @param serviceCode
     * @param tableId
     * @param operation
     * @param type      是actionId或者serviceName
     * @param tableType
     * @param targetProd
     * @return
     */
    @Override
    public String generateActionIdOrServiceNameByTableId(String serviceCode, String tableId, OperationEnum operation, String type, String tableType, String targetProd) {
        // Delegates to the template utility with no extra context; type selects between "actionId"
        // and "serviceName".
        return actionMetaDataUtils.generateActionIdOrServiceName(new ActionIdAutoGenerationDto(serviceCode, tableId, operation, type, tableType, targetProd, null), null);
    }


    /**
     * Deletes the generated actions of a model-driven page by regenerating their ids with the
     * template rules and deleting each. Single-document categories use mainTable for GET, CREATE,
     * UPDATE and DELETE. Other categories use childTable for GET, CREATE and UPDATE. VALID and
     * INVALID are deleted with mainTable in both cases.
     */
    @Override
    @OperationRecordCommit
    public void deleteActionFromModelDriven(PageDesign pageDesign) {

        String serviceCode = pageDesign.getServiceCode();
        String category = pageDesign.getType();

        Model model = pageDesign.getModel();

        if ("SIGN-DOCUMENT".equals(category) || "TREEDATA-SINGLE-DOCUMENT".equals(category)) {
            generateActionIdAndDelete(serviceCode, model, OperationEnum.GET, "mainTable");
            generateActionIdAndDelete(serviceCode, model, OperationEnum.CREATE, "mainTable");
            generateActionIdAndDelete(serviceCode, model, OperationEnum.UPDATE, "mainTable");
            generateActionIdAndDelete(serviceCode, model, OperationEnum.DELETE, "mainTable");
        } else {
            generateActionIdAndDelete(serviceCode, model, OperationEnum.GET, "childTable");
            generateActionIdAndDelete(serviceCode, model, OperationEnum.GETLIST, "mainTable");
            generateActionIdAndDelete(serviceCode, model, OperationEnum.CREATE, "childTable");
            generateActionIdAndDelete(serviceCode, model, OperationEnum.UPDATE, "childTable");
            generateActionIdAndDelete(serviceCode, model, OperationEnum.DELETE, "mainTable");
        }
        generateActionIdAndDelete(serviceCode, model, OperationEnum.VALID, "mainTable");
        generateActionIdAndDelete(serviceCode, model, OperationEnum.INVALID, "mainTable");
    }

    /**
     * targetProd is read from the model's own customProperties and defaults to "". A different
     * targetProd than at generation time would give a different actionId.
     */
    private void generateActionIdAndDelete(String serviceCode, Model model, OperationEnum operation, String tableType) {
        String targetProd = "";
        Map<String, String> customProperties = model.getCustomProperties();
        if (MapUtils.isNotEmpty(customProperties)) {
            targetProd = customProperties.get("targetProd");
        }

        String mainTableId = model.getName();

        String actionId = generateActionIdOrServiceNameByTableId(serviceCode, mainTableId, operation, "actionId", tableType, targetProd);
        deleteActionByActionId(actionId);
    }

    /**
     * Returns the template service name (type "serviceName") for the model's table.
     */
    @Override
    public String generateActionIdForCompile(String serviceCode, Model model, OperationEnum operation, String tableType, String targetProd) {
        String mainTableId = model.getName();
        return generateActionIdOrServiceNameByTableId(serviceCode, mainTableId, operation, "serviceName", tableType, targetProd);
    }

    /**
     * POSTs {"api_name": apiName} to the remote ApiProvider service and returns data.provider when
     * execution.code is "000". Any other code raises BusinessException with the remote
     * description, and a response without "execution" raises one with the whole body.
     */
    @Override
    public JSONArray getApiProvider(String apiName) {
        String api = moduleConfig.getMdc().getDomain() + "/restful/standard/mdc/ApiProvider/Get";

        JSONObject body = new JSONObject();
        body.put("api_name", apiName);

        String iamToken = CurThreadInfoUtils.getIamToken();

        // The tenant is resolved from the original token, before any cross-cloud exchange.
        String tenantId = tenantService.getTenantByToken(iamToken);

        if (StringUtils.isNotEmpty(mdcTestCloud) && StringUtils.isNotEmpty(mdcTestArea)) {
            iamToken = iamServiceApiHelper.getMdcToTestCrossCloudToken(mdcTestCloud, mdcTestArea, iamToken, tenantId);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type","application/json");
        headers.add("token", iamToken);
        // Synchronous Hutool POST; the raw body text is parsed as JSON below.
        String response = HttpUtil.createPost(api).body(JSON.toJSONString(body)).header(headers).execute().body();

        JSONObject responseJson = JSON.parseObject(response);
        if (responseJson.containsKey("execution")) {
            String code = responseJson.getJSONObject("execution").getString("code");
            if ("000".equals(code)) {
                JSONArray returnJson = responseJson.getJSONObject("data").getJSONArray("provider");
                return returnJson;
            } else {
                throw new BusinessException("Failed to query the API service provider---"+responseJson.getJSONObject("execution").getString("description"));
            }
        } else {
            throw new BusinessException("Exception calling mdc interface---"+responseJson);
        }

    }


    /**
     * Pages actions matching the label OR whose actionId contains the given text, and flattens
     * their request and response trees as in findActionFlatFieldByActionId. A null pageSize pages
     * by 9999.
     */
    @Override
    public Pagination findAllActionsAndFlatFields(String labelType, String actionId, Integer pageNum, Integer pageSize) {
        Pageable pageable = PageRequest.of(pageNum -1, pageSize == null ?9999:pageSize, Sort.by(Sort.Direction.ASC, "objectId"));

        // This regex has no options, so it is case-sensitive. A null actionId is concatenated as
        // the text "null".
        Query query = new Query(new Criteria().orOperator(Criteria.where("label").is(labelType),
                Criteria.where("actionId").regex(".*"+actionId+".*") ));
        Page<ActionMetaData> actionMetaDataList = mongoUserRepositoryDecorator.findWithPage(pageable, query, ActionMetaData.class);
        List<CommonActionVo> commonActionVos = new ArrayList<>();
        for (ActionMetaData metaData : actionMetaDataList) {
            CommonActionVo commonActionVo = new CommonActionVo();

            BeanUtils.copyProperties(metaData, commonActionVo);
            commonActionVo.setLabelName(ActionEnum.getActionByLabel(metaData.getLabel()).getName());
            List<ApiDataFieldMetadataDTO> request = new ArrayList<>();

            List<ApiDataFieldMetadataDTO> response = new ArrayList<>();
            if (commonActionVo.getRequest_parameters() !=null) {
                for (ApiDataFieldMetadataDTO apiMetadataResponseDTO : commonActionVo.getRequest_parameters()) {
                    flatDataFieldAndDataEntity(1, apiMetadataResponseDTO, request);
                    removeDataObjectField(apiMetadataResponseDTO);
                }
            }
            commonActionVo.setRequest_parameters_flat(request);
            flatDataFieldAndDataEntity(1, commonActionVo.getResponse_object(), response);
            removeDataObjectField(commonActionVo.getResponse_object());
            commonActionVo.setResponse_object(null);
            commonActionVo.setRequest_parameters(null);
            commonActionVo.setResponse_parameters_flat(response);
            commonActionVos.add(commonActionVo);
        }

        Pagination pagination = Pagination.builder().curPageNum(pageNum).totalPageNum(actionMetaDataList.getTotalPages())
                .limit(PAGE_SIZE).total(actionMetaDataList.getTotalElements()).data(commonActionVos).build();

        return pagination;
    }

    /**
     * Appends the fields of a tree to the list depth-first in pre-order. Type 1 also lists object
     * nodes before their children; any other type lists only non-object leaves. Example: root{a,
     * sub{b}} gives [root, a, sub, b] for type 1 and [a, b] for type 2. The list holds the
     * original instances.
     */
    public static void flatDataFieldAndDataEntity(int type, ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS) {
        if (apiDataFieldMetadataDTO == null || apiDataFieldMetadataDTOS == null) {
            return;
        }
        if (StringUtils.equals(apiDataFieldMetadataDTO.getData_type(), "object")) {
            // type为1时，对象字段本身也加入返回列表
            if (type ==1) {
                apiDataFieldMetadataDTOS.add(apiDataFieldMetadataDTO);
            }
            if (apiDataFieldMetadataDTO.getField() != null) {
                for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO1 : apiDataFieldMetadataDTO.getField()) {
                    flatDataFieldAndDataEntity(type, apiDataFieldMetadataDTO1, apiDataFieldMetadataDTOS);
                }
            }
        } else {
            apiDataFieldMetadataDTOS.add(apiDataFieldMetadataDTO);
        }
    }

    /**
     * Drops the direct children of an object node only. Non-object nodes and null input are left
     * as they are.
     */
    public static void removeDataObjectField(ApiDataFieldMetadataDTO apiDataFieldMetadataDTO) {
        if (apiDataFieldMetadataDTO == null) {
            return;
        }
        if (StringUtils.equals(apiDataFieldMetadataDTO.getData_type(), "object")) {
            apiDataFieldMetadataDTO.setField(null);
        }
    }

    /**
     * Resolves the response field tree for a page designer. It checks, in order, a query plan, a
     * DataView_/DV_ code, an SP page, the data-view subpage action and finally a model-driven page
     * whose model fills types and attributes. Stored response objects are changed in place before
     * being returned.
     */
    @Override
    public ApiDataFieldMetadataDTO queryEspActionFieldsInModel(String code, String actionId, String upProcessNames, String sourceType, Boolean openWindowFlag, String dataSourceName) {

        if (StringUtils.isNotBlank(sourceType) && sourceType.equals("QUERYPLAN")) {
            DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(actionId)));
            if (Objects.isNull(dataView)) {
                throw new BusinessException("do not find query plan, code = " + actionId);
            }
            return getApiDataFieldByDataView(dataView, openWindowFlag, dataSourceName);
        }

        // 平台数据视图特殊处理
        if (actionId.startsWith("DataView_") || actionId.startsWith("DV_")) {
            // 查询数据视图字段
            DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(actionId)));
            if (Objects.isNull(dataView)) {
                throw new BusinessException("do not find query plan, code = " + actionId);
            }
            return getApiDataFieldByDataView(dataView, openWindowFlag, dataSourceName);
        }

        // "UC_" + "SP_" is "UC_SP_". SP pages return the stored response as is, except for a
        // data-source rename.
        if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(actionId) && (code.startsWith("SP_") || code.startsWith("UC_" +
                "SP_"))) {
            ActionMetaData actionMetaData = getActionMetaData(actionId);
            if (Objects.isNull(actionMetaData) || Objects.isNull(actionMetaData.getResponse_object())) {
                throw new BusinessException("do not find action response, actionId = " + actionId);
            }
            ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();

            if (StringUtils.isNotBlank(dataSourceName)) {
                // Renames the root data_name and rewrites "<old>." prefixes in descendant paths.
                // The root's own fullPath is left unchanged.
                spObjectWithDataSource(responseObject, dataSourceName);
            }
            return actionMetaData.getResponse_object();
        }

        // 数据视图关联子页面 实际为特殊的SP特殊的ActionId
        if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(actionId) && actionId.equals("esp_modeldriven.commons.eai.dataview.get")) {
            // 1. 根据父页面code查询子页面列表给前端
            Query query = new Query(Criteria.where("parentPageCode").is(code));
            // Only these subpage fields are projected; each subpage's lang map must be non-null
            // because its "name" entry is read.
            query.fields().include("code")
                    .include("dataViewCode")
                    .include("application")
                    .include("name")
                    .include("parentPageCode")
                    .include("comeFrom")
                    .include("lang");

            List<SubPage> subPages = subPageMongoDao.querySubPageList(query);
            // 如果子页面为空 直接返回空
            if (CollUtil.isEmpty(subPages)) {
                return new ApiDataFieldMetadataDTO();
            }
            
            // Example: page code "P1" gives root "P1_index" and children like "P1_index.DV_x". A
            // subpage's dataViewCode is preferred, with its own code as the fallback.
            String dataName = code + "_index";
            List<ApiDataFieldMetadataDTO> fields = new ArrayList<>();
            
            for (SubPage subPage : subPages) {
                ApiDataFieldMetadataDTO field1 = new ApiDataFieldMetadataDTO();
                Map<String, MultiLanguageDTO> lang = subPage.getLang();
                MultiLanguageDTO name = lang.get("name");
                String dataViewCode = subPage.getDataViewCode();
                String subCode = subPage.getCode();
                if (StringUtils.isNotBlank(dataViewCode)) {
                    field1.setData_name(dataViewCode);
                    field1.setFullPath(dataName + "." + dataViewCode);
                } else {
                    field1.setData_name(subCode);
                    field1.setFullPath(dataName + "." + subCode);
                }
                field1.setDescription(name);
                field1.setIsQuoteField(false)
                        .setUnique(false)
                        .setIsSystem(false)
                        .setIs_datakey("false")
                        .setIs_array(false)
                        .setIs_businesskey(false);
                fields.add(field1);
            }

            ApiDataFieldMetadataDTO response_object = new ApiDataFieldMetadataDTO();
            response_object.setData_name(dataName);
            response_object.setData_type("object");
            response_object.setFullPath(dataName);
            response_object.setIs_datakey("false");
            response_object.setIs_array(false);
            response_object.setIs_businesskey(false);
            response_object.setField(fields);
            //2. 根据子页面查询数据视图or子页面code 及name 组装简单数据给前端

            return response_object;
        }

        PageDesign pageDesign = pageDesignDao.selectByCode(code);
        if (null == pageDesign) {
            throw new BusinessException("No Model-Driver(code:" + code + ") corresponding to action found!");
        }


        ApiDataFieldMetadataDTO responseObject = null;
        PageDesignModel pageDesignModel;

        // Pages of work type "api" build their model from the page's bound action. Others load the
        // preset model from the standard database.
        if ("api".equals(pageDesign.getWorkType())) {
            pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
        } else {
            // 切换到平台区 查询预制模型
            pageDesignModel = SwitchDatabaseUtils.switchStandardDatabase(() ->
                    pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode()));
        }

        Model model = pageDesignModel.getModel();
        Boolean needCreateApi = pageDesignModel.getNeedCreateApi();

        ActionMetaData actionMetaData = getActionMetaData(actionId);

        // needCreateApi is unboxed here and must be non-null. When true the stored action is
        // required. When false a missing action is built from the model as a GET on mainTable.
        if (needCreateApi) {
            if (actionMetaData == null) {
                throw new BusinessException("Can not find action!");
            }
            fillFieldDbFieldType(model, actionMetaData.getResponse_object());
        } else {
            if (actionMetaData == null) {
                actionMetaData = modelToActionMetaDataUtils.modelToActionMetaDataResponse(model, OperationEnum.GET.getCode(), pageDesign.getCategory(), "mainTable");
            } else {
                fillFieldDbFieldType(model, actionMetaData.getResponse_object());
            }
        }
        String name = model.getName();

        responseObject = actionMetaData.getResponse_object();

        if (Objects.isNull(responseObject)) {
            return new ApiDataFieldMetadataDTO();
        }

        // Maps each table in the model tree to its unique-index members, used below to mark parent
        // business keys.
        Map<String, List<String>> tableBkIndex = new HashMap<>();
        getTableBkIndex(model, tableBkIndex);

        List<ApiDataFieldMetadataDTO> fields = responseObject.getField();
        // 根对象为object时，以其data_name作为当前表节点名称
        String apiModelDataName = "";
        if ("object".equals(responseObject.getData_type())) {
            apiModelDataName = responseObject.getData_name();
        }
        supplyActionFieldAttribute(model, fields, name, tableBkIndex, apiModelDataName);

        // 行级字段展开
        // 全宽自定义查询条件可以展开的
        if (StringUtils.isNotEmpty(upProcessNames) && Objects.nonNull(responseObject) && !CollectionUtils.isEmpty(responseObject.getField())) {
            upProcess(responseObject, new HashSet<>(Arrays.asList(upProcessNames.split(","))));
        }
        // Renames the root to dataSourceName and rewrites descendant path prefixes when the name
        // differs.
        changeDataSourceName(dataSourceName, responseObject);

        return responseObject;
    }

    /**
     * Batch form of queryEspActionFieldsInModel, keyed by actionId. Data views and page designs
     * are loaded in two bulk queries before a second pass resolves each entry. Duplicate actionIds
     * overwrite earlier results, and entries without a response object are left out.
     */
    @Override
    public Map<String, ApiDataFieldMetadataDTO> batchQueryActionFieldsInModel(List<ActionBasicVo> actionBasicList, String businessCode) {

        // 查询数据视图
        List<String> dataViewList = new ArrayList<>();
        List<String> espActionList = new ArrayList<>();
        List<String> pageDesignList = new ArrayList<>();


        // 遍历处理
        for (ActionBasicVo actionBasicVo : actionBasicList) {
            String actionId = actionBasicVo.getActionId();
            String code = actionBasicVo.getCode();
            String sourceType = actionBasicVo.getSourceType();
            if (StringUtils.isNotBlank(sourceType) && sourceType.equals("QUERYPLAN")) {
                dataViewList.add(actionId);
            } else {
                espActionList.add(actionId);
            }
            // Page codes are de-duplicated by list lookup before the bulk query.
            if (!pageDesignList.contains(code)) {
                pageDesignList.add(code);
            }
        }

        Map<String, DataView> dataViewMap = new HashMap<>();
        Map<String, PageDesign> pageDesignMap = new HashMap<>();

        if (CollUtil.isNotEmpty(dataViewList)) {
            List<DataView> dataViews = dataViewMongoDao.find(new Query(Criteria.where("code").in(dataViewList)));
            if (CollUtil.isNotEmpty(dataViews)) {
                for (DataView dataView : dataViews) {
                    dataViewMap.put(dataView.getCode(), dataView);
                }
            }
        }

        if (CollUtil.isNotEmpty(pageDesignList)) {
            List<PageDesign> pageDesigns = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(pageDesignList)), PageDesign.class);
            if (CollUtil.isNotEmpty(pageDesigns)) {
                for (PageDesign pageDesign : pageDesigns) {
                    pageDesignMap.put(pageDesign.getCode(), pageDesign);
                }
            }
        }

        Map<String, ApiDataFieldMetadataDTO> resultMap = new HashMap<>();
        for (ActionBasicVo actionBasicVo : actionBasicList) {
            String actionId = actionBasicVo.getActionId();
            String dataSourceName = actionBasicVo.getDataSourceName();
            String code = actionBasicVo.getCode();
            String sourceType = actionBasicVo.getSourceType();
            if (StringUtils.isNotBlank(sourceType) && sourceType.equals("QUERYPLAN")) {
                DataView dataView = dataViewMap.get(actionId);
                if (Objects.isNull(dataView)) {
                    throw new BusinessException("do not find query plan, code = " + actionId);
                }
                // Batched query plans always pass openWindowFlag false, so their roots are arrays.
                ApiDataFieldMetadataDTO responseObject = getApiDataFieldByDataView(dataView, false, dataSourceName);
                resultMap.put(actionId, responseObject);
                continue;
            }

            // Unlike the single call, only the "SP_" prefix is checked here, and each action is
            // still fetched individually.
            if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(actionId) && code.startsWith("SP_")) {
                ActionMetaData actionMetaData = getActionMetaData(actionId);
                if (Objects.isNull(actionMetaData) || Objects.isNull(actionMetaData.getResponse_object())) {
                    throw new BusinessException("do not find action response, actionId = " + actionId);
                }
                ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();

                if (StringUtils.isNotBlank(dataSourceName)) {
                    spObjectWithDataSource(responseObject, dataSourceName);
                }
                resultMap.put(actionId, actionMetaData.getResponse_object());
                continue;
            }

            PageDesign pageDesign = pageDesignMap.get(code);

            // Every entry past the query-plan and SP checks needs its page design to be among the
            // bulk-loaded ones.
            if (null == pageDesign) {
                throw new BusinessException("No Model-Driver(code:" + code + ") corresponding to action found!");
            }

            // 数据视图关联子页面 实际为特殊的SP特殊的ActionId
            if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(actionId) && actionId.equals("esp_modeldriven.commons.eai.dataview.get")) {
                // 1. 根据页面的应用、产品和模型查询数据视图列表给前端
                String application = pageDesign.getApplication();
                String serviceCode = pageDesign.getServiceCode();
                String simpleModelCode = pageDesign.getSimpleModelCode();
                // Here the data views come from the page's application, product and model, not
                // from subpages as in the single call.
                List<DataView> dataViews = dataViewMongoDao.find(new Query(Criteria.where("application")
                        .is(application)
                        .and("productCode").is(serviceCode)
                        .and("modelId").is(simpleModelCode)));
                // 如果数据视图为空 直接跳过
                if (CollUtil.isEmpty(dataViews)) {
                    log.info("dataViews is null!");
                    continue;
                }
                // 处理页面使用的数据视图
                try {
                    // Keeps only data views whose code appears as a "schema" in the first
                    // DATA_QUERY layout group of the "index" UI element. An empty schema list
                    // keeps all views, and any exception during this walk is logged with the list
                    // left as it stands.
                    pageDesignMap.get(code).getPageUIElement().stream()
                            .filter(v -> v.getCode().equals("index"))
                            .findFirst().ifPresent(v -> v.getElements().getLayout().stream()
                                    .filter(l -> l.getType().equals("DATA_QUERY"))
                                    .findFirst().ifPresent(l -> {
                                        List<String> codes = l.getGroup().stream().map(g -> g.get("schema").toString()).collect(Collectors.toList());
                                        if (!CollUtil.isEmpty(codes)) {
                                            dataViews.removeIf(d -> !codes.contains(d.getCode()));
                                        }
                                    }));
                } catch (Exception e) {
                    log.warn("过滤掉没有关联的查询方案异常：{}", e.getMessage(), e);
                }

                String dataName = code + "_index";
                List<ApiDataFieldMetadataDTO> fields = new ArrayList<>();

                for (DataView dataView : dataViews) {
                    ApiDataFieldMetadataDTO field = new ApiDataFieldMetadataDTO();
                    Map<String, MultiLanguageDTO> lang = dataView.getLang();
                    if (MapUtils.isNotEmpty(lang)) {
                        MultiLanguageDTO name = lang.get("name");
                        field.setDescription(name);
                    }
                    String dataViewCode = dataView.getCode();
                    field.setData_name(dataViewCode);
                    field.setFullPath(dataName + "." + dataViewCode);
                    field.setIsQuoteField(false)
                            .setUnique(false)
                            .setIsSystem(false)
                            .setIs_datakey("false")
                            .setIs_array(false)
                            .setIs_businesskey(false);
                    fields.add(field);
                }

                ApiDataFieldMetadataDTO response_object = new ApiDataFieldMetadataDTO();
                response_object.setData_name(dataName);
                response_object.setData_type("object");
                response_object.setFullPath(dataName);
                response_object.setIs_datakey("false");
                response_object.setIs_array(false);
                response_object.setIs_businesskey(false);
                response_object.setField(fields);
                //2. 根据数据视图code 及name 组装简单数据给前端
                resultMap.put(actionId, response_object);
                continue;
            }
            ApiDataFieldMetadataDTO responseObject = null;
            PageDesignModel pageDesignModel;

            if ("api".equals(pageDesign.getWorkType())) {
                pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
            } else {
                // 切换到平台区 查询预制模型
                pageDesignModel = SwitchDatabaseUtils.switchStandardDatabase(() ->
                        pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode()));
            }

            Model model = pageDesignModel.getModel();
            Boolean needCreateApi = pageDesignModel.getNeedCreateApi();

            ActionMetaData actionMetaData = getActionMetaData(actionId);
            // A missing action or response object raises BusinessException here, before the
            // model-based enrichment below.
            if (Objects.isNull(actionMetaData) || Objects.isNull(actionMetaData.getResponse_object())) {
                throw new BusinessException("do not find action response, actionId = " + actionId);
            }

            if (needCreateApi) {
                if (actionMetaData == null) {
                    throw new BusinessException("Can not find action!");
                }
                fillFieldDbFieldType(model, actionMetaData.getResponse_object());
            } else {
                if (actionMetaData == null) {
                    actionMetaData = modelToActionMetaDataUtils.modelToActionMetaDataResponse(model, OperationEnum.GET.getCode(), pageDesign.getCategory(), "mainTable");
                } else {
                    fillFieldDbFieldType(model, actionMetaData.getResponse_object());
                }
            }
            String name = model.getName();

            responseObject = actionMetaData.getResponse_object();

            if (Objects.isNull(responseObject)) {
                continue;
            }

            Map<String, List<String>> tableBkIndex = new HashMap<>();
            getTableBkIndex(model, tableBkIndex);

            List<ApiDataFieldMetadataDTO> fields = responseObject.getField();
            // 根对象为object时，以其data_name作为当前表节点名称
            String apiModelDataName = "";
            if ("object".equals(responseObject.getData_type())) {
                apiModelDataName = responseObject.getData_name();
            }
            // Row promotion is not applied in the batch path; attributes are filled and the data
            // source renamed before storing.
            supplyActionFieldAttribute(model, fields, name, tableBkIndex, apiModelDataName);
            changeDataSourceName(dataSourceName, responseObject);
            resultMap.put(actionId, responseObject);
        }
        return resultMap;
    }

    /**
     * Renames the root data_name to dataSourceName and rewrites descendant paths. The root's
     * fullPath stays as it was.
     */
    private static ApiDataFieldMetadataDTO spObjectWithDataSource(ApiDataFieldMetadataDTO response_object, String dataSourceName) {
        String dataName = response_object.getData_name();
        response_object.setData_name(dataSourceName);
        List<ApiDataFieldMetadataDTO> fields = response_object.getField();
        if (CollUtil.isNotEmpty(fields)) {
            dealFields(fields, dataName, dataSourceName);
        }
        return response_object;
    }

    private static void dealFields(List<ApiDataFieldMetadataDTO> fields, String dataName, String dataSourceName) {
        if (CollUtil.isNotEmpty(fields)) {
            for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
                String fullPath = apiDataFieldMetadataDTO.getFullPath();
                if (StringUtils.isBlank(fullPath)) {
                    continue;
                }
                // replaceAll treats dataName as a regex and rewrites every "<old>." occurrence,
                // not just the leading one. With old "order" and new "src", "order.lines.qty"
                // becomes "src.lines.qty". In the replacement, "\\." yields a plain dot.
                apiDataFieldMetadataDTO.setFullPath(fullPath.replaceAll(dataName + "\\.", dataSourceName + "\\."));
                String dataType = apiDataFieldMetadataDTO.getData_type();
                // data_type must be non-null. Fields with a blank fullPath are skipped together
                // with their children.
                if (dataType.equals("object")) {
                    dealFields(apiDataFieldMetadataDTO.getField(),dataName,dataSourceName);
                }
            }
        }
    }

    /**
     * Renames only when dataSourceName is non-blank and differs from the root name, whose
     * data_name must be non-null. Root data_name and fullPath both become the new name.
     */
    private static void changeDataSourceName(String dataSourceName, ApiDataFieldMetadataDTO responseObject) {
        if (StringUtils.isNotBlank(dataSourceName) && !responseObject.getData_name().equals(dataSourceName)) {
            String originalDataName = responseObject.getData_name();
            responseObject.setData_name(dataSourceName);
            responseObject.setFullPath(dataSourceName);
            List<ApiDataFieldMetadataDTO> fieldList = responseObject.getField();
            setFieldFullPath(fieldList, dataSourceName, originalDataName);
        }
    }

    private static void setFieldFullPath(List<ApiDataFieldMetadataDTO> fieldList, String dataSourceName, String originalDataName) {
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fieldList) {
            String fullPath = apiDataFieldMetadataDTO.getFullPath();
            // Only leading prefixes are rewritten: with old "order" and new "src", "order.x"
            // becomes "src.x". Each fullPath and each object's child list must be non-null.
            if (fullPath.startsWith(originalDataName + ".")) {
                apiDataFieldMetadataDTO.setFullPath(dataSourceName + fullPath.substring(originalDataName.length()));
            }
            if ("object".equals(apiDataFieldMetadataDTO.getData_type())) {
                List<ApiDataFieldMetadataDTO> subFieldList = apiDataFieldMetadataDTO.getField();
                setFieldFullPath(subFieldList, dataSourceName, originalDataName);
            }
        }
    }

    /**
     * Copies the model's database column types onto matching leaf fields of a response tree.
     * Tables and their fields are indexed first, then the tree is walked with the root's data_name
     * as the starting table.
     */
    private void fillFieldDbFieldType(Model model, ApiDataFieldMetadataDTO apiDataFieldMetadataDTO) {
        //key: tableName    (value:key: fieldName   value:dbType)
        Map<String, Map<String, String>> map = new HashMap<>();
        expandTableField(model, map);
        if (Objects.nonNull(apiDataFieldMetadataDTO)) {
            searchWriteDbFieldType(apiDataFieldMetadataDTO.getField(), map, apiDataFieldMetadataDTO.getData_name());
        }
    }

    private void searchWriteDbFieldType(List<ApiDataFieldMetadataDTO> field, Map<String, Map<String, String>> map, String tableName) {
        if (CollectionUtils.isEmpty(field)) {
            return;
        }
        // Object nodes switch the lookup table to their own data_name: under root "order", a
        // nested object "order_line" uses that child table's map.
        Map<String, String> fieldMapType = map.get(tableName);
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : field) {
            // When the current level's name is not a table in the model, the whole level and its
            // subtree are skipped.
            if (fieldMapType == null) {
                return;
            }
            if ("object".equals(apiDataFieldMetadataDTO.getData_type())) {

                searchWriteDbFieldType(apiDataFieldMetadataDTO.getField(), map, apiDataFieldMetadataDTO.getData_name());
            } else {
                //赋值
                apiDataFieldMetadataDTO.setDbFieldType(fieldMapType.get(apiDataFieldMetadataDTO.getData_name()));
            }
        }
    }

    /**
     * Indexes field id to field type for this table and every descendant table. Each model's field
     * list must be non-null, and a later table with the same name replaces an earlier one.
     */
    private void expandTableField(Model model, Map<String, Map<String, String>> map) {
        String tableName = model.getName();
        Map<String, String> fieldMapType = new HashMap<>();
        map.put(tableName, fieldMapType);
        List<ModelField> fields = model.getFields();
        for (ModelField field : fields) {
            fieldMapType.put(field.getFieldId(), field.getFieldType());
        }
        List<Model> children = model.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (Model child : children) {
                expandTableField(child, map);
            }
        }
    }

    /**
     * Returns an action response tree enriched with model attributes. When the flag is false the
     * tree is generated from the model as a GET (mainTable for single-document categories,
     * childTable otherwise). When it is true the stored action is required.
     */
    @Override
    public ApiDataFieldMetadataDTO queryActionFieldsInModel(CreateApiVo createApiVo, String serviceCode, String category, Model model, String actionId) {

        ActionMetaData actionMetaData = null;
        Boolean needCreateApiFlag = createApiVo.getNeedCreateApiFlag();

        // The flag is unboxed and must be non-null.
        if (!needCreateApiFlag) {
            if ("SIGN-DOCUMENT".equals(category) || "TREEDATA-SINGLE-DOCUMENT".equals(category)) {
                actionMetaData = modelToActionMetaDataUtils.modelToActionMetaDataResponse(model, OperationEnum.GET.getCode(), category, "mainTable");
            } else {
                actionMetaData = modelToActionMetaDataUtils.modelToActionMetaDataResponse(model, OperationEnum.GET.getCode(), category, "childTable");
            }

        } else {
            actionMetaData = getActionMetaData(actionId);

            if (actionMetaData == null) {
                throw new BusinessException("Can not find action!");
            }
        }

        String name = model.getName();

        ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();

        // The response root must be named exactly like the model's table; otherwise the structures
        // are rejected as not corresponding.
        if (!responseObject.getData_name().equals(name)) {
            throw new BusinessException("The data structure and model of the action cannot correspond!");
        }

        Map<String, List<String>> tableBkIndex = new HashMap<>();
        getTableBkIndex(model, tableBkIndex);

        List<ApiDataFieldMetadataDTO> fields = responseObject.getField();

        supplyActionFieldAttribute(model, fields, name, tableBkIndex, null);

        return responseObject;
    }

    /**
     * Loads basic info for several actions. It uses the remote tenant service when enabled;
     * otherwise it merges the regular and system collections.
     */
    @Override
    @Nullable
    public List<ActionMetaData> getActionMetaDataList(List<String> actionIds) {

        FindActionMetadataReqDto reqDto = new FindActionMetadataReqDto().setActionIds(actionIds);
        List<Map<String, Object>> actionsByTenants = findActionsByTenant(reqDto, "/athena-designer/action/getActionMetaData", null);
        if (CollUtil.isNotEmpty(actionsByTenants)) {
            return JSONArray.parseArray(JSON.toJSONString(actionsByTenants), ActionMetaData.class);
        }

        List<ActionMetaData> actionMetaDataList = actionMetadataMongoDao.selectBasicInfoByActionIds(actionIds);
        List<SysActionMetaData> sysActionMetaDataList = sysActionMetaDataMongoDao.selectBasicInfoPlatformApiByActionIds(actionIds);

        // Merged by actionId with the regular entry kept on conflict, since it comes first in the
        // concat. The HashMap values keep no particular order.
        return new ArrayList<>(
                Stream.concat(
                                actionMetaDataList.stream(),
                                sysActionMetaDataList.stream()
                        )
                        .collect(Collectors.toMap(ActionMetaData::getActionId, a -> a, (a, b) -> a))
                        .values()
        );
    }

    /**
     * Lookup chain: remote tenant service (first hit), current database, standard database and
     * standard system collection (individual case only), current system collection, then the
     * develop branch. The first non-null result wins and null means not found anywhere.
     */
    @Override
    @Nullable
    public ActionMetaData getActionMetaData(String actionId) {
        // 租户设计器环境下先通过远端接口查询action
        FindActionMetadataReqDto reqDto = new FindActionMetadataReqDto().setActionId(actionId);

        List<Map<String, Object>> actionsByTenants = findActionsByTenant(reqDto, "/athena-designer/action/getActionMetaData", null);
        if (CollUtil.isNotEmpty(actionsByTenants)) {
            return JSONObject.parseObject(JSON.toJSONString(actionsByTenants.get(0)), ActionMetaData.class);
        }

        // 查询当前库的action，个案时再查询standard库
        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionIdAndAdpApplication(actionId);
        // In individual-case mode, actions missing locally are looked up in the standard database,
        // first among regular and then among system actions.
        if (actionMetaData == null && CurThreadInfoUtils.getIndividualCase()) {
            actionMetaData = SwitchDatabaseUtils.switchStandardDatabase(() -> actionMetadataMongoDao.findByActionIdAndAdpApplication(actionId));
        }

        if (actionMetaData == null && CurThreadInfoUtils.getIndividualCase()) {
            actionMetaData = SwitchDatabaseUtils.switchStandardDatabase(() -> sysActionMetaDataMongoDao.selectByActionId(actionId));
        }

        // The current database's system collection is consulted in every mode once the earlier
        // steps found nothing.
        if (actionMetaData == null) {
            actionMetaData = sysActionMetaDataMongoDao.selectByActionId(actionId);
        }

        // 查询develop环境的action
        if (!"develop".equals(CurThreadInfoUtils.getBranchKey()) && actionMetaData == null) {
            actionMetaData = SwitchDatabaseUtils.switchBranchDatabase("develop", () ->
                    actionMetadataMongoDao.findByActionIdAndAdpApplication(actionId));
        }
        return actionMetaData;
    }


    /**
     * Direct lookup in the action collection without the fallback chain; returns null when absent.
     */
    @Override
    public CommonActionVo getActionBaseInfoByActionId(String actionId) {

        CommonActionVo commonActionVo = new CommonActionVo();
        Query query = new Query(Criteria.where("actionId").is(actionId));
        ActionMetaData actionMetaData = mongoUserRepositoryDecorator.findOne(query, ActionMetaData.class);
        if (actionMetaData ==null) {
            return null;
        }
        BeanUtils.copyProperties(actionMetaData, commonActionVo);
        return commonActionVo;
    }

    /**
     * Records each table's unique-index members and recurses into children. With several unique
     * indexes on one table, the last one wins.
     */
    private void getTableBkIndex(Model model, Map<String, List<String>> tableBkIndex) {

        List<ModelIndex> index = model.getIndex();
        if (CollUtil.isNotEmpty(index)) {
            index.forEach(in -> {
                if ("unique".equals(in.getType())) {
                    tableBkIndex.put(model.getName(), in.getMember());
                }
            });
        }

        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            children.forEach(child -> getTableBkIndex(child, tableBkIndex));
        }
        
    }

    /**
     * Copies model attributes (size, scale, default, unique, system, quote, collection and parent
     * business key) onto response fields matched by field id. It recurses into child models for
     * collection fields, and fields without a matching model field are left as they are.
     */
    private void supplyActionFieldAttribute(Model model, List<ApiDataFieldMetadataDTO> fields, String mainTableName, Map<String, List<String>> tableBkIndex, String apiModelDataName) {
        // 展开关联字段
        List<ModelField> modelFields = flatAssociatedFields(model.getFields());

        fields.forEach(f -> {
            // Matched against the table's own fields plus associated fields. Own fields come first
            // in the list, so they win over an associated field with the same id.
            ModelField modelField = modelFields.stream().filter(m -> m.getFieldId().equals(f.getData_name())).findFirst().orElse(null);
            if (null != modelField) {
                f.setIsQuoteField(false);
                f.setSize(modelField.getSize());
                f.setScale(modelField.getScale());
                f.setDefaultValue(modelField.getDefaultValue());
                f.setUnique(modelField.getUnique());
                f.setIsSystem(modelField.getIsSystem());

                if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(modelField.getType())) {
                    AssociatedInfo associatedInfo = modelField.getAssociatedInfo();
                    // A quote field counts as a reference only when it points at a table other
                    // than the main table.
                    if (associatedInfo != null && !mainTableName.equals(associatedInfo.getTableName())) {
                        f.setIsQuoteField(true);
                    }
                    // 设置是否为父元素的业务键
                    // 当前表节点名称
                    String curTableName = model.getName();
                    if (StringUtils.isNotBlank(apiModelDataName)) {
                        curTableName = apiModelDataName;
                    }
                    String fullPath = f.getFullPath();
                    // Example: fullPath "order.order_line.item_no" with current table "order_line"
                    // gives the prefix "order.", so the parent is "order". isParentBk is true when
                    // "order"'s unique index contains "item_no". The first occurrence of the table
                    // name is used.
                    int index = fullPath.indexOf(curTableName);
                    if (index >= 0) {
                        String subPath = fullPath.substring(0, index);
                        // StringUtils.split drops empty tokens, so the trailing dot yields no
                        // empty segment; a path starting with the table name has no parent.
                        String[] path = StringUtils.split(subPath, ".");
                        if (path.length > 0) {
                            // 获取父节点名称
                            String parent = path[path.length - 1];
                            List<String> bkIndex = tableBkIndex.get(parent);
                            if (CollUtil.isNotEmpty(bkIndex)) {
                                if (bkIndex.contains(f.getData_name())) {
                                    f.setIsParentBk(true);
                                } else {
                                    f.setIsParentBk(false);
                                }
                            }
                        }
                    }
                } else if (FieldTypeEnum.COLLECTION.getCode().equals(modelField.getType())) {
                    f.setIsCollection(true);
                    if (modelField.getIsSystem() != null && modelField.getIsSystem()) {
                        f.setIsChild(true);
                    }
                }
               //字段多选
                if(MysqlDataTypeEnum.MULTIPLE.getCode().equals(modelField.getFieldType())) {
                    f.setData_type(ActionFieldDataTypeEnum.MULTIPLE.getCode());
                }

                // File columns returned as objects are collapsed to a single file-typed field
                // without children.
                if (MysqlDataTypeEnum.FILE.getCode().equals(modelField.getFieldType()) && ActionFieldDataTypeEnum.OBJECT.getCode().equals(f.getData_type())) {
                    f.setField(null);
                    f.setData_type(ActionFieldDataTypeEnum.FILE.getCode());
                }

                if (FieldTypeEnum.COLLECTION.getCode().equals(modelField.getType()) && ActionFieldDataTypeEnum.OBJECT.getCode().equals(f.getData_type())) {
                    List<ApiDataFieldMetadataDTO> childFields = f.getField();
                    // The model's child list must be non-null for collection fields. The child
                    // table matches by name equal to the collection field id.
                    Model childModel = model.getChildren().stream().filter(m -> m.getName().equals(modelField.getFieldId())).findFirst().orElse(null);
                    if (null != childModel) {
                        supplyActionFieldAttribute(childModel, childFields, mainTableName, tableBkIndex, null);
                    }
                }
            }
        });
    }

    /**
     * Returns the model fields followed by the associated fields of quote-query fields, added once
     * per associated table name. A second quote to the same table adds nothing; inside the lambda,
     * return skips it.
     */
    private List<ModelField> flatAssociatedFields(List<ModelField> modelFields) {
        List<ModelField> re = new ArrayList<>();
        re.addAll(modelFields);
        List<String> relateTable = new ArrayList<>();
        modelFields.forEach(mf -> {
            if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(mf.getType())) {
                AssociatedInfo associatedInfo = mf.getAssociatedInfo();
                if (null != associatedInfo && CollUtil.isNotEmpty(associatedInfo.getAssociatedFields())) {
                    if (relateTable.contains(associatedInfo.getTableName())) return;
                    relateTable.add(associatedInfo.getTableName());
                    re.addAll(associatedInfo.getAssociatedFields());
                }
            }
        });
        return re;
    }

    /**
     * 生成附件字段：根路径下的row_data及data（主键、名称、类别、类别主键、大小、上传用户名、创建时间、行数据）
     *
     * @param parentPath
     */
    private List<ApiDataFieldMetadataDTO> generateAttachFields(String parentPath) {
        // Builds the attachment structure under parentPath: a row_data string and a data array
        // whose eight children include id, name, category and size. For parent "order.attach" the
        // id path is "order.attach.data.id", and row_data comes first in the result.
        List<ApiDataFieldMetadataDTO> rootFields = new ArrayList<>();
        List<ApiDataFieldMetadataDTO> dataFields = new ArrayList<>();
        ApiDataFieldMetadataDTO data = new ApiDataFieldMetadataDTO().setData_name("data")
                .setData_type(ActionFieldDataTypeEnum.OBJECT.getCode())
                .setRequired("false")
                .setIs_datakey("false")
                .setIs_businesskey(false)
                .setIs_array(true)
                .setFullPath(parentPath + ".data")
                .setDescription(generateMultiLanguageDto("数据", "數據", "data"));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("id").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false).setIs_array(false).setDescription(generateMultiLanguageDto("主键", "主键", "id"))
                .setFullPath(data.getFullPath() + ".id"));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("name").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false).setIs_array(false).setFullPath(data.getFullPath() + ".name")
                .setDescription(generateMultiLanguageDto("名称", "名称", "name")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("category").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false).setIs_array(false).setFullPath(data.getFullPath() + ".category")
                .setDescription(generateMultiLanguageDto("类别", "類別", "category")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("category_id").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false).setIs_array(false).setFullPath(data.getFullPath() + ".category_id")
                .setDescription(generateMultiLanguageDto("类别主键", "類別主鍵", "category_id")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("size").setData_type(ActionFieldDataTypeEnum.NUMBER.getCode()).setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false).setIs_array(false).setFullPath(data.getFullPath() + ".size")
                .setDescription(generateMultiLanguageDto("大小", "大小", "size")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("upload_user_name").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false).setIs_array(false).setFullPath(data.getFullPath() + ".upload_user_name")
                .setDescription(generateMultiLanguageDto("上传用户名", "上傳用戶名", "upload_user_name")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("create_date").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false).setIs_array(false).setFullPath(data.getFullPath() + ".create_date")
                .setDescription(generateMultiLanguageDto("创建时间", "創建時間", "create_date")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("row_data").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false).setIs_array(false).setFullPath(data.getFullPath() + ".row_data")
                .setDescription(generateMultiLanguageDto("行数据", "行數據", "row_data")));
        data.setField(dataFields);
        ApiDataFieldMetadataDTO rowData = new ApiDataFieldMetadataDTO()
                .setData_name("row_data")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode())
                .setRequired("false")
                .setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false)
                .setDescription(generateMultiLanguageDto("行数据", "行數據", "row_data"))
                .setFullPath(parentPath + ".row_data");
        rootFields.add(rowData);
        rootFields.add(data);
        return rootFields;
    }

    /**
     * Collects enum-key entries from the action's response tree and every request root. Each entry
     * is text "type___fullPath___dataName___enumKey", for example
     * "response___order.status___status___k1".
     */
    @Override
    public Set<String> getEspActionEnumKeyMapping(ActionMetaData action) {
        Set<String> data = new HashSet<>();
        // 下拉字段的enumKey
        getEnumKeyInFields(action.getResponse_object(), data, "response");

        List<ApiDataFieldMetadataDTO> request_parameters = action.getRequest_parameters();
        if (CollUtil.isNotEmpty(request_parameters)) {
            request_parameters.forEach(request -> {
                getEnumKeyInFields(request, data, "request");
            });
        }
        return data;
    }

    private void getEnumKeyInFields(ApiDataFieldMetadataDTO apiDataField, Set<String> data, String type) {

        if (apiDataField == null) {
            return;
        }

        // Object nodes are descended into. Only non-object fields with a non-empty enum_key
        // produce an entry, and identical entries collapse in the set.
        if (ActionFieldDataTypeEnum.OBJECT.getCode().equals(apiDataField.getData_type())) {
            if (CollUtil.isNotEmpty(apiDataField.getField())) {
                apiDataField.getField().forEach(field -> {
                    getEnumKeyInFields(field, data, type);
                });
            }
        } else {
            if (StringUtils.isNotEmpty(apiDataField.getEnum_key())) {
                data.add(combineRelationData(type, apiDataField.getFullPath(), apiDataField.getData_name(), apiDataField.getEnum_key()));
            }
        }
    }

    private String combineRelationData(String type, String fullPath, String dataName, String enumKey) {
        return type + "___" + fullPath + "___" + dataName + "___" + enumKey;

    }


    /**
     * Finds the standard CRUD action family of an API name using the API_TEMPLATE preset. It
     * derives the shared prefix from the matched suffix, builds every family actionId from it and
     * returns the model info plus one bound API per stored action.
     */
    @Override
    public RelateCRUDApiVo getRelate7crudApi(RelateCRUDApiRequest req) {
        RelateCRUDApiVo res = new RelateCRUDApiVo();
        // The API name must contain a dot; otherwise substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String firstPrefix = req.getApiName().substring(0, req.getApiName().indexOf("."));
        List<String> actionIds = new ArrayList<>();

        PresetData presetData = presetDataService.getPresetDataObject("API_TEMPLATE");
        if (Objects.isNull(presetData) || Objects.isNull(presetData.getObj())) {
            throw new BusinessException("presetData缺少系统匹配API模板配置，请联系管理员！");
        }

        List<ActionCategory> actionApis = JSON.parseArray(JSON.toJSONString(presetData.getObj()), ActionCategory.class);
        // The first category whose type occurs inside the first segment is used. Otherwise the
        // "standard" category is used, and Optional.get throws NoSuchElementException if that is
        // missing too.
        Optional<ActionCategory> actionCategoryOptional = actionApis.stream().filter(e -> firstPrefix.contains(e.getType())).findFirst();
        ActionCategory actionCategory;
        if (actionCategoryOptional.isPresent()) {
            actionCategory = actionCategoryOptional.get();
        } else {
            actionCategory = actionApis.stream().filter(e -> "standard".equals(e.getType())).findFirst().get();
        }
        if (Objects.isNull(actionCategory)) {
            throw new BusinessException("缺少系统数据配置，请联系管理员！");
        }
        List<ActionApi> apiSuffixTemplate = actionCategory.getApiSuffix();
        // A suffix must occur after position 0 of the API name; findAny takes any matching
        // template. Example: "p.order.create" with suffix "create" gives the prefix "p.order.".
        Optional<ActionApi> actionOption = apiSuffixTemplate.stream().filter(t -> req.getApiName().indexOf(t.getApiName()) > 0).findAny();
        if (!actionOption.isPresent()) {
            throw new BusinessException("未匹配到任何一支标准的API模板,建议选择符合标准的API！");
        }
        String acitonPrefix = req.getApiName().substring(0, req.getApiName().indexOf(actionOption.get().getApiName()));
        if (Objects.nonNull(acitonPrefix)) {
            for (int i = 0; i < apiSuffixTemplate.size(); i++) {
                actionIds.add(apiSpELUtil.getApiFullName(acitonPrefix, "", apiSuffixTemplate.get(i).getApiName()));
            }
        }

        // A null labelType defaults to "EspAction"; the ids are searched in both the regular and
        // system collections.
        Criteria criteria = Criteria.where("label").is(Objects.nonNull(req.getLabelType()) ? req.getLabelType() : "EspAction").and("actionId").in(actionIds);

        Query query = new Query(criteria);

        List<ActionMetaData> actionMetaDataList = getActionListByQuery(query);
        List<ActionApi> bindApis = new ArrayList<>();
        ModelInfo modelInfo = new ModelInfo();
        res.setApiInfo(modelInfo);
        for (ActionMetaData actionMetaData : actionMetaDataList) {
            // model 信息
            ApiDataFieldMetadataDTO response_object = actionMetaData.getResponse_object();
            setApiModelInfo(req, modelInfo, response_object);

            // action 数据
            ActionApi relateCRUDApiVo = setApiActionInfo(req, apiSuffixTemplate, bindApis, actionMetaData);
            // Only the requested API's own action sets the model's apiType.
            if (req.getApiName().endsWith(relateCRUDApiVo.getApiName())) {
                modelInfo.setApiType(relateCRUDApiVo.getApiType());
            }
        }
        res.setBindApiList(bindApis);

        return res;
    }

    /**
     * Runs one query against the regular and system collections, with an individual-case fallback
     * to the standard database when both are empty. Results are de-duplicated by actionId, keeping
     * the regular entry.
     */
    @Override
    public List<ActionMetaData> getActionListByQuery(Query query) {
        List<ActionMetaData> actionMetaDatas = actionMetadataMongoDao.find(query);
        List<SysActionMetaData> sysActionMetaDatas = sysActionMetaDataMongoDao.find(query);

        List<ActionMetaData> result = new ArrayList<>();
        if (CollUtil.isNotEmpty(actionMetaDatas)) {
            result.addAll(actionMetaDatas);
        }
        if (CollUtil.isNotEmpty(sysActionMetaDatas)) {
            result.addAll(sysActionMetaDatas);
        }
        // 个案环境下查不到时再查询standard库
        if (CollUtil.isEmpty(result) && CurThreadInfoUtils.getIndividualCase()) {
            List<ActionMetaData> actionMetaDataList = SwitchDatabaseUtils.switchStandardDatabase(() ->
                    actionMetadataMongoDao.find(query));
            List<SysActionMetaData> sysActionMetaDataList = SwitchDatabaseUtils.switchStandardDatabase(() ->
                    sysActionMetaDataMongoDao.find(query));
            if (CollUtil.isNotEmpty(actionMetaDataList)) {
                result.addAll(actionMetaDataList);
            }
            if (CollUtil.isNotEmpty(sysActionMetaDataList)) {
                result.addAll(sysActionMetaDataList);
            }
        }
        if (CollUtil.isNotEmpty(result)) {
            return new ArrayList<>(result.stream()
                    .collect(Collectors.toMap(ActionMetaData::getActionId, a -> a, (a, b) -> a))
                    .values());
        }
        return result;
    }

    /**
     * Appends one bound API entry for the action. The type comes from the first template suffix
     * the actionId ends with, and Optional.get throws if none matches. The description is
     * localised for zh_TW with a fallback; in the lang map, en_US and zh_TW both take
     * actionName_tw.
     */
    @NotNull
    private ActionApi setApiActionInfo(RelateCRUDApiRequest req, List<ActionApi> apiSuffixTemplate, List<ActionApi> bindApis, ActionMetaData actionMetaData) {
        ActionApi relateCRUDApiVo = new ActionApi();
        relateCRUDApiVo.setApiName(actionMetaData.getActionId());
        String apiType = apiSuffixTemplate.stream().filter(t -> actionMetaData.getActionId().endsWith(t.getApiName())).findFirst().get().getApiType();
        relateCRUDApiVo.setApiType(apiType);
        if ("zh_TW".equalsIgnoreCase(req.getLocale())) {
            if (StringUtils.isNotBlank(actionMetaData.getActionName_tw())) {
                relateCRUDApiVo.setApiDescription(actionMetaData.getActionName_tw());
            } else {
                relateCRUDApiVo.setApiDescription(actionMetaData.getActionName());
            }
        } else {
            relateCRUDApiVo.setApiDescription(actionMetaData.getActionName());
        }
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        lang.put("apiDescription", new MultiLanguageDTO<String>().setEn_US(actionMetaData.getActionName_tw()).setZh_CN(actionMetaData.getActionName()).setZh_TW(actionMetaData.getActionName_tw()));
        relateCRUDApiVo.setLang(lang);
        bindApis.add(relateCRUDApiVo);
        return relateCRUDApiVo;
    }

    /**
     * Only the first non-null response object fills the model info, guarded by modelId still being
     * null. The response's description must be non-null, and zh_TW falls back to zh_CN.
     */
    private void setApiModelInfo(RelateCRUDApiRequest req, ModelInfo modelInfo, ApiDataFieldMetadataDTO response_object) {
        if (Objects.nonNull(response_object) && Objects.isNull(modelInfo.getModelId())) {
            modelInfo.setModelId(response_object.getFullPath());
            if ("zh_TW".equalsIgnoreCase(req.getLocale())) {
                if (Objects.nonNull(response_object.getDescription().getZh_TW())) {
                    modelInfo.setName(null == response_object.getDescription().getZh_TW() ? null : response_object.getDescription().getZh_TW().toString());
                } else {
                    modelInfo.setName(null == response_object.getDescription().getZh_CN() ? null : response_object.getDescription().getZh_CN().toString());
                }
            } else {
                modelInfo.setName(null == response_object.getDescription().getZh_CN() ? null : response_object.getDescription().getZh_CN().toString());
            }
            modelInfo.setLang(response_object.getDescription());
            modelInfo.setServiceCode(req.getServiceCode());
        }
    }

    /**
     * 通过api获取actionApi信息，如果不存在对应api则返回null
     * @param apiName
     * @return
     */
    @Override
    public ActionApi getActionApi(String apiName) {
        // Same category and suffix resolution as getRelate7crudApi. Returns the matching suffix
        // template or null, and the name must contain a dot.
        String firstPrefix = apiName.substring(0, apiName.indexOf("."));

        PresetData presetData = presetDataService.getPresetDataObject("API_TEMPLATE");
        if (Objects.isNull(presetData) || Objects.isNull(presetData.getObj())) {
            throw new BusinessException("presetData缺少系统匹配API模板配置，请联系管理员！");
        }

        List<ActionCategory> actionApis = JSON.parseArray(JSON.toJSONString(presetData.getObj()), ActionCategory.class);
        Optional<ActionCategory> actionCategoryOptional = actionApis.stream().filter(e -> firstPrefix.contains(e.getType())).findFirst();
        ActionCategory actionCategory;
        if (actionCategoryOptional.isPresent()) {
            actionCategory = actionCategoryOptional.get();
        } else {
            actionCategory = actionApis.stream().filter(e -> "standard".equals(e.getType())).findFirst().get();
        }
        if (Objects.isNull(actionCategory)) {
            throw new BusinessException("缺少系统数据API模板配置，请联系管理员！");
        }
        List<ActionApi> apiSuffixTemplate = actionCategory.getApiSuffix();
        Optional<ActionApi> actionOption = apiSuffixTemplate.stream().filter(t -> apiName.indexOf(t.getApiName()) > 0).findAny();
        if (actionOption.isPresent()) {
            return actionOption.get();
        }
        return null;
    }

    /**
     * Paged action search. It uses the remote tenant service when enabled; otherwise type "global"
     * searches platform actions, "appShare" the tenant's common applications, and any other type
     * the current application.
     */
    @Override
    public Pagination<FindActionsResDto> findActions(FindActionsReqDto findActionsReqDto, String locale) {

        // 租户设计器环境下通过远端接口查询
        Map<String, Object> actionsMap = findActionsByTenant(findActionsReqDto, "/athena-designer/action/findActionsV2", locale);
        if (Objects.nonNull(actionsMap)) {
            // Remote pagination values are read from a plain map; total is parsed from its text,
            // so Integer or Long values both work.
            Integer totalPageNum = actionsMap.get("totalPageNum") != null ? (Integer) actionsMap.get("totalPageNum") : 0;
            Long total = actionsMap.get("total") != null ? Long.valueOf(actionsMap.get("total").toString()) : 0L;
            Integer limit = actionsMap.get("limit") != null ? (Integer) actionsMap.get("limit") : 0;
            List<FindActionsResDto> data = (List<FindActionsResDto>) actionsMap.get("data");
            Pagination pagination = Pagination.builder().curPageNum(findActionsReqDto.getPageNum()).totalPageNum(totalPageNum)
                    .total(total).limit(limit).data(data).build();
            return pagination;
        }

        String type = findActionsReqDto.getType();
        // pageNum is 1-based and converted to PageRequest's 0-based index.
        Pageable pageable = PageRequest.of(findActionsReqDto.getPageNum() - 1, findActionsReqDto.getPageSize());
        Page<FindActionsResDto> page = null;
        if ("global".equals(type)) {
            // 平台api
            page = getPlatformApiAction(findActionsReqDto, locale, pageable);
        } else if ("appShare".equals(type)) {
            page = getAppShareAction(findActionsReqDto, pageable, locale);
        } else {
            // 应用自己的api
            page = getCurAppAction(findActionsReqDto, locale, pageable);
        }
        Pagination pagination = Pagination.builder().curPageNum(findActionsReqDto.getPageNum()).totalPageNum(page.getTotalPages())
                .total(page.getTotalElements()).limit(page.getSize()).data(page.getContent()).build();
        return pagination;
    }

    /**
     * Posts the request to the remote query service and returns ResultBean.data, typed by the
     * caller. Outside the tenant designer it returns null, which callers treat as a signal to
     * query locally.
     */
    private <T, R> R  findActionsByTenant(T reqDto, String url, String locale) {

        if ("athena_tenant_designer".equals(appId)) {
            String tenantId = tenantService.getTenantByToken(UserHelper.getCurrentIamToken());
            String iamDomain;
            // In "paas" the test IAM domain is used with the token's tenant. Otherwise the
            // production domain is used with defaultTenantId.
            if ("paas".equals(mlopsConfig.getEspEnv())) {
                iamDomain = mlopsConfig.getIam().get(EnvEnum.SERVICE_HW_TEST);
            } else {
                iamDomain = mlopsConfig.getIam().get(EnvEnum.SERVICE_HW_PROD);
                tenantId = defaultTenantId;
            }
            //设置请求头
            HttpHeaders headers = new HttpHeaders();
            String integrationToken = iamServiceApiHelper.getIntegrationToken(iamDomain, tenantId);
            headers.add("digi-middleware-auth-user", integrationToken);
            // A blank locale is sent as "zh_CN"; routerKey carries the chosen tenant.
            headers.add("locale", StringUtils.isBlank(locale)?"zh_CN":locale);
            headers.add("routerKey", tenantId);
            //组装请求entity
            HttpEntity<T> entity = new HttpEntity<>(reqDto, headers);

            ResponseEntity<ResultBean<R>> response = restTemplate.exchange(mlopsConfig.getEspQuery() + url,
                    HttpMethod.POST,
                    entity,
                    new ParameterizedTypeReference<ResultBean<R>>() {
                    }
            );
            // A non-2xx status becomes a BusinessException. The body must be non-null for the data
            // to be read.
            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new BusinessException("查询异常！");
            }
            return response.getBody().getData();
        } else {
            return null;
        }
    }

    /**
     * Counts and pages the current application's actions with the request's condition, ESP flag
     * and label filters.
     */
    @NotNull
    private Page<FindActionsResDto> getCurAppAction(FindActionsReqDto findActionsReqDto, String locale, Pageable pageable) {
        List<FindActionsResDto> res = new ArrayList<>();
        Long count = actionMetadataMongoDao.countBasicInfoByPageable(findActionsReqDto.getCondition(), Arrays.asList(findActionsReqDto.getAppCode()), findActionsReqDto.getNeedEsp(), findActionsReqDto.getLabel());
        List<ActionMetaData> actionMetaDataList = actionMetadataMongoDao.selectBasicInfoByPageable(findActionsReqDto.getCondition(), Arrays.asList(findActionsReqDto.getAppCode()), findActionsReqDto.getNeedEsp(), findActionsReqDto.getLabel(), pageable);
        actionMetaDataList.stream().map(a -> FindActionsResDto.create(a, locale)).forEach(f -> res.add(f));
        Page<FindActionsResDto> page = new PageImpl<>(res, pageable, count);
        return page;
    }

    /**
     * Counts and pages system actions by fuzzy id or name.
     */
    @NotNull
    private Page<FindActionsResDto> getPlatformApiAction(FindActionsReqDto findActionsReqDto, String locale, Pageable pageable) {
        List<FindActionsResDto> res = new ArrayList<>();
        Long count = sysActionMetaDataMongoDao.countByActionIdOrName(findActionsReqDto.getCondition());
        List<SysActionMetaData> sysActionMetaDataList = sysActionMetaDataMongoDao.selectByActionIdOrNamePageable(findActionsReqDto.getCondition(), pageable);
        sysActionMetaDataList.stream().map(a -> FindActionsResDto.create(a, locale)).forEach(f -> res.add(f));
        Page<FindActionsResDto> page = new PageImpl<>(res, pageable, count);
        return page;
    }

    /**
     * Pages actions from the tenant's common standard applications, querying as the develop
     * branch. In individual-case mode it adds the source application, excludes the individual
     * application's action ids and reads from the standard database.
     */
    private Page<FindActionsResDto> getAppShareAction(FindActionsReqDto findActionsReqDto, Pageable pageable, String locale) {
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        List<String> appCodes = applicationMongoDao.selectStandardAppCodeByTenantIdAndCommonApp(iamTenantInfo.getTenantId(), true);
        List<FindActionsResDto> res = new ArrayList<>();
        Long count = 0L;
        List<ActionMetaData> actionMetaDataList = new ArrayList<>();
        String curBranchKey = CurThreadInfoUtils.getBranchKey();
        try {
            // The branch key is forced to develop for these queries and restored in finally, even
            // when a query throws.
            CurThreadInfoUtils.setBranchKey("develop");
            if (individualCase) {
                String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
                if (StringUtils.isNotBlank(individualCaseAppCode)) {
                    Application application = applicationMongoDao.selectByCode(individualCaseAppCode);
                    // The individual-case application must exist; otherwise the assertion fails.
                    // The DAO's list must be mutable for the add.
                    Assert.notNull(application, "不存在individualCaseAppCode:" + individualCaseAppCode);
                    appCodes.add(application.getSourceApplicationCode());
                }
                // 排除个案应用下的actionId去搜索
                if (!appCodes.isEmpty()) {
                    List<String> actionIdList = StringUtils.isNotBlank(individualCaseAppCode) ?
                            actionMetadataMongoDao.selectAllActionIdByApplication(individualCaseAppCode) : new ArrayList<>();
                    count = SwitchDatabaseUtils.switchStandardDatabase(() ->
                            actionMetadataMongoDao.countBasicInfoByPageable(findActionsReqDto.getCondition(), actionIdList, appCodes, findActionsReqDto.getNeedEsp(), findActionsReqDto.getLabel()));
                    actionMetaDataList = SwitchDatabaseUtils.switchStandardDatabase(() ->
                            actionMetadataMongoDao.selectBasicInfoByPageable(findActionsReqDto.getCondition(), actionIdList, appCodes, findActionsReqDto.getNeedEsp(), findActionsReqDto.getLabel(), pageable));
                }
            } else {
                // With no common applications the page is empty with total 0.
                if (!appCodes.isEmpty()) {
                    count = actionMetadataMongoDao.countBasicInfoByPageable(findActionsReqDto.getCondition(), appCodes, findActionsReqDto.getNeedEsp(), findActionsReqDto.getLabel());
                    actionMetaDataList = actionMetadataMongoDao.selectBasicInfoByPageable(findActionsReqDto.getCondition(), appCodes, findActionsReqDto.getNeedEsp(), findActionsReqDto.getLabel(), pageable);
                }
            }
        } finally {
            CurThreadInfoUtils.setBranchKey(curBranchKey);
        }

        actionMetaDataList.stream().map(a -> FindActionsResDto.create(a, locale)).forEach(f -> res.add(f));
        return new PageImpl<>(res, pageable, count);
    }

    /**
     * Unpaged lookup by full paths. It returns individual-case actions first, then
     * standard-database actions excluding those ids, then system EspActions, each with its leaf
     * response fields flattened into createFields.
     */
    @Override
    public List<FindActionsResDto> findActionsByFullPaths(List<String> fullPaths) {
        List<FindActionsResDto> res = new ArrayList<>();
        List<SysActionMetaData> sysActionMetaDataList = sysActionMetaDataMongoDao.selectEspActionByFullPath(fullPaths);

        List<ActionMetaData> individualActions = new ArrayList<>();
        if (CurThreadInfoUtils.getIndividualCase()) {
            String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
            individualActions = actionMetadataMongoDao.selectActionByApplicationAndFullPaths(individualCaseAppCode, fullPaths);
            for (ActionMetaData individualAction : individualActions) {
                FindActionsResDto findActionsResDto = FindActionsResDto.create(individualAction, null);
                List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = new ArrayList<>();
                flatDataFieldAndDataEntity(2, individualAction.getResponse_object(), apiDataFieldMetadataDTOS);
                findActionsResDto.setCreateFields(apiDataFieldMetadataDTOS);
                res.add(findActionsResDto);
            }
        }

        List<String> excludeActionIds = individualActions.stream().map(ActionMetaData::getActionId).collect(Collectors.toList());
        List<ActionMetaData> actionMetaDataList = SwitchDatabaseUtils.switchStandardDatabase(() ->
                actionMetadataMongoDao.selectActionByFullPathsWithExcludeActionIds(excludeActionIds, fullPaths));
        actionMetaDataList.addAll(sysActionMetaDataList);
        for (ActionMetaData actionMetaData : actionMetaDataList) {
            FindActionsResDto findActionsResDto = FindActionsResDto.create(actionMetaData, null);
            List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = new ArrayList<>();
            flatDataFieldAndDataEntity(2, actionMetaData.getResponse_object(), apiDataFieldMetadataDTOS);
            findActionsResDto.setCreateFields(apiDataFieldMetadataDTOS);
            res.add(findActionsResDto);
        }
        return res;
    }
}
