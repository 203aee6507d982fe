/*
 * Implements the page design service over Mongo. It creates, updates, deletes, copies and
 * publishes PageDesign documents, and rebuilds their browse and edit DSL from a page design model,
 * an ESP API or query plans (data views). Generation builds submit actions from preset templates
 * and data sources keyed by table id. It then hands each DSL's layout to a PageUIElement through
 * moveOldComponents4QueryPlanDsl, which blanks those layout fields on the Dsl itself. Mutating
 * paths queue CommitLocal and RecordCommitLocal entries, and most generating paths end with an
 * upsert keyed on the page design code.
 */
package com.drarenor.athena.service.pagedesign.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.ai.DataEntryConverter;
import com.drarenor.athena.ai.RuleGenerator;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.DomainTypeEnum;
import com.drarenor.athena.base.ParamBean;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.compile.PageDesignCompileService;
import com.drarenor.athena.compile.impl.ApplicationCompile;
import com.drarenor.athena.config.enums.IdTypeRnum;
import com.drarenor.athena.constant.TbbDataTypeConstant;
import com.drarenor.athena.constant.modelDriven.ApiTypeEnum;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.constant.modelDriven.ButtonEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDslRelationDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.approve.Approve;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.DslMobile;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.dsl.component.GirdColumnDef;
import com.drarenor.athena.domain.dsl.component.MobileDslComponent;
import com.drarenor.athena.domain.form.AuthField;
import com.drarenor.athena.domain.form.DeleteFormSchemaParam;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.form.FormField;
import com.drarenor.athena.domain.form.FormFieldAuth;
import com.drarenor.athena.domain.form.FormSchema;
import com.drarenor.athena.domain.form.LaunchProject;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.NavigateModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelChild;
import com.drarenor.athena.domain.modeldesign.PageDesignModelRelation;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewShowFieldMobile;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfoMobile;
import com.drarenor.athena.domain.modeldesign.dateview.MobileField;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.GenerateDefaultDsl;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.GenerateDefaultDslRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.LowCodeRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.QueryViewByModelRequest;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.ButtonPermissionDefinition;
import com.drarenor.athena.domain.pagedesign.CheckTableFieldRelatedReqDto;
import com.drarenor.athena.domain.pagedesign.CheckTableRelatedReq;
import com.drarenor.athena.domain.pagedesign.ChildModelAddDto;
import com.drarenor.athena.domain.pagedesign.CreateApiVo;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignData;
import com.drarenor.athena.domain.pagedesign.PageDesignDataSourceVO;
import com.drarenor.athena.domain.pagedesign.PageDesignPartSaveRequest;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.pagedesign.QueryPageDesignRequest;
import com.drarenor.athena.domain.pagedesign.SubPage;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.activity.DataEntryCopyReq;
import com.drarenor.athena.dto.activity.MapIdDto;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.pageDesign.SearchPageDesignCodeReqDto;
import com.drarenor.athena.dto.pageDesign.SearchPageDesignCodeResDto;
import com.drarenor.athena.enums.FormFieldTypeEnum;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.enums.PageDesignAddTypeEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.FieldDescription;
import com.drarenor.athena.mongodb.domain.rules.BatchRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.appCustomConfig.event.CustomControlEventManager;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.dataEntry.DataEntryServiceV2;
import com.drarenor.athena.service.dataEntry.DslHelper;
import com.drarenor.athena.service.pageDesigner.copySubPage.PageDesignSubPageHandler;
import com.drarenor.athena.service.pagedesign.PageDesignSecondService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tag.TagService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.DslResolveUtils;
import com.drarenor.athena.utils.GenerateUUID;
import com.drarenor.athena.utils.ModelUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SinglePublishHelper;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;


/**
 * Page design service backed by Mongo. Writes queue a git commit entry and an operation record
 * entry, and page designs that ask for a status column also get a data description and data
 * states.
 * * Builds the submit actions (valid, invalid, send audit, cancel review, save, delete) for a
 * page design and fills in their action ids, service names and parameters.
 
 * * Page design service for data entry activities. It creates, copies and checks page designs stored
 * in Mongo, and records each create or update in RecordCommitLocal.
 
 * * Page design service that reads and writes PageDesign documents and rebuilds their browse and
 * edit page DSL. Every generating path that persists ends with an upsert keyed only on code.
 
 * * Builds default page DSL from query plans or ESP APIs, giving one response per requested data
 * source. The first version converts the model through DataEntryConverter, while V2 builds only
 * the edit layout through DslHelper.
 
 */
@Slf4j
@Service
public class DapPageDesignServiceImpl implements PageDesignService {

    /**
     * Looked up in queryByCode to learn whether an application is an individual branch copy, which
     * decides the database the model is read from.
     */
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Used only by getPageDesignKmData, which compiles the page design into a temporary clone
     * directory before publishing knowledge-graph data.
     */
    @Autowired
    private PageDesignCompileService pageDesignCompileService;

    /**
     * Client for the remote deploy calls used by delete, publish and queryFormPublishStatus: form
     * schema delete, schema, KM, IAM, policy and TBB publishing, and cache clearing.
     */
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    /**
     * Compiles the whole application into the same temporary clone path that getPageDesignKmData
     * later reads back.
     */
    @Autowired
    private ApplicationCompile applicationCompile;

    @Autowired
    private DataService dataService;

    /**
     * Main store for page designs, data states, activities and relations. Nearly every read and
     * write in this class goes through it.
     */
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    /**
     * Reads application documents (app token, name) during delete and publish.
     */
    @Autowired
    protected MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;


    /**
     * Root folder for temporary compile output. getPageDesignKmData appends a fresh UUID folder
     * per call and deletes it in a finally block.
     */
    @Value("${git-clone-path}")
    private String gitClonePathPrefix;

    @Autowired
    private SinglePublishHelper singlePublishHelper;

    /**
     * Supplies the preset button templates (keyed by the BASIC_DATA constants) and the default
     * system fields for new child models.
     */
    @Autowired
    private PresetDataService presetDataService;

    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;

    @Autowired
    private TranslateService translateService;

    /**
     * Injected but not called by any method here; kept as a dependency of the service bean.
     */
    @Autowired
    private DataEntryServiceV2 dataEntryServiceV2;

    @Lazy
    @Autowired
    private PageDesignModelDao pageDesignModelDao;

    /**
     * Turns a model into browse and edit DSL (layout, operations, hooks) and lists its quote
     * fields. The first-generation generators depend on it.
     */
    @Autowired
    private DataEntryConverter dataEntryConverter;

    /**
     * Builds the state management block and the V2 edit-page layout component.
     */
    @Autowired
    private DslHelper dslHelper;

    /**
     * Saves, deletes and copies validation rules tied to a page design code.
     */
    @Autowired
    private RuleService ruleService;

    @Autowired
    TagService tagService;

    /**
     * Publishes directory-tree events when a page design with a business code is renamed or
     * deleted.
     */
    @Autowired
    private BusinessDirPublisher businessDirPublisher;

    /**
     * Source of data views (query plans) for the mobile and browser query-plan generators.
     */
    @Resource
    private DataViewMongoDao dataViewMongoDao;

    @Autowired
    private BusinessMongoDao businessMongoDao;

    /**
     * Holds the relation rows between model-driven page designs and their DSL. delete removes them
     * for model-driven designs.
     */
    @Autowired
    private PageDesignModelDslRelationDao pageDesignModelDslRelationDao;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    /**
     * Used for code lookups during copies and for multi-document queries by business code or
     * model.
     */
    @Autowired
    private PageDesignDao pageDesignDao;

    /**
     * Notified with a DATA_ENTRY event at the end of a full update.
     */
    @Autowired
    private CustomControlEventManager customControlEventManager;
    /**
     * Used only when building a data source from ESP action metadata.
     */
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;

    @Autowired
    private ApiService apiService;

    /**
     * Persists PageUIElement documents. Each query-plan or moved DSL becomes one element keyed by
     * a generated code.
     */
    @Autowired
    private PageUIElementDao pageUIElementDao;

    @Autowired
    private ApplicationRelationService applicationRelationService;

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    /**
     * Scans a page design for custom components during update.
     */
    @Resource
    private DslResolveUtils dslResolveUtils;

    /**
     * Reads sub pages, merging their data sources in queryDataSourcesByCode, and copies them
     * during page design copies.
     */
    @Autowired
    private PageDesignSubPageHandler pageDesignSubPageHandler;

    /**
     * Rebuilds the index PageUIElement after switchToLowCode when the page design's add type needs
     * an index.
     */
    @Autowired
    private PageDesignSecondService pageDesignSecondService;

    /**
     * Component types whose options feed the form i18n mapping built at publish time.
     * handleMainField and handleChildField keep only entries of these types.
     */
    private static final List<String> COMPENT_TYPE = Arrays.asList(new String[]{"SELECT","RADIO_GROUP"});

    // 基础数据范本 单表
    public static final String BASIC_DATA_SINGLE = "BASIC-DATA_SINGLE";

    // 基础数据范本 主表浏览表
    public static final String BASIC_DATA_DOUBLE_BROWSE = "BASIC-DATA_DOUBLE_BROWSE";
    // 基础数据范本 主表编辑表
    public static final String BASIC_DATA_DOUBLE_EDIE = "BASIC-DATA_DOUBLE_EDIE";

    /**
     * Passing this value as the type to queryByCode, along with three business-dir page types,
     * triggers model-driven DSL upgrading on read.
     */
    private static final String GENERATE_DSL = "dsl";


    @Override
    @GitLabCommit
    @OperationRecordCommit
    public String add(PageDesign pageDesign) {
        // Any incoming code is overwritten with a 32-character hyphenless UUID, so callers must
        // use the returned value.
        pageDesign.setCode(IdUtil.fastSimpleUUID());

        // The insert must happen before generateDdAndAs, because addPageDesignLayoutFields reads
        // the page design back from Mongo by this code.
        mongoUserRepositoryDecorator.insert("pageDesign", pageDesign);

        //页面设计UI如果配置需要状态列。需生成默认的dd和as
        generateDdAndAs(pageDesign);

        // push to git
        CommitLocal.add(new CommitWrapper(JSON.parseObject(JSON.toJSONString(pageDesign)),
                pageDesign.getApplication(), "pageDesign", DBType.MONGO, ActionType.CREATE, "code"));
        // push to record
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "create"));

        // Returns the generated code, the only handle to the new document.
        return pageDesign.getCode();
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    public void update(PageDesign pageDesign, Boolean justModifyBaseInfo) {

        // update needs the code to find the stored document, and both getPageDsl and getDetailDsl
        // must be non-null because they are read below without checks.
        String code = pageDesign.getCode();

        if (StrUtil.isBlank(code)) {
            throw new BusinessException("code required!");
        }

        Lists.newArrayList(pageDesign.getPageDsl().getDataSourceNames(), pageDesign.getDetailDsl().getDataSourceNames());

        // Counts each data source name across the browse and edit DSL together. For example, page
        // ["a","b"] and detail ["b"] give b a count of 2, and the update is rejected with
        // "DataSourceName [b] duplicate!".
        Multiset<String> multiset = HashMultiset.create();
        if (!CollectionUtils.isEmpty(pageDesign.getPageDsl().getDataSourceNames())) {
            multiset.addAll(pageDesign.getPageDsl().getDataSourceNames());
        }

        if (!CollectionUtils.isEmpty(pageDesign.getDetailDsl().getDataSourceNames())) {
            multiset.addAll(pageDesign.getDetailDsl().getDataSourceNames());
        }

        // find out duplicate elements
        Set<String> duplicates = multiset.elementSet().stream().filter(e -> multiset.count(e) > 1).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(duplicates)) {
            throw new BusinessException(String.format("DataSourceName %s duplicate!", duplicates));
        }

        // The stored document must exist. Its object id and creation fields are copied over so the
        // save replaces that document instead of inserting a new one.
        PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        pageDesign.setObjectId(pgDb.getObjectId());
        pageDesign.setCreateBy(pgDb.getCreateBy());
        pageDesign.setCreateDate(pgDb.getCreateDate());
        // Reset on every update, then raised again only if the current DSL still contains custom
        // components, so removed components clear the flag.
        pageDesign.setCustomComponentContainsFlag(false);

        // 如果有自定义控件-标含自定义组件
        List<CustomComponent> customComponent4Dsl = dslResolveUtils.getCustomComponent4Dsl(pageDesign.getName(), "DATA_ENTRY", pageDesign.getPageUIElement(), pageDesign);
        if(CollectionUtil.isNotEmpty(customComponent4Dsl)){
            pageDesign.setCustomComponentContainsFlag(true);
            pageDesign.setCustomComponents(customComponent4Dsl);
        }

        // The whole document is saved before UI elements and commits. The later DSL generation may
        // save or upsert again.
        mongoUserRepositoryDecorator.save(pageDesign);

        List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
        // Elements are replaced wholesale: all elements for this activity id are deleted, then the
        // submitted list is batch-saved. An empty or null list leaves the stored elements
        // untouched.
        if (CollectionUtil.isNotEmpty(pageUIElement)) {
            // 先删除再保存
            pageUIElementDao.deleteByActivityId(pageDesign.getCode());
            pageUIElementDao.batchSavePageUIElement(pageUIElement, pageDesign.getApplication());
        }

        CommitLocal.add(new CommitWrapper(JSON.parseObject(JSON.toJSONString(pageDesign)),
                pageDesign.getApplication(), "pageDesign", DBType.MONGO, ActionType.UPDATE, "code"));
        // push to record
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));

        // 仅仅修改活动基本信息，不做下面dsl生成的逻辑
        if (justModifyBaseInfo) {
            return;
        }

        // Model-driven pages skip generation when generateDslAction is explicitly false. Otherwise
        // they call generateDslAction only when ObjectUtils.isEmpty holds for both DSL objects.
        // Other sources refresh the data description and data states instead.
        if("MODEL_DRIVEN".equals(pageDesign.getSourceType())){
            if (pageDesign.getGenerateDslAction() != null && !pageDesign.getGenerateDslAction()) {
                return;
            }
            if (ObjectUtils.isEmpty(pageDesign.getPageDsl()) && ObjectUtils.isEmpty(pageDesign.getDetailDsl())) {
                generateDslAction(pageDesign);
            }
        }else{
            //页面设计UI如果配置需要状态列。需生成默认的dd和as
            generateDdAndAs(pageDesign);
        }

        // Restores the element list captured before generation, so listeners receive the elements
        // as submitted rather than any list the generators attached.
        pageDesign.setPageUIElement(pageUIElement);
        // Listeners receive the full page design after persistence and commits are queued.
        customControlEventManager.notify(CustomControlEventManager.EvenType.DATA_ENTRY, pageDesign);
    }


    @Override
    public void updateBaseInfoInModelDriven(ActivityDto activityDto) {
        // Loads through queryByCode with type "model", which is not GENERATE_DSL. The document
        // must exist and not be abandoned.
        PageDesign pageDesign = queryByCode(activityDto.getCode(), "model");
        pageDesign.setDependOnGroundEnd(activityDto.getDependOnGroundEnd());
        pageDesign.setAuthorityPrefix(activityDto.getAuthorityPrefix());
        // The simple model code is taken from the request only for API-driven activities.
        // Model-driven ones keep their stored model binding.
        if ("api".equals(activityDto.getWorkType())) {
            pageDesign.setSimpleModelCode(activityDto.getSimpleModelCode());
        }
        // Renaming runs only when the name changes. It updates the page name, the "name" language
        // entry, and the bound model's comment and "comment" language entry.
        if (!activityDto.getName().equals(pageDesign.getName())) {
            // 修改活动名称
            String newName = activityDto.getName();
            pageDesign.setName(newName);
            //修改多语
            Map<String, MultiLanguageDTO> pageDesignLang = pageDesign.getLang();
            // The language map from the request is converted through JSON into a MultiLanguageDTO.
            // The page's existing lang map must be non-null to accept it.
            if (activityDto.getLang().get("name") != null) {
                pageDesignLang.put("name", JSONObject.parseObject(JSON.toJSONString(activityDto.getLang().get("name")), MultiLanguageDTO.class));
                pageDesign.setLang(pageDesignLang);
            }
            // 修改pageDesignModel model
            Model model = pageDesign.getModel();
            if (null != model) {
                model.setComment(newName);
                Map<String, Map<String, String>> lang = model.getLang();
                lang.put("comment", activityDto.getLang().get("name"));

                // 双表 子表comment置为 主表名+子表
                if ("DOUBLE-DOCUMENT".equals(activityDto.getCategory())) {
                    Model childModel = model.getChildren().stream()
                            .filter(Model::getIsSystem)
                            .findFirst()
                            .orElse(null);

                    if (null != childModel) {
                        String childrenComment = newName + "子表";
                        childModel.setComment(childrenComment);
                        childModel.setLang(translateService.getTranslateLang(childrenComment, "comment"));
                    }
                }
            }

        }

        // Saves with justModifyBaseInfo true, so no DSL is regenerated and no custom control event
        // fires.
        this.update(pageDesign, true);

        //通知目录树
        String businessCode = pageDesign.getBusinessCode();
        // Page designs without a business code are not in the directory tree, so no event is sent.
        if (StringUtils.isEmpty(businessCode)) {
            return;
        }
        BusinessDirEvent businessDirEvent = new BusinessDirEvent();
        businessDirEvent.setBusinessCode(businessCode);
        businessDirEvent.setName(activityDto.getName());
        businessDirEvent.setCode(pageDesign.getCode());
        businessDirEvent.setType(BusinessDirEnum.PAGE_DESIGN.getType());
        businessDirEvent.setOperationType("edit");
        Map<String, Map<String, String>> langMap = activityDto.getLang();
        // The request's language map must contain "name". Only the zh_CN, zh_TW and en_US entries
        // are copied into the event.
        Map<String, String> name = langMap.get("name");
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN(name.get("zh_CN"));
        multiLanguageDTO.setZh_TW(name.get("zh_TW"));
        multiLanguageDTO.setEn_US(name.get("en_US"));
        lang.put("name", multiLanguageDTO);
        businessDirEvent.setLang(lang);
        businessDirPublisher.businessDirPublish(businessDirEvent);
    }

    private void generateDdAndAs(PageDesign pageDesign) {
        // Nothing is generated unless extended fields exist and ask for a status column.
        // getNeedStatusColumn is unboxed, so it must be set when state management is present.
        StateManagement stateManagement = pageDesign.getExtendedFields();
        if(stateManagement==null || !stateManagement.getNeedStatusColumn()){
            return;
        }
        // The form and its name must be present. The name supplies the data description's name and
        // its "name" language entry.
        Form form = pageDesign.getForm();
        MultiLanguageDTO formName = form.getFormName();

        //生成page设计对应的dd
        DataDescription dataDescription = new DataDescription();
        // The data description shares the page design code, which is how addPageDesignLayoutFields
        // finds the page design and how data states link back.
        dataDescription.setCode(pageDesign.getCode());
        dataDescription.setName(formName.getZh_CN() == null? null : (String) formName.getZh_CN());
        // The data description always has a single unique key, "id", which matches the first field
        // added to the data structure.
        dataDescription.setUniKeys(Arrays.asList("id"));
        dataDescription.setApplication(pageDesign.getApplication());
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        lang.put("name", formName);
        dataDescription.setLang(lang);
        this.addPageDesignLayoutFields(dataDescription);

        // Saved before the data states, which reference it by application and code.
        dataService.saveDataDescription(dataDescription);

        //生成page设计对应的as
        List<Map<String, Object>> stateConfigList = stateManagement.getStateConfig();

        if (CollectionUtils.isEmpty(stateConfigList)) {
            return;
        }
        // Each state entry with a non-empty title becomes a data state named "<description
        // name>-<title>". For example, "Order" with title "Draft" gives "Order-Draft".
        for (Map<String, Object> stateConfig : stateConfigList) {
            Object title = stateConfig.get("title");
            if (ObjectUtils.isEmpty(title)) {
                continue;
            }

            // An existing data state with the same application, data code and name is left alone,
            // so repeated updates never create duplicates.
            List<DataState> dsList = mongoUserRepositoryDecorator.find(QueryUtils.findByApplicationAndDataCodeAndName(dataDescription.getApplication(), dataDescription.getCode(), dataDescription.getName() + "-" + title), DataState.class);
            if (!CollectionUtils.isEmpty(dsList)) {
                continue;
            }
            DataState ds = new DataState();
            // New data states are system-level (tenant "SYSTEM"), grouped under the application's
            // data group, with a generated DATAID-type code.
            ds.setTenantId("SYSTEM");
            ds.setApplication(dataDescription.getApplication());
            ds.setDataCode(dataDescription.getCode());
            ds.setGroupCode(dataService.getDataGroupByApplication(dataDescription.getApplication()));
            ds.setCode(GenerateUUID.generatorID(IdTypeRnum.DATAID.getType()));
            ds.setName(dataDescription.getName()+"-"+title);

            mongoUserRepositoryDecorator.save(ds);
        }

    }

    private void addPageDesignLayoutFields(DataDescription dataDescription){
        String code = dataDescription.getCode();
        // Reads the stored page design, so its caller must have persisted it under this code
        // first.
        PageDesign pg = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);

        //生成默认的字段
        FieldDescription parentField = new FieldDescription();
        // The data structure is always a single OBJECT root named "change_data" whose children are
        // the page's fields.
        parentField.setDataType("OBJECT");
        parentField.setKey("change_data");
        parentField.setName("change_data");

        FieldDescription idField = new FieldDescription();
        idField.setName("id");
        idField.setKey("id");
        idField.setDataType("STRING");
        Form form = pg.getForm();
        // With no form or schema, the structure holds only the id field.
        if(form==null || form.getFormSchema()==null){
            parentField.setFields(Arrays.asList(idField));
            dataDescription.setDataStruct(parentField);
            return;
        }

        List<FieldDescription> childFields = new ArrayList<>();
        childFields.add(idField);
        // Every schema field except manage_status becomes a child, with its id as key, its name as
        // name and its type mapped by dataTypeMap. The id child always comes first.
        form.getFormSchema().getFields().forEach(field -> {
               if(!"manage_status".equals(field.getFieldId())){
                   FieldDescription fd = new FieldDescription();
                   fd.setName(field.getFieldName());
                   fd.setKey(field.getFieldId());
                   fd.setDataType(dataTypeMap(field.getFieldType()));
                   childFields.add(fd);
               }
        });

        parentField.setFields(childFields);
        dataDescription.setDataStruct(parentField);
    }

    private String dataTypeMap(String type){
        // Maps form field types to data description types after upper-casing. "decimal" becomes
        // INTEGER, "datetime" becomes DATE, "json" becomes STRING, and any other type passes
        // through upper-cased, so "varchar" becomes "VARCHAR".
        String upperType = type.toUpperCase();
        if("DECIMAL".equals(upperType)){
            return "INTEGER";
        }else if("DATETIME".equals(upperType)){
            return "DATE";
        }else if("JSON".equals(upperType)){
            return "STRING";
        }
        return upperType;
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    public void delete(String code, String token) {
        // A blank code is rejected before any lookup.
        if (StrUtil.isBlank(code)) {
            throw new BusinessException("code required!");
        }

        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), "pageDesign", PageDesign.class);
        // Deleting an already deleted page design only logs a warning, so repeated deletes are
        // harmless.
        if (pageDesign == null) {
            log.warn("The pageDesign code:" + code + " data has been deleted!");
            return;
        }

        // The document is removed first. The directory event, commits and remote schema delete
        // follow from the in-memory copy.
        mongoUserRepositoryDecorator.remove(QueryUtils.findByCode(code), PageDesign.class);

        //通知目录树
        String businessCode = pageDesign.getBusinessCode();
        // The directory tree is notified only for page designs filed under a business code.
        if (!StringUtils.isEmpty(businessCode)) {
            BusinessDirEvent businessDirEvent = new BusinessDirEvent();
            businessDirEvent.setBusinessCode(businessCode);
            businessDirEvent.setCode(code);
            businessDirEvent.setType(BusinessDirEnum.PAGE_DESIGN.getType());
            businessDirEvent.setOperationType("delete");
            businessDirPublisher.businessDirPublish(businessDirEvent);
        }

        // Model-driven designs remove their DSL relation rows, record the operation and stop. They
        // queue no git commit and make no remote form schema call.
        if("MODEL_DRIVEN".equals(pageDesign.getSourceType())){
            pageDesignModelDslRelationDao.remove(code);
            // push to record
            RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "delete"));
            return;
        }

        // Other sources queue a DELETE git commit and an operation record before the remote call,
        // so both are queued even if the remote delete fails.
        CommitLocal.add(new CommitWrapper(JSON.parseObject(JSON.toJSONString(pageDesign)),
                pageDesign.getApplication(), "pageDesign", DBType.MONGO, ActionType.DELETE, "code"));
        // push to record
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "delete"));


        // The app token comes from the application document in the primary store. That application
        // and the page's form must both exist.
        Query query = new Query(Criteria.where("code").is(pageDesign.getApplication()));
        Application applicationPO = mongoPrimaryRepositoryDecorator.findOne(query, "application", Application.class);
        String appToken = applicationPO.getAppToken();

        Form form = pageDesign.getForm();
        DeleteFormSchemaParam deleteFormSchemaParam = new DeleteFormSchemaParam()
                .setFormId(form.getFormId())
                .setToken(token)
                .setAppToken(appToken);
        // Removes the form schema on the deploy side using the caller's token and the
        // application's app token.
        deployServiceApiHelper.deleteFormSchema(deleteFormSchemaParam);

    }

	@Override
	public PageDesignDataSourceVO queryDataSourcesByCode(String code) {
		// Abandoned documents (abandon = 1) are excluded. In Mongo, $ne also matches documents
		// with no abandon field.
		Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
		PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
		if(Objects.isNull(pageDesign)){
			return null;
		}
		PageDesignDataSourceVO pageDesignDataSourceVO = new PageDesignDataSourceVO();
		// Page designs whose add type needs an index page report the browse DSL as the index data
		// source. Their page data sources come from sub pages instead.
		if(PageDesignAddTypeEnum.needIndexByType(pageDesign.getAddPageDesignType())){
			pageDesignDataSourceVO.setIndexDataSource(pageDesign.getPageDsl().getDataSources());
			pageDesignDataSourceVO.setIndexDataSourceName(pageDesign.getPageDsl().getDataSourceName());

			List<SubPage> subPages = pageDesignSubPageHandler.querySubpageList(pageDesign.getCode());
			Map<String, TmQueryAction> dataSourceMap = new HashMap<>();
			// Sub page data sources are merged with putAll, so when two sub pages share a key the
			// later one wins. The names are the merged map's keys, in HashMap order.
			if (!CollectionUtil.isEmpty(subPages)){
				subPages.forEach(subPage ->{
					dataSourceMap.putAll(subPage.getDataSources());
				});
				pageDesignDataSourceVO.setPageDataSources(dataSourceMap);
				pageDesignDataSourceVO.setPageDataSourceNames(new ArrayList<>(dataSourceMap.keySet()));
			}

			pageDesignDataSourceVO.setDetailDataSources(pageDesign.getDetailDsl().getDataSources());
			pageDesignDataSourceVO.setDetailDataSourceNames(pageDesign.getDetailDsl().getDataSourceNames());
		}else{
			// Other page designs report the browse and edit DSL data sources and names unchanged.
			// Both DSL objects must be present.
			pageDesignDataSourceVO.setPageDataSources(pageDesign.getPageDsl().getDataSources());
			pageDesignDataSourceVO.setPageDataSourceNames(pageDesign.getPageDsl().getDataSourceNames());
			pageDesignDataSourceVO.setDetailDataSources(pageDesign.getDetailDsl().getDataSources());
			pageDesignDataSourceVO.setDetailDataSourceNames(pageDesign.getDetailDsl().getDataSourceNames());
		}
		return pageDesignDataSourceVO;
	}

	@Override
	public PageDesign queryByCode(String code, String type) {
		// Same active-document filter as queryDataSourcesByCode. A missing or abandoned code
		// returns null.
		Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
		PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
		if(Objects.isNull(pageDesign)){
			return null;
		}
		// Page designs that came from a business directory are returned as stored, with no paging
		// adjustment or DSL upgrade.
		if(pageDesign.getComeFromBusinessFlag()){
			return pageDesign;
		}

		// May rewrite pageDsl.enablePaging and the browse element's queryInfo in memory. Errors
		// there are logged and swallowed.
		this.dealEnablePage(pageDesign);

		// The DSL upgrade below runs only for model-driven pages when the caller asks for DSL
		// ("dsl") or one of the three data-entry business-dir page types.
		if (StringUtils.equals("MODEL_DRIVEN",pageDesign.getSourceType()) && (StringUtils.equals(GENERATE_DSL,type)
				|| BusinessDirEnum.DATA_ENTRY_DESIGN.getType().equals(type) || BusinessDirEnum.DATA_ENTRY_BROWSE.getType().equals(type) || BusinessDirEnum.DATA_ENTRY_EDIT.getType().equals(type))) {
			PageDesignModel pageDesignModel = null;
			// API-driven pages derive their model from the ESP action. Model-driven pages read it
			// from the standard database, switching first to the source branch database when the
			// application is an individual copy of a branch.
			if (StringUtils.equals("api",pageDesign.getWorkType())){
				pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
			}else {

				String simpleModelCode = pageDesign.getSimpleModelCode();
				String serviceCode = pageDesign.getServiceCode();
				String applicationCode = pageDesign.getApplication();

				Application application = applicationMongoDao.selectByCode(applicationCode);
				if(null != application && Boolean.TRUE.equals(application.getIndividual()) && StringUtils.isNotBlank(application.getIndividualComeFromBranch()) ){
					pageDesignModel = SwitchDatabaseUtils.switchBranchDatabase(application.getIndividualComeFromBranch(),()-> SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignModelDao.queryModelByCodeNoNeedGroup(simpleModelCode, serviceCode)));
				}
				else{
					pageDesignModel = SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignModelDao.queryModelByCodeNoNeedGroup(simpleModelCode, serviceCode));
				}

			}
			if(null == pageDesignModel){
				throw new BusinessException("找不到对应的模型");
			}
			pageDesignModel.getModel();
			Dsl pageDsl = pageDesign.getPageDsl();
			// A layout without data view queries or UI elements marks a legacy API page: its
			// browse and edit DSL are moved into UI elements and upserted.
			if(CollectionUtil.isNotEmpty(pageDsl.getLayout()) && CollectionUtil.isEmpty(pageDsl.getDataViewQuerys()) && CollectionUtil.isEmpty(pageDesign.getPageUIElement())){
				//如果pageDesign是旧的api页面,生成查询方案相关dsl
				this.generateQueryPlanDsl4OldApiDsl(pageDesign);
			}else if(CollectionUtil.isNotEmpty(pageDsl.getDataViewQuerys()) && CollectionUtil.isEmpty(pageDesign.getPageUIElement())){
				//如果pageDesign是旧的模型驱动页面,生成查询方案相关dsl
				this.generateQueryPlanDsl4OldModelDriver(pageDesign, pageDesignModel);
			}
            // The element list must be non-null here. The first element whose page code contains
            // "-mobile" counts as already converted mobile DSL.
            PageUIElement mobilePageUIElement = pageDesign.getPageUIElement().stream().filter(e -> e.getPageCode().contains("-mobile")).findFirst().orElse(null);
			// Mobile DSL is converted only once, when no mobile element exists yet. Pages without
			// data view queries move the old mobile layouts as they are; others build one
			// card-list element per data view. Neither mobile path upserts here.
			if(Objects.isNull(mobilePageUIElement) && (Objects.nonNull(pageDesign.getPageDslMobile()) || Objects.nonNull(pageDesign.getDetailDslMobile()))){
                assert pageDsl != null;
                if(CollectionUtil.isEmpty(pageDsl.getDataViewQuerys())){
					this.getQueryPlan4OldMobileDsl(pageDesign);
                }else{
					this.generateQueryPlanDsl4Mobile(pageDesign);
                }
			}

		}
		return pageDesign;
	}

	private MobileDslComponent createSingleHeaded(String headedSchema){
		// Builds a "set-up-form" header component holding one DW_CUSTOM_GROUP form whose random
		// 10-character schema doubles as its id and mobile path. Random cIds take the form
		// "<type>_<100..999>".
		MobileDslComponent singleHeaded = new MobileDslComponent();
		String singleHeadedComponentType = "set-up-form";
		singleHeaded.setSchema(headedSchema);
		singleHeaded.setComponentType(singleHeadedComponentType);
		singleHeaded.setDataType("object");
		singleHeaded.setTitle("单头");
		singleHeaded.setComponentId(UUID.randomUUID().toString());
		singleHeaded.setCId(singleHeadedComponentType + "_" + RandomUtil.randomInt(100,1000));
		singleHeaded.setLang(createLangMap("title","单头","單頭","Single-headed"));

		List<MobileDslComponent> headFormList = new ArrayList<>();
		MobileDslComponent formData = new MobileDslComponent();
		String formSchema = CodeGenerateUtil.generateRandomString(10);
		formData.setSchema(formSchema);
		String dwCustomGroupComponentType = "DW_CUSTOM_GROUP";
		formData.setComponentType(dwCustomGroupComponentType);

		MobileDslComponent formDataDetail = new MobileDslComponent();
		formDataDetail.setTitle("表单");
		formDataDetail.setComponentId(UUID.randomUUID().toString());
		formDataDetail.setId(formSchema);
		formDataDetail.setCId(dwCustomGroupComponentType + "_" + RandomUtil.randomInt(100,1000));
		formDataDetail.setLang(createLangMap("title","表单","表單","form"));
		formDataDetail.setContentGroup(new ArrayList<>());
		formData.setData(formDataDetail);
		formData.setMobilePath(formSchema);

		headFormList.add(formData);
		// The form list is stored under "data" with put rather than setData, so the header carries
		// a list where other components carry a single object.
		singleHeaded.put("data", headFormList);
		return singleHeaded;
	}

	private MobileDslComponent createHomePage(String dataViewCode,String headedSchema) {
		MobileDslComponent homePage = new MobileDslComponent();
		// The home page links to the header through its id, which is the header's schema. Its
		// pageId is the data view code plus nine random characters plus "_page1", for example
		// "DV01" + "k3x9ab2qz" + "_page1".
		String homePageSchema = CodeGenerateUtil.generateRandomString(10);
		homePage.setSchema(homePageSchema);
		String homePageComponentType = "set-up-page";
		homePage.setComponentType(homePageComponentType);
		homePage.setPageId(dataViewCode+ CodeGenerateUtil.generateRandomString(9)+"_page1");
		homePage.setTitle("主页面");
		homePage.setLang(createLangMap("title","表单","表單","form"));
		homePage.setShowMore(false);
		homePage.setPageBackgroudColor("F6F7FB");
		homePage.setTitleVisible(false);
		homePage.setComponentId(UUID.randomUUID().toString());
		homePage.setId(headedSchema);
		homePage.setCId(homePageComponentType + "_" + RandomUtil.randomInt(100,1000));
		homePage.setDisableBuilderActions(true);

		return homePage;
	}

	/**
	 * 生成移动端查询方案相关dsl
	 * @param pageDesign
	 */
	private void generateQueryPlanDsl4Mobile(PageDesign pageDesign) {
		// The element list is created when absent and attached to the page design first, so
		// elements appended below are visible on the page design.
		List<PageUIElement> pageUIElements = Objects.isNull(pageDesign.getPageUIElement())?new ArrayList<>():pageDesign.getPageUIElement();
		pageDesign.setPageUIElement(pageUIElements);
		DslMobile pageDslMobile = pageDesign.getPageDslMobile();

		if (Objects.nonNull(pageDslMobile)){
			// Sign documents keep their browse mobile layout as a single moved element. Other
			// types get one generated card-list page per data source.
			if("SIGN-DOCUMENT".equals(pageDesign.getType())){
				moveOldComponents4QueryPlanDslWithMobile(pageDesign,pageDslMobile,"browse-page-mobile");
			}else{
				Map<String, TmQueryAction> dataSources = pageDslMobile.getDataSources();
				Set<Map.Entry<String, TmQueryAction>> entrySet = dataSources.entrySet();
				for(Map.Entry<String, TmQueryAction> dataViewEntry : entrySet){
					MobileDslComponent dwZtbViewDetail;
					// Each data source key is taken as a data view code. Views that are missing or
					// have no mobile show fields are skipped, so the number of elements can be
					// smaller than the number of data sources.
					String dataViewCode = dataViewEntry.getKey();
					TmQueryAction dataViewCodeTmQuery = dataViewEntry.getValue();
					DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(dataViewCode)));
					if(Objects.isNull(dataView) || Objects.isNull(dataView.getViewShowFieldsMobile())){
						continue;
					}
					DataViewShowFieldMobile viewShowFieldsMobile = dataView.getViewShowFieldsMobile();

					if (Objects.isNull(viewShowFieldsMobile) || CollectionUtil.isEmpty(viewShowFieldsMobile.getField())){
						log.info("generateQueryPlanDsl4Mobile viewShowFieldsMobile or viewShowFieldsMobile.getField() is empty!,pageDesigCode={},dataViewCode={}", pageDesign.getCode(),dataView.getCode());
						continue;
					}

					// The generated layout nests as: single-main-form, then [header, home page],
					// then [crud block holding the card list, button group].
					List<Map<String,Object>> mobileLayout = new ArrayList<>();
					// 主表单
					MobileDslComponent mainFrom = new MobileDslComponent();
					mobileLayout.add(mainFrom);
					String schema = CodeGenerateUtil.generateRandomString(10);
					mainFrom.setSchema(schema);
					String componentType = "single-main-form";
					mainFrom.setComponentType(componentType);
					MobileDslComponent mainFromData = new MobileDslComponent();
					mainFrom.setData(mainFromData);
					JSONObject tipSetting = new JSONObject();
					tipSetting.put("content",new ArrayList<>());
					tipSetting.put("dataSource", new JSONObject());
					mainFromData.setTipSetting(tipSetting);
					mainFromData.setId(schema);
					mainFromData.setTitle("主表单");
					mainFromData.setComponentId(UUID.randomUUID().toString());
					mainFromData.setCId(componentType + "_" + RandomUtil.randomInt(100,1000));
					mainFromData.setLang(createLangMap("title","主表单","主表單","Main"));

					List<MobileDslComponent> setUpFormList = new ArrayList<>();
					mainFromData.put("data",setUpFormList);
					// 单头
					String headedSchema = CodeGenerateUtil.generateRandomString(10);
					MobileDslComponent singleHeaded = createSingleHeaded(headedSchema);
					setUpFormList.add(singleHeaded);
					// 主页面
					MobileDslComponent homePage = createHomePage(dataViewCode, headedSchema);
					setUpFormList.add(homePage);
					// 主页面data
					Long currentTimeMillis = System.currentTimeMillis();
					List<MobileDslComponent> homePageDataList = new ArrayList<>();
					MobileDslComponent mobileCrudBlock = new MobileDslComponent();
					String mobileCrudBlockSchema = "crudblock" + currentTimeMillis;
					String mobileCrudBlockComponentType = "mobile-crud-block";
					mobileCrudBlock.setSchema(mobileCrudBlockSchema);
					mobileCrudBlock.setComponentType(mobileCrudBlockComponentType);
					MobileDslComponent mobileCrudBlockDetail = new MobileDslComponent();
					mobileCrudBlockDetail.setId(mobileCrudBlockSchema);
					mobileCrudBlockDetail.setComponentId(UUID.randomUUID().toString());
					mobileCrudBlockDetail.setCId(mobileCrudBlockComponentType + "_" + RandomUtil.randomInt(100,1000));
					List<MobileDslComponent> dwZtbViewList = new ArrayList<>();

					// Builds the DW_ZTB_VIEW_LIST card list from the view's mobile fields and this
					// data source's query action.
					dwZtbViewDetail = getdwZtbViewDetail(dataViewCodeTmQuery, dataView, viewShowFieldsMobile);

					dwZtbViewList.add(dwZtbViewDetail);
					mobileCrudBlockDetail.put("data",dwZtbViewList);
					mobileCrudBlock.setData(mobileCrudBlockDetail);
					mobileCrudBlock.setMobilePath(mobileCrudBlockSchema);
					homePageDataList.add(mobileCrudBlock);
					// 按钮集
					MobileDslComponent dwButtonGroup = createDwButtonGroup(currentTimeMillis);
					homePageDataList.add(dwButtonGroup);
					homePage.put("data",homePageDataList);
					// The home page is the root of the mobile path chain, so its path is empty
					// while nested components use their own schemas.
					homePage.setMobilePath("");
					String generateCode = CodeGenerateUtil.generateDataViewCode(pageDesign.getCode());
					// The element is built from the generated layout with a data-view-based code
					// and appended to the page's list.
					PageUIElement pageUIElement = this.pageUIElementDao.getPageUIElement4Mobile(pageDesign,pageDslMobile,dataView,"browse-page-mobile",generateCode,mobileLayout);

					pageUIElements.add(pageUIElement);
				}
			}

		}
		DslMobile detailDslMobile = pageDesign.getDetailDslMobile();
		// The edit mobile DSL is always moved as one "edit-page-mobile" element, whatever the page
		// type.
		if (Objects.nonNull(detailDslMobile)) {
			moveOldComponents4QueryPlanDslWithMobile(pageDesign,detailDslMobile,"edit-page-mobile");
		}

	}

	@NotNull
	private MobileDslComponent getdwZtbViewDetail(TmQueryAction dataViewCodeTmQuery, DataView dataView, DataViewShowFieldMobile viewShowFieldsMobile) {
		MobileDslComponent dwZtbViewDetail = new MobileDslComponent();
		// The mobile show-field data name serves as the list's schema, id and mobile path, and as
		// the node path and field parent inside the card.
		String dwZtbViewDetailSchema = dataView.getViewShowFieldsMobile().getData_name();
		dwZtbViewDetail.setSchema(dwZtbViewDetailSchema);
		String dwZtbViewDetailComponentType = "DW_ZTB_VIEW_LIST";
		MobileDslComponent dwZtbViewTData = new MobileDslComponent();
		dwZtbViewTData.setComponentId(UUID.randomUUID().toString());
		dwZtbViewTData.setIsFocusDisplay(false);
		dwZtbViewTData.setId(dwZtbViewDetailSchema);
		dwZtbViewTData.setCId(dwZtbViewDetailComponentType + "_" + RandomUtil.randomInt(100,1000));

		MobileDslComponent cardListData = configCardListData(dwZtbViewDetailSchema, viewShowFieldsMobile, dataViewCodeTmQuery);

		dwZtbViewTData.setCardListData(cardListData);
		dwZtbViewTData.setMobilePath(dwZtbViewDetailSchema);
		// Fixed card-list defaults are applied after the card data is set. They do not touch
		// cardListData.
		configurationAttrs4DwZtbViewTData(dwZtbViewTData);
		dwZtbViewDetail.setData(dwZtbViewTData);
		dwZtbViewDetail.setComponentType(dwZtbViewDetailComponentType);
		dwZtbViewDetail.setMobilePath(dwZtbViewDetailSchema);
		return dwZtbViewDetail;
	}

	private MobileDslComponent configCardListData(String dwZtbViewDetailSchema, DataViewShowFieldMobile viewShowFieldsMobile, TmQueryAction dataViewCodeTmQuery) {
		MobileDslComponent cardListData = new MobileDslComponent();
		MobileDslComponent nodeData = new MobileDslComponent();
		// The card node uses the list schema as both node and node path, so field paths built by
		// getMobileField resolve under that node.
		nodeData.setNode(dwZtbViewDetailSchema);
		nodeData.setNodePath(dwZtbViewDetailSchema);
		cardListData.setData(nodeData);
		List<MobileField> titleFields = new ArrayList<>();
		List<FieldInfoMobile> mobileFields = viewShowFieldsMobile.getField();
		MobileField mobileTitleField;
		// Only the first field typed MAINTITLE becomes the title, and its setting becomes the
		// title setting. Each field's field_dsl map must be non-null because its "type" is read
		// directly.
		List<FieldInfoMobile> mainTitleFields = mobileFields.stream().filter(e -> Objects.nonNull(e.getField_dsl().get("type")) && "MAINTITLE".equals(e.getField_dsl().get("type").toString())).collect(Collectors.toList());
		if (CollectionUtil.isNotEmpty(mainTitleFields)){
			//只处理第一个主标题
			mobileTitleField = getMobileField(dwZtbViewDetailSchema, mainTitleFields.get(0));
			titleFields.add(mobileTitleField);
		}else {
			mobileTitleField = null;
		}
		nodeData.setTitles(titleFields);
		if (Objects.nonNull(mobileTitleField) && Objects.nonNull(mobileTitleField.getSetting())){
			nodeData.setTitleSetting(JSONObject.parseObject(JSON.toJSONString(mobileTitleField.getSetting()),MobileDslComponent.class));
		}
		//只处理第一个子标题
		List<FieldInfoMobile> subTitleFields = mobileFields.stream().filter(e -> Objects.nonNull(e.getField_dsl().get("type")) && "SUBTITLE".equals(e.getField_dsl().get("type").toString())).collect(Collectors.toList());
		if (CollectionUtil.isNotEmpty(subTitleFields)){
			MobileField mobileSubTitleField = getMobileField(dwZtbViewDetailSchema, subTitleFields.get(0));
			nodeData.setSubTitle(mobileSubTitleField.getTitle());
			nodeData.setSubTitlePath(mobileSubTitleField.getFullPath());
			nodeData.setSubTitleSetting(JSONObject.parseObject(JSON.toJSONString(mobileSubTitleField.getSetting()),MobileDslComponent.class));
		}

		List<MobileField> content = new ArrayList<>();
		// Every other field with a non-null type goes into content, in order. Fields with no type
		// entry appear nowhere on the card.
		List<FieldInfoMobile> otherFields = mobileFields.stream().filter(e->
				Objects.nonNull(e.getField_dsl().get("type")) && !"MAINTITLE".equals(e.getField_dsl().get("type").toString()) && !"SUBTITLE".equals(e.getField_dsl().get("type").toString())
		).collect(Collectors.toList());


		if (CollectionUtil.isNotEmpty(otherFields)){
			for (FieldInfoMobile otherField : otherFields) {
				MobileField mobileOtherField = getMobileField(dwZtbViewDetailSchema, otherField);
				content.add(mobileOtherField);
			}
		}
		nodeData.setContent(content);
		// Mutates the shared query action, setting its action name to its action id, so the page's
		// mobile data source entry changes too.
		dataViewCodeTmQuery.setActionName(dataViewCodeTmQuery.getActionId());
		nodeData.setDataSource(dataViewCodeTmQuery);
		nodeData.setButtonList(new ArrayList<>());
		nodeData.setProcessedConditionList(new ArrayList<>());
		// Fixed presentation defaults: style 1, a light blue title bar, no buttons or conditions,
		// and an empty detail page template.
		nodeData.setStyle(1);
		nodeData.setTitleBgColor("#DAE1FF");
		JSONObject detailPage = createDetailPage();
		nodeData.setDetailPage(detailPage);

		return cardListData;
	}


    private void configurationAttrs4DwZtbViewTData( MobileDslComponent dwZtbViewTData) {
        // Sets fixed defaults for a standard card list: no selection, no add, edit or filter from
        // the card, and content collapsed after 4 items with expand and collapse labels.
        dwZtbViewTData.setLang(createLangMap("title", "标准卡片列表","標準卡片清單","Standard card list"));
        dwZtbViewTData.setDataType("string");
        dwZtbViewTData.setTitle("标准卡片列表");
        dwZtbViewTData.setButtonLayoutType(1);
        dwZtbViewTData.setCardListType(1);
        dwZtbViewTData.setAddCardType(1);
        dwZtbViewTData.setUseTemp(false);
        dwZtbViewTData.setTitleVisible(false);
        dwZtbViewTData.setChoice("NO_CHOICE");
        dwZtbViewTData.setDetailPageSwiper(true);
        dwZtbViewTData.setCanAddOrEditCard(false);
        JSONObject addCardButton = createAddCardButton();
        dwZtbViewTData.setAddCardButton(addCardButton);
        dwZtbViewTData.setCanFilterCard(false);
        JSONObject filterCardButton = new JSONObject();
        filterCardButton.put("btnType", "jump");
        JSONObject filterCardjumpActionObj = new JSONObject();
        filterCardjumpActionObj.put("type", "2");
        filterCardjumpActionObj.put("tempPopId", "");
        filterCardjumpActionObj.put("jumpPageId", "");
        filterCardButton.put("jumpAction", filterCardjumpActionObj);
        dwZtbViewTData.setFilterCardButton(filterCardButton);
        JSONObject hiddenConfig = new JSONObject();
        hiddenConfig.put("hiddenExpandContent", "查看更多");
        hiddenConfig.put("hiddenUnexpandContent", "收起");
        hiddenConfig.put("hiddenCount", "4");
        hiddenConfig.put("action", "");
        // Raw maps hold the expand and collapse labels per language. The en_US values are the
        // config key names themselves.
        Map hiddenConfigLangMap = new HashMap<>();
        Map hiddenExpandContentMap = new HashMap<>();
        hiddenExpandContentMap.put("zh_CN", "查看更多");
        hiddenExpandContentMap.put("zh_TW", "查看更多");
        hiddenExpandContentMap.put("en_US", "hiddenExpandContent");

        Map hiddenUnexpandContentMap = new HashMap<>();
        hiddenUnexpandContentMap.put("zh_CN", "收起");
        hiddenUnexpandContentMap.put("zh_TW", "收起");
        hiddenUnexpandContentMap.put("en_US", "hiddenUnexpandContent");

        hiddenConfigLangMap.put("hiddenExpandContent", hiddenExpandContentMap);
        hiddenConfigLangMap.put("hiddenUnexpandContent", hiddenUnexpandContentMap);
        hiddenConfig.put("lang", hiddenConfigLangMap);
        dwZtbViewTData.setHiddenConfig(hiddenConfig);
    }

    private JSONObject createAddCardButton() {
        // Jump-type add button with empty target page ids. Its single designExtendParameter passes
        // DWCallWork = "add".
        JSONObject addCardButton = new JSONObject();
        addCardButton.put("btnType", "jump");
        JSONObject jumpActionObj = new JSONObject();
        jumpActionObj.put("type", "");
        jumpActionObj.put("tempPageId", "");
        jumpActionObj.put("tempPopId", "");
        jumpActionObj.put("jumpPageId", "");
        JSONObject designExtendParameterObj = new JSONObject();
        designExtendParameterObj.put("key", "DWCallWork");
        designExtendParameterObj.put("value", "add");
        jumpActionObj.put("designExtendParameter", Arrays.asList(designExtendParameterObj));
        addCardButton.put("jumpAction", jumpActionObj);
        return addCardButton;
    }

    private JSONObject createLangMap(String key, String zhCN, String zhTW, String enUS) {
        // Wraps three translations under one key, for example ("title","a","b","c") gives
        // {"title":{"zh_CN":"a","zh_TW":"b","en_US":"c"}}.
        JSONObject lang = new JSONObject();
        Map<String, String> langMap = new HashMap<>();
        langMap.put("zh_CN", zhCN);
        langMap.put("zh_TW", zhTW);
        langMap.put("en_US", enUS);
        lang.put(key, langMap);
        return lang;
    }

    private JSONObject createDetailPage() {
        // Detail page template with an empty pageId and two designExtendParameter entries,
        // DWCallWork and DWIsRawData, both with empty values.
        JSONObject detailPage = new JSONObject();

        List<JSONObject> designExtendParameters = new ArrayList<>();
        JSONObject param1 = new JSONObject();
        param1.put("key", "DWCallWork");
        param1.put("value", "");
        designExtendParameters.add(param1);

        JSONObject param2 = new JSONObject();
        param2.put("key", "DWIsRawData");
        param2.put("value", "");
        designExtendParameters.add(param2);

        detailPage.put("designExtendParameter", designExtendParameters);
        detailPage.put("pageId", "");

        return detailPage;
    }

    private MobileDslComponent createDwButtonGroup(Long currentTimeMillis) {
        // The button group uses the same timestamp as the crud block, so both schemas in one home
        // page share a suffix. Its content group starts empty.
        MobileDslComponent dwButtonGroup = new MobileDslComponent();
        String dwButtonGroupSchema = "buttongroup" + currentTimeMillis;
        dwButtonGroup.setSchema(dwButtonGroupSchema);
        dwButtonGroup.setComponentType("DW_BUTTON_GROUP");
        MobileDslComponent dwButtonGroupDetail = new MobileDslComponent();
        dwButtonGroupDetail.setId(dwButtonGroupSchema);
        dwButtonGroupDetail.setComponentId(UUID.randomUUID().toString());
        dwButtonGroupDetail.setMobilePath(dwButtonGroupSchema);
        dwButtonGroup.setData(dwButtonGroupDetail);
        dwButtonGroup.setContentGroup(new ArrayList<>());
        dwButtonGroup.setMobilePath(dwButtonGroupSchema);
        return dwButtonGroup;
    }
    
    @NotNull
    private MobileField getMobileField(String dwZtbViewDetailSchema, FieldInfoMobile mobile) {
        MobileField mobileTitleField = new MobileField();
        // Bean properties are copied first, then identity fields are overwritten. The data name
        // becomes field id, key, title, schema and label, and the data type becomes category.
        BeanUtil.copyProperties(mobile, mobileTitleField);
        mobileTitleField.setFieldId(mobile.getData_name());
        mobileTitleField.setCategory(mobile.getData_type());
        mobileTitleField.setKey(mobile.getData_name());
        mobileTitleField.setTitle(mobile.getData_name());
        mobileTitleField.setParentId(dwZtbViewDetailSchema);
        mobileTitleField.setTarget(dwZtbViewDetailSchema);
        mobileTitleField.setRoot(dwZtbViewDetailSchema);
        // editable comes from field_dsl and defaults to false. Boolean.parseBoolean treats only
        // "true", in any case, as true.
        Object editable = CollectionUtil.isNotEmpty(mobile.getField_dsl()) ? mobile.getField_dsl().get("editable") : null;
        mobileTitleField.setEditable(Objects.nonNull(editable) ? Boolean.parseBoolean(editable.toString()) : false);
        mobileTitleField.setIsLeaf(true);
        mobileTitleField.setHierarchy("MF");
        Object hidden = CollectionUtil.isNotEmpty(mobile.getField_dsl()) ? mobile.getField_dsl().get("hidden") : null;
        // hidden is inverted into visible and defaults to visible. For example, hidden "true"
        // gives visible false, and a missing value gives true.
        mobileTitleField.setVisible(Objects.nonNull(hidden) ? !Boolean.parseBoolean(hidden.toString()) : true);
        Object type = CollectionUtil.isNotEmpty(mobile.getField_dsl()) ? mobile.getField_dsl().get("type") : null;
        // A field without a type shows as LABEL, and a missing setting becomes an empty JSON
        // object, never null.
        mobileTitleField.setType(Objects.nonNull(type) ? type.toString() : "LABEL");
        Object setting = CollectionUtil.isNotEmpty(mobile.getField_dsl()) ? mobile.getField_dsl().get("setting") : null;
        mobileTitleField.setSetting(Objects.nonNull(setting) ? JSONObject.parseObject(JSON.toJSONString(setting)) : new JSONObject());
        mobileTitleField.setSubContent(new ArrayList<>());
        mobileTitleField.setSchema(mobile.getData_name());
        mobileTitleField.setLabel(mobile.getData_name());
        // The copied description translation is also stored as the label translation, so the card
        // shows the description text as the field label.
        Map<String, MultiLanguageDTO> lang = mobileTitleField.getLang();
        if (CollectionUtil.isNotEmpty(lang)) {
            MultiLanguageDTO description = lang.get("description");
            if (Objects.nonNull(description)) {
                lang.put("label", description);
            }
        }
        mobileTitleField.setLang(lang);
        mobileTitleField.setComponentId(UUID.randomUUID().toString());
        return mobileTitleField;
    }

    private void generateDsl4NonModelDriver(PageDesign pageDesign, Dsl pageDsl, PageDesignModel pageDesignModel, Model model) {
        // The model must have an index list. The unique index then supplies business keys with
        // "tenantsid" removed, for example ["tenantsid","order_no"] gives ["order_no"]. With
        // several unique indexes, findAny picks one.
        List<ModelIndex> index = model.getIndex();
        if (Objects.isNull(index)) {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
        List<String> businessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(ModelIndex::getMember).get().stream().filter(field -> !"tenantsid".equals(field)).collect(Collectors.toList());
        // State management is generated only when the model has a manage_status field and the
        // page's model type is not TRANSACTION.
        boolean needManageStatusFlag = false;
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            if ("manage_status".equals(modelField.getFieldId())) {
                needManageStatusFlag = true;
                break;
            }
        }
        String modelType = pageDesign.getModelType();
        if (!StringUtils.isEmpty(modelType) && modelType.equals(ModelTypeEnum.TRANSACTION.getType())) {
            needManageStatusFlag = false;
        }
        // Has a side effect: when the edit DSL has no layout, existing DataEntry rules for this
        // page are deleted now and regenerated below.
        boolean rebornRulesFlag = isRebornRulesFlag(pageDesign);
        RuleGenerator ruleGenerator = new RuleGenerator();
        List<Rule> rules = new ArrayList<>();
        BatchRule batchRule = new BatchRule();
        String category = pageDesign.getCategory();
        PageDesignModel navigateModel = null;
        Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        // supportNavigateFlag is unboxed, so it must be set. When true, the navigation model is
        // loaded for the converter.
        if (supportNavigateFlag) {
            navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
        }
        CreateApiVo createApiVo = new CreateApiVo();
        createApiVo.setNeedCreateApiFlag(pageDesignModel.getNeedCreateApi());
        // The first browse data source's action id goes to the quote field lookup. The browse data
        // source name becomes the model code, or its API full path for API-generated models.
        if (pageDesign.getPageDsl() != null && pageDesign.getPageDsl().getDataSources() != null) {
            Map<String, TmQueryAction> pageDslDataSources = pageDsl.getDataSources();
            if (CollectionUtil.isNotEmpty(pageDslDataSources)) {
                Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();
                createApiVo.setPageDslActionId(firstEntry.getValue().getActionId());
            }
            pageDesign.getPageDsl().setDataSourceName(pageDesignModel.getCode());
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getPageDsl().setDataSourceName(getApiMainDataName(pageDesignModel));
            }
        }
        // With edit data sources present, the edit source name gets a "_detail" suffix and data
        // permission rules are produced for the owner fields the model contains.
        if (pageDesign.getDetailDsl() != null && CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
            Map<String, TmQueryAction> detailDslDataSources = pageDesign.getDetailDsl().getDataSources();
            if (CollectionUtil.isNotEmpty(detailDslDataSources)) {
                Map.Entry<String, TmQueryAction> firstEntry = detailDslDataSources.entrySet().stream().findFirst().get();
                createApiVo.setDetailDslActionId(firstEntry.getValue().getActionId());
            }
            pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode() + "_detail");
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel) + "_detail");
            }
            List<Map<String, String>> mapList = handleSystemField(pageDesignModel, model);
            List<Rule> rules1 = ruleGenerator.generateDataPermissionsRules(pageDesignModel.getApplication(), pageDesign.getCode(), mapList);
            if (!CollectionUtils.isEmpty(rules1)) {
                rules.addAll(rules1);
            }
        }
        String serviceCode = pageDesignModel.getServiceCode();
        List<String> quoteFields = new ArrayList<>();
        // API-driven pages skip quote field lookup, so the converter gets an empty list.
        if (!"api".equals(pageDesign.getWorkType())) {
            quoteFields = dataEntryConverter.getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
        }
        dataEntryConverter.convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, null, navigateModel, pageDesignModel);
        // The browse layout is moved into a UI element right after conversion, before
        // setExtendedFields and the category switch.
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getPageDsl(), "browse-page");
        StateManagement stateManagement = dslHelper.generateStateManagement(needManageStatusFlag);
        pageDesign.setExtendedFields(stateManagement);
        // Single-document types only add rules. Form types convert the edit DSL and add main
        // rules. Double types also add one rule set per child model. Each clears edit operations
        // before conversion.
        switch (category) {
            case "SIGN-DOCUMENT":
            case "TREEDATA-SINGLE-DOCUMENT":
                if (rebornRulesFlag) {
                    String path = model.getName();
                    // For API-generated models the rule path is the model's full API path instead
                    // of its name, for example "order" becoming "data.order".
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                        break;
                    }
                    rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                }
                break;
            case "DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT-FORM":
                if (pageDesign.getDetailDsl() != null) {
                    pageDesign.getDetailDsl().setOperations(null);
                }
                dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, navigateModel);
                if (rebornRulesFlag) {
                    String path = model.getName();
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                        break;
                    }
                    rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                }
                break;
            case "DOUBLE-DOCUMENT":
            case "DOUBLE-DOCUMENT-MULTI":
            case "TREEDATA-DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                if (pageDesign.getDetailDsl() != null) {
                    pageDesign.getDetailDsl().setOperations(null);
                }
                dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, navigateModel);
                // Child model names are passed to the main rule generator, and each child also
                // gets rules under "<main>.<child>", or under its API path for API models.
                List<Model> childModels = model.getChildren() == null ? new ArrayList<>() : model.getChildren();
                List<String> collect = childModels.stream().map(Model::getName).collect(Collectors.toList());
                if (rebornRulesFlag) {
                    String path = model.getName();
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                        addChildRules(pageDesign, model, ruleGenerator, rules, category, childModels, path, pageDesignModel.getModelFullPathList());
                        break;
                    }
                    rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                    addChildRules(pageDesign, model, ruleGenerator, rules, category, childModels);
                }
                break;
            default:
                break;
        }
        // The edit DSL is moved after its conversion so the element captures the converted layout.
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
        // Rules are translated and saved only when they were deleted above, so rules are never
        // duplicated.
        if (rebornRulesFlag) {
            rulesTranslate(rules, batchRule);
        }
        // The page design is upserted by code with the moved DSL, new elements and state
        // management.
        mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
    }

    private void generateDsl4NonModelDriverV2(PageDesign pageDesign, Dsl pageDsl, PageDesignModel pageDesignModel, Model model) {
        // The same index, manage status and navigation checks as the first version, but no rules
        // are generated and the converter is not used.
        List<ModelIndex> index = model.getIndex();
        if (Objects.isNull(index)) {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
        boolean needManageStatusFlag = false;
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            if ("manage_status".equals(modelField.getFieldId())) {
                needManageStatusFlag = true;
                break;
            }
        }
        String modelType = pageDesign.getModelType();
        if (!StringUtils.isEmpty(modelType) && modelType.equals(ModelTypeEnum.TRANSACTION.getType())) {
            needManageStatusFlag = false;
        }
        PageDesignModel navigateModel = null;
        Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        if (supportNavigateFlag) {
            navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
        }
        if (pageDesign.getPageDsl() != null && pageDesign.getPageDsl().getDataSources() != null) {
            pageDesign.getPageDsl().setDataSourceName(pageDesignModel.getCode());
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getPageDsl().setDataSourceName(getApiMainDataName(pageDesignModel));
            }
        }
        if (pageDesign.getDetailDsl() != null && CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
            pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode() + "_detail");
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel) + "_detail");
            }
        }

        // The browse layout and operations start empty, so the browse element is created from an
        // empty layout.
        pageDsl.setLayout(new ArrayList<>());
        pageDsl.setOperations(new ArrayList<>());

        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getPageDsl(), "browse-page");

        StateManagement stateManagement = dslHelper.generateStateManagement(needManageStatusFlag);
        pageDesign.setExtendedFields(stateManagement);

        // The edit DSL must be non-null. Its layout is replaced by a single component from
        // generateDetailLayoutV2.
        Dsl queryPlanDetailDsl = pageDesign.getDetailDsl();
        queryPlanDetailDsl.setLayout(new ArrayList<>());
        AbstractComponent abstractComponent = dslHelper.generateDetailLayoutV2(queryPlanDetailDsl.getLayout(), navigateModel);
        queryPlanDetailDsl.getLayout().add(abstractComponent);

        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");

        mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
    }


    //处理系统字段
    @NotNull
    private List<Map<String, String>> handleSystemField(PageDesignModel pageDesignModel, Model model) {
        // Adds one default-value rule spec for each owner field the model has, in the fixed order:
        // employee name, employee id, department name, department id.
        List<Map<String, String>> mapList = new ArrayList<>();
        if (fieldExistInModel(model , "owner_emp_name")){
            Map<String, String> map = new HashMap<>();
            map.put("name","人员姓名");
            map.put("path",pageDesignModel.getCode());
            map.put("schema","owner_emp_name");
            // The condition keeps a value the user entered and otherwise falls back to the current
            // user's eoc data. The department fields use the first department.
            map.put("condition", "currentControl.value ? currentControl.value : userInfo.eoc.name");
            mapList.add(map);
        }

        if (fieldExistInModel(model , "owner_emp_id")){
            Map<String, String> map = new HashMap<>();
            map.put("name","人员id");
            map.put("path",pageDesignModel.getCode());
            map.put("schema","owner_emp_id");
            map.put("condition", "currentControl.value ? currentControl.value : userInfo.eoc.id");
            mapList.add(map);
        }

        if (fieldExistInModel(model , "owner_dept_name")){
            Map<String, String> map = new HashMap<>();
            map.put("name","购买人所属部门名称赋默认值");
            map.put("path",pageDesignModel.getCode());
            map.put("schema","owner_dept_name");
            map.put("condition", "currentControl.value ? currentControl.value : userInfo.eoc.depts[0].name");
            mapList.add(map);
        }

        if (fieldExistInModel(model , "owner_dept_id")){
            Map<String, String> map = new HashMap<>();
            map.put("name","购买人所属部门id赋默认值");
            map.put("path",pageDesignModel.getCode());
            map.put("schema","owner_dept_id");
            map.put("condition", "currentControl.value ? currentControl.value : userInfo.eoc.depts[0].id");
            mapList.add(map);
        }

        return mapList;
    }


    private void rulesTranslate(List<Rule> rules,BatchRule batchRule) {
        // Requests translations keyed "<rule key>.<attribute>", for example "r1.name". When the
        // result is null, rules are saved without language maps.
        JSONObject translatedJSONObject = translateService.translateBatchToMap(getTranslateRequest(rules));
        if (translatedJSONObject != null) {
            for (Rule rule:rules) {
                if(rule.getContent()  == null){
                    continue;
                }
                String nameTw = translatedJSONObject.getString(rule.getKey() + ".name");
                String errorMessageTw = translatedJSONObject.getString(rule.getKey() + ".errorMessage");
                String descriptionTw = translatedJSONObject.getString(rule.getKey() + ".description");
                Map<String,Map<String, String>> lang = new HashMap<String, Map<String, String>>();
                //规则名称
                if(!StringUtils.isEmpty(rule.getContent().getName())){
                    Map<String, String> languageName = new HashMap();
                    languageName.put("en_US", rule.getContent().getName());
                    languageName.put("zh_TW", nameTw);
                    languageName.put("zh_CN", rule.getContent().getName());
                    lang.put("name",languageName);
                }
                //错误提示语句
                if(!StringUtils.isEmpty(rule.getContent().getErrorMessage())){
                    Map<String, String> languageErrorMessage = new HashMap();
                    languageErrorMessage.put("en_US", rule.getContent().getErrorMessage());
                    languageErrorMessage.put("zh_TW", errorMessageTw);
                    languageErrorMessage.put("zh_CN", rule.getContent().getErrorMessage());
                    lang.put("errorMessage",languageErrorMessage);
                }
                //描述
                if(!StringUtils.isEmpty(rule.getContent().getDescription())){
                    Map<String, String> languageDescription = new HashMap();
                    languageDescription.put("en_US", rule.getContent().getDescription());
                    languageDescription.put("zh_TW", descriptionTw);
                    languageDescription.put("zh_CN", rule.getContent().getDescription());
                    lang.put("description",languageDescription);
                }
                rule.getContent().setLang(lang);

            }
        }
        // The batch is always saved, whether or not translation succeeded.
        batchRule.setRules(rules);
        ruleService.batchSaveRule(batchRule);
    }


    private String getApiModelDataName(PageDesignModel pageDesignModel, Model model , String path) {
        // Returns the full path of the first mapping whose model code equals the model's name, and
        // otherwise the given path. For example, model "order" with mapping fullPath "data.order"
        // gives "data.order".
        List<ApiModelInfo.ModelPathInfo> modelFullPathList = pageDesignModel.getModelFullPathList();
        if (!CollectionUtils.isEmpty(modelFullPathList)){
            // 根据modelCode获取对应的fullPath
            Optional<String> mainDataNameOption = modelFullPathList.stream().filter(modelPathInfo -> model.getName().equals(modelPathInfo.getModelCode()))
                    .map(ApiModelInfo.ModelPathInfo::getFullPath).findFirst();
            if (mainDataNameOption.isPresent()){
                path = mainDataNameOption.get();
            }
        }

        return path;
    }

    private String getApiMainDataName(PageDesignModel pageDesignModel) {
        // Same lookup as getApiModelDataName but matched on the page design model's code, falling
        // back to that code.
        List<ApiModelInfo.ModelPathInfo> modelFullPathList = pageDesignModel.getModelFullPathList();
        if (!CollectionUtils.isEmpty(modelFullPathList)){
            for (ApiModelInfo.ModelPathInfo modelPathInfo : modelFullPathList) {
                if (pageDesignModel.getCode().equals(modelPathInfo.getModelCode())){
                    return modelPathInfo.getFullPath();
                }
            }
        }
        return pageDesignModel.getCode();
    }

    Map<String,String> getTranslateRequest(List<Rule> rules){
        // Skips rules without content. Values may be null when an attribute is unset.
        Map<String,String> transReq = new HashMap<String, String>();
        for (Rule rule : rules) {
            if(rule.getContent()  == null){
                continue;
            }
            transReq.put(rule.getKey() + ".name", rule.getContent().getName());
            transReq.put(rule.getKey() + ".errorMessage", rule.getContent().getErrorMessage());
            transReq.put(rule.getKey() + ".description", rule.getContent().getDescription());
        }
        return transReq;
    }

    private void addChildRules(PageDesign pageDesign, Model model, RuleGenerator ruleGenerator, List<Rule> rules, String category, List<Model> childModels ){
        // Child keys come from the child's unique index, including tenantsid. Each child's rules
        // use the path "<main name>.<child name>" with the child flag true.
        for (Model child : childModels) {
            List<ModelIndex> index = child.getIndex();
            List<String> childBusinessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).get();
            rules.addAll(ruleGenerator.generateRules(model.getName() +"."+ child.getName(), child.getFields(), pageDesign.getApplication(), pageDesign.getCode(), childBusinessKeys, category, true,new ArrayList<>()));
        }
    }

    private void addChildRules(PageDesign pageDesign, Model model, RuleGenerator ruleGenerator, List<Rule> rules, String category, List<Model> childModels , String apiModelMainPath , List<ApiModelInfo.ModelPathInfo> apiMoelChildPaths){
        for (Model child : childModels) {
            List<ModelIndex> index = child.getIndex();
            // 获取对应子模型的名称
            String childName = child.getName();
            // For API models the child segment is the last part of its mapped full path, for
            // example "data.order.lines" gives "lines", so the path becomes "<main path>.lines".
            if (!CollectionUtils.isEmpty(apiMoelChildPaths)){
                String finalChildName = childName;
                Optional<String> childFulllPathsOptions = apiMoelChildPaths.stream().filter(api -> finalChildName.equals(api.getModelCode()))
                        .map(ApiModelInfo.ModelPathInfo::getFullPath).findFirst();
                if (childFulllPathsOptions.isPresent()){
                    String childFullPath = childFulllPathsOptions.get();
                    childName = childFullPath.substring(childFullPath.lastIndexOf(".") + 1);
                }
            }
            List<String> childBusinessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).get();
            rules.addAll(ruleGenerator.generateRules(apiModelMainPath + "."+childName, child.getFields(), pageDesign.getApplication(), pageDesign.getCode(), childBusinessKeys, category, true,new ArrayList<>()));
        }
    }

    @Override
    public ResultBean<PageDesign> queryByPage(ParamBean paramBean) {
        Integer pageIndex = paramBean.getPageIndex();
        Integer pageSize = paramBean.getPageSize();
        Query query = new Query();
        // pageIndex is 1-based. For example, page 3 with size 20 skips 40 and returns up to 20.
        query.skip((pageIndex - 1) * pageSize).limit(pageSize);
        List<PageDesign> pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
        // The total counts every page design, because the query has no filter.
        long count = mongoUserRepositoryDecorator.count(new Query(), PageDesign.class);
        ResultBean<PageDesign> resultBean = new ResultBean<>();
        resultBean.setDataList(pageDesignList);
        resultBean.setTotalCount(count);
        return resultBean;
    }

    @Override
    public List<PageDesign> queryList(String application) {
        Query query = new Query(Criteria.where("application").is(application));
        List<PageDesign> pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
        return pageDesignList;
    }

    @Override
    public void publish(String token, String pageDesignCode, List<TenantInfo> targetTenantInfos) {
        Query query = new Query(Criteria.where("code").is(pageDesignCode));
        PageDesign pageDesign =  mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        // The stored document must exist, and its form must have a schema before anything is
        // published.
        Approve approve = pageDesign.getApprove();
        Form form = pageDesign.getForm();
        FormSchema formSchema = form.getFormSchema();
        if(formSchema == null){
            throw  new BusinessException("Please configure the form first!");
        }
        // With approval enabled ("Y"), a required approve_status string field with default "N" is
        // appended to the in-memory schema for this publish only.
        if(approve != null && "Y".equals(approve.getEnableApprove())){
            FormField formField = FormField.builder().fieldId("approve_status").fieldName("签核状态").fieldType(FormFieldTypeEnum.STRING.getValue()).required(true).defaultValue("N").build();
            form.getFormSchema().getFields().add(formField);

        }
        // 获取application信息
        Application application = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(pageDesign.getApplication())), "application", Application.class);
        ApplicationPO applicationPO = new ApplicationPO();
        BeanUtil.copyProperties(application, applicationPO);
        String appToken = applicationPO.getAppToken();
        if (StrUtil.isBlank(appToken)) {
            throw new BusinessException("The AppToken of this application is empty and cannot be published!");
        }
        List<String> tenantIds = targetTenantInfos.stream().map(tenantInfo -> tenantInfo.getTenantId()).collect(Collectors.toList());
        // 表单元数据发布
        Dsl dsl = pageDesign.getDetailDsl();
        // Maps each table name to its field ids so option translations can be grouped per table.
        Map<String, List<String>> compentMapping = handleCompentIdMapping(form);
        // Option translations come from the edit DSL only, then launch project actions are added.
        JSONObject params = handleDslInfo(dsl,compentMapping);
        handleLaunchProjectInfo(params,pageDesign.getLaunchProject());
        deployServiceApiHelper.pageDesignSchemaPublish(token, appToken, tenantIds, form, params);
        // 中台元数据发布，获取最新的k/m信息
        List<PageDesignData> pageDesignKmDataList = getPageDesignKmData(pageDesign, application);
        JSONObject jsonObject = deployServiceApiHelper.pageDesignKmPublish(pageDesignKmDataList, application, tenantIds);
        // The KM response's "data" array lists the published activities that the IAM menu and
        // policy calls receive.
        List<JSONObject> activityList = jsonObject.getJSONArray("data").toJavaList(JSONObject.class);
        // IAM动态菜单发布
        List<Long> tenantSids =targetTenantInfos.stream().map(tenantInfo -> tenantInfo.getTenantSid()).collect(Collectors.toList());

        JSONObject param = JSON.parseObject(JSON.toJSONString(applicationPO));
        // 单独补充应用名称
        param.put("name", application.getName());
        // The remaining calls run in a fixed order: IAM menu, IAM user authorization, policy, TBB
        // table, then the KM and ATMC cache clears. A failure stops the sequence, and earlier
        // calls are not undone here.
        deployServiceApiHelper.pageDesignIamPublish(token, param, tenantSids, activityList, "basicDataEntry");
        // IAM自动授权
        deployServiceApiHelper.pageDesignIamAuthUser(token,applicationPO,tenantIds);
        // PMC功能授予
        deployServiceApiHelper.pageDesignPolicyAdd(token, applicationPO, targetTenantInfos, activityList, "basicDataEntry");
        // tbb发布
        List<JSONObject> tableInfos = handleTbbTableInfo(form);
        deployServiceApiHelper.pageDesignTbbPublish(token, "table", applicationPO.getCode(), tableInfos);
        // kmCache清空
        deployServiceApiHelper.kmCacheClear();
        // atmc-cache清空
        deployServiceApiHelper.atmcCacheClear(token);

    }

    private Map<String, List<String>> handleCompentIdMapping(Form form) {
        // Collects the main schema first, then each child schema. Two schemas with the same table
        // name keep only the later field list.
        Map<String,List<String>> map = new HashMap<>();
        // 处理主表数据信息
        FormSchema formSchema = form.getFormSchema();
        addMappingField(formSchema,map);
        // 处理子表明细信息
        List<FormSchema> childs = formSchema.getChildren();
        if(!CollectionUtils.isEmpty(childs)){
            for (FormSchema child : childs) {
                addMappingField(child,map);
            }
        }
        return map;
    }

    private void addMappingField(FormSchema formSchema,Map<String,List<String>> map) {
        String userTableName = formSchema.getUserTableName();
        List<FormField> formFields = formSchema.getFields();
        // Schemas without fields add no entry.
        if(!CollectionUtils.isEmpty(formFields)){
            List<String> formIdList = new ArrayList<>();
            for (FormField formField : formFields) {
                formIdList.add(formField.getFieldId());
            }
            map.put(userTableName,formIdList);
        }
    }

    private JSONObject handleDslInfo(Dsl dsl, Map<String, List<String>> map) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // A missing DSL or empty layout returns {} with no dataI18n key.
        if(dsl == null)
            return jsonObject;
        List<AbstractComponent> layouts = dsl.getLayout();
        if(CollectionUtils.isEmpty(layouts))
            return jsonObject;
        for (AbstractComponent layout : layouts) {
            if(layout == null) continue;
            // 获取控件基本项目
            handleMainField(layout,jsonArray);
            // 获取控件中明细多选项目
            handleChildField(layout,jsonArray);
        }
        JSONObject dataI18n = getObjByArray(jsonArray, map);
        jsonObject.put("dataI18n",dataI18n);

        return jsonObject;
    }

    /**
     * 处理表单发布时launchProject的参数信息
     */
    private void handleLaunchProjectInfo(JSONObject params, LaunchProject launchProject){
        if(launchProject != null){
            // needStatusAction is unboxed. The state transfer actions are added only when that
            // flag is true and the list is non-empty.
            if(launchProject.getNeedStatusAction() && !CollectionUtils.isEmpty(launchProject.getStateTransferAction())){
                params.put("launchProject",launchProject.getStateTransferAction());
            }
        }
    }

    private void handleMainField(AbstractComponent layout, JSONArray jsonArray){
        List<Map<String, Object>> groups = layout.getGroup();
        if(CollectionUtils.isEmpty(groups))
            return;
        // Each option of a SELECT or RADIO_GROUP group becomes {fieldId: group schema, dataValue:
        // option value, i18nMapping: option lang title}. For example, options "Y" and "N" on field
        // "status" yield two entries.
        for (Map<String, Object> group : groups) {
            String type = (String) group.get("type");
            if(!COMPENT_TYPE.contains(type)) continue;
            List<Map<String, Object>> options = (List<Map<String, Object>>)group.get("options");
            if(options == null) continue;
            String schema = (String) group.get("schema");
            for (Map<String, Object> option : options) {
                JSONObject field = new JSONObject();
                field.put("fieldId",schema);
                field.put("dataValue",option.get("value"));
                Map<String,Object> lang = (Map<String, Object>)option.get("lang");
                field.put("i18nMapping",lang.get("title"));
                jsonArray.add(field);
            }
        }
    }

    private void handleChildField(AbstractComponent layout, JSONArray jsonArray){
        List<GirdColumnDef> columnDefList = layout.getColumnDefs();
        if(CollectionUtils.isEmpty(columnDefList))
            return;
        // Column definitions are turned into maps so their nested "columns" lists can be read the
        // same way as layout groups.
        List<Map<String, Object>> columnDefs = columnDefList.stream().map(columnDef1 -> BeanUtil.beanToMap(columnDef1)).collect(Collectors.toList());
        for (Map<String, Object> columnDef : columnDefs) {
            List<Map<String, Object>> columns = (List<Map<String, Object>>)columnDef.get("columns");
            if(CollectionUtils.isEmpty(columns))
                continue;
            for (Map<String, Object> column : columns) {
                String type = (String) column.get("type");
                if(!COMPENT_TYPE.contains(type)) continue;
                List<Map<String, Object>> options = (List<Map<String, Object>>)column.get("options");
                if(options == null) continue;
                String schema = (String) column.get("schema");
                for (Map<String, Object> option : options) {
                    JSONObject field = new JSONObject();
                    field.put("fieldId",schema);
                    field.put("dataValue",option.get("value"));
                    Map<String,Object> lang = (Map<String, Object>)option.get("lang");
                    field.put("i18nMapping",lang.get("title"));
                    jsonArray.add(field);
                }
            }
        }
    }

    private JSONObject getObjByArray(JSONArray jsonArray, Map<String, List<String>> map){
        JSONObject returnJson = new JSONObject();
        // Filters the flat option list per table. An option whose field id is in a table's list is
        // placed under that table, so a field id shared by two tables appears under both.
        for (String key : map.keySet()) {
            List<String> fieldIdList = map.get(key);
            JSONArray fieldArray = new JSONArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String fieldId = jsonObject.getString("fieldId");
                if(fieldIdList.contains(fieldId)){
                    fieldArray.add(jsonObject);
                }
            }
            returnJson.put(key,fieldArray);
        }
        return returnJson;
    }

    /**
     * 处理tbb请求参数信息
     */
    private List<JSONObject> handleTbbTableInfo(Form form){
        // Returns a single-item list describing the main table: form id, Chinese name, table name,
        // field schema and child tables.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("formId", form.getFormId());
        MultiLanguageDTO multiLanguageDTO = form.getFormName();
        if(multiLanguageDTO != null){
            jsonObject.put("tableNameCn", multiLanguageDTO.getZh_CN());
        }
        jsonObject.put("tableName", form.getFormSchema().getUserTableName());
        // 处理主表字段信息schemas
        JSONArray schemaArray = new JSONArray();
        for (FormField formField : form.getFormSchema().getFields()) {
            JSONObject schemaJson = new JSONObject();
            schemaJson.put("title", formField.getFieldName());
            // Field types are converted by TbbDataTypeConstant.transDateType before sending.
            schemaJson.put("dataType", TbbDataTypeConstant.transDateType(formField.getFieldType()));
            schemaJson.put("name", formField.getFieldId());
            schemaArray.add(schemaJson);
        }
        jsonObject.put("schema", schemaArray);
        // 处理子表信息child
        List<FormSchema> childs = form.getFormSchema().getChildren();
        // Children without fields are still listed, just without a schema array.
        if(!CollectionUtils.isEmpty(childs)){
            JSONArray childArray = new JSONArray();
            for (FormSchema formSchema : childs) {
                JSONObject childJson = new JSONObject();
                childJson.put("tableName", formSchema.getUserTableName());
                List<FormField> formFields = formSchema.getFields();
                if(!CollectionUtils.isEmpty(formFields)){
                    JSONArray childSchemaArray = new JSONArray();
                    for (FormField formField : formFields) {
                        JSONObject schemaJson = new JSONObject();
                        schemaJson.put("title", formField.getFieldName());
                        schemaJson.put("dataType", TbbDataTypeConstant.transDateType(formField.getFieldType()));
                        schemaJson.put("name", formField.getFieldId());
                        childSchemaArray.add(schemaJson);
                    }
                    childJson.put("schema", childSchemaArray);
                }
                childArray.add(childJson);
            }
            jsonObject.put("child", childArray);
        }
        List<JSONObject> tableInfos = new ArrayList<>();
        tableInfos.add(jsonObject);
        return tableInfos;
    }
    @Override
    public List<FormField> queryFormFields(String formId) {
        // Looks up by form id. The page design must exist, and a form without a schema is an
        // error.
        Query query = new Query(Criteria.where("form.formId").is(formId));
        PageDesign pageDesign =  mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        Form form = pageDesign.getForm();
        FormSchema formSchema = form.getFormSchema();
        if(formSchema == null){
            throw  new BusinessException("The form has no schema configured!");
        }
        return formSchema.getFields();
    }

    @Override
    public JSONObject queryFormFieldsByTableName(String tableName, String language, String tableType) {
        // A blank or "master" table type matches the main schema's table name. "child" matches a
        // child schema's table name. Any other type, or no match, ends in "The form does not
        // exist!".
        if (StrUtil.isBlank(tableType) || "master".equals(tableType)) {
            Query query = new Query(Criteria.where("form.formSchema.userTableName").is(tableName));
            PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
            if (pageDesign != null) {
                Form form = pageDesign.getForm();
                FormSchema formSchema = form.getFormSchema();
                if (formSchema == null) {
                    throw new BusinessException("The form has no schema configured!");
                }
                List<FormField> fields = formSchema.getFields();

                // Form name in the currently used language
                MultiLanguageDTO formNameMultiLanguage = form.getFormName();
                // The form name is read by language key, for example "en_US", and is null when
                // that language has no value.
                JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(formNameMultiLanguage));
                String formName = jsonObject.getString(language);

                JSONObject result = new JSONObject();
                result.put("fields", fields);
                result.put("formName", formName);
                return result;
            }
        } else if ("child".equals(tableType)) {
            Query query = new Query(Criteria.where("form.formSchema.children.userTableName").is(tableName));
            PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
            if (pageDesign != null) {
                Form form = pageDesign.getForm();
                FormSchema formSchema = form.getFormSchema();
                if (formSchema == null) {
                    throw new BusinessException("The form has no schema configured!");
                }
                List<FormSchema> children = formSchema.getChildren();
                // The page design is matched on any child with this table name, then that child's
                // fields are picked.
                FormSchema childFormSchema = children.stream().filter(childForm -> tableName.equals(childForm.getUserTableName())).findAny().orElse(null);
                if(childFormSchema != null){
                    List<FormField> fields = childFormSchema.getFields();

                    // Form name in the currently used language
                    MultiLanguageDTO formNameMultiLanguage = form.getFormName();
                    JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(formNameMultiLanguage));
                    String formName = jsonObject.getString(language);

                    JSONObject result = new JSONObject();
                    result.put("fields", fields);
                    result.put("formName", formName);
                    return result;
                }
            }
        }
        throw new BusinessException("The form does not exist!");
    }
    /**
     * Check whether the form is published based on the formId
     */
    @Override
    public String queryFormPublishStatus(String formId) {
        Query query = new Query(Criteria.where("form.formId").is(formId));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        // The form counts as published when the deploy service returns an activity for the page
        // design's code.
        JSONObject jsonObject = deployServiceApiHelper.queryActivity(pageDesign.getCode());
        if(jsonObject == null) {
            return "unPublished";
        }
        return "published";
    }

    private List<PageDesignData> getPageDesignKmData(PageDesign pageDesign, Application application){
        List<HashMap<String, Object>> initMongoList = new ArrayList<>();
        // Lists the Mongo databases and collections to read back from the compile output for KM
        // publishing.
        HashMap<String, Object> param1 = new HashMap<>();
        param1.put("dbName", "knowledgegraphSystem");
        param1.put("collectionName", ListUtil.toList("activityConfigs", "applicationRelation","application"));
        initMongoList.add(param1);
        HashMap<String, Object> param4 = new HashMap<>();
        param4.put("dbName", "datamap");
        param4.put("collectionName", ListUtil.toList("activity", "dataDescription", "dataGroup",
                "dataState", "flowGraph", "pageView", "project", "task"));
        initMongoList.add(param4);
        String uuidPath = IdUtil.fastSimpleUUID();
        // Each call gets its own UUID folder, so concurrent publishes do not share output.
        String gitClonePath = gitClonePathPrefix + File.separator + uuidPath + File.separator;

        // Compiles the current user's branch.
        String currentBranch = UserHelper.getCurrentUser().getCurrentBranch();

        CompileDto compileDto = CompileDto.builder()
                .application(pageDesign.getApplication())
                .branch(currentBranch) // The corresponding branch is assigned directly here.
                .gitClonePath(gitClonePath)
                .build();

        List<PageDesignData> pageDesignDataList = new ArrayList<>();
        try {
            pageDesignCompileService.pageDesignDataCompile(compileDto, pageDesign, new HashMap<>());//Construct the latest mongodb of the page
            applicationCompile.doCompile(compileDto, application); //Compile the application
            List<PageDesignData> mongoData = singlePublishHelper.getMongoData(gitClonePath, initMongoList);
            pageDesignDataList.addAll(mongoData);
            List<PageDesignData> neo4jData = singlePublishHelper.getNeo4jData(gitClonePath, application.getCode());
            pageDesignDataList.addAll(neo4jData);
        } finally {
            singlePublishHelper.deleteClonePath(gitClonePath);
        }
        return pageDesignDataList;
    }

    private void deleteAbandonData(PageDesign pageDesign) {
        // Delete the abandoned data of this page
        Query query = new Query(Criteria.where("code").is(pageDesign.getCode()).and("abandon").is(1));
        PageDesign pageDesignAbandon = mongoUserRepositoryDecorator.findOne(query, PageDesign.class);
        if (pageDesignAbandon != null) {
            mongoUserRepositoryDecorator.remove(query, PageDesign.class);
            RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(),
                    "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "delete"));
        }
    }

    /**
     * Truncate and generate model internal table code according to page design table code naming rules
     */
    @Override
    public String generateModelMainTableCode(String code){
        // Strips a leading "DataEntry_" by taking the first non-empty piece after splitting, then
        // caps the length. For example, "DataEntry_order" splits into ["", "order"] and gives
        // "order". Codes without the prefix only get the cap.
        String mainTableCode = code;
        if (code.startsWith("DataEntry_")){
            String [] split = code.split("DataEntry_");
            for (int i = 0; i < split.length; i++) {
                if (StrUtil.isNotEmpty(split[i])){
                    mainTableCode = split[i];
                    break;
                }
            }
        }
        return handleOverLengthTableCode(mainTableCode);
    }

    /**
     * After the page is associated with the model, regenerate the dsl action
     */
    @Override
    @OperationRecordCommit
    public PageDesign generateDslAction(PageDesign pageDesign) {
        // API-driven pages build their model from the action id. Others load it by simple model
        // code and service code. The model must exist.
        if (null == pageDesign) throw new BusinessException("Failed to query model data!");
        String type = pageDesign.getType();
        Dsl pageDsl = new Dsl();
        Dsl detailDsl = new Dsl();
        PageDesignModel pageDesignModel;
        if("api".equals(pageDesign.getWorkType())){
            pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
        }else{
            pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode());
        }
        Model model = pageDesignModel.getModel();
        // The page design takes the model's service code, which the action generators use.
        pageDesign.setServiceCode(pageDesignModel.getServiceCode());
        //Reuse the previously selected data source
        if(Objects.nonNull(pageDesign.getPageDsl())){
            // An existing browse DSL is reused, keeping its data view queries. The edit DSL is
            // always rebuilt from a new Dsl.
            pageDsl = pageDesign.getPageDsl();
        }
        generatePageDslAction(pageDsl, type, pageDesignModel, pageDesign, null);
        // The edit data source name "<model name>_detail" is applied to the submit action
        // parameters. For example, "order.order_no" becomes "order_detail.order_no".
        generateDetailDslAction(pageDesign, pageDesignModel, type, detailDsl, model, model.getName() + "_detail");
        pageDesign.setPageDsl(pageDsl);
        pageDesign.setDetailDsl(detailDsl);
        // Unlike the query-plan variants, this saves the page design and records the update.
        mongoUserRepositoryDecorator.save(pageDesign);
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(),
                "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));
        return pageDesign;
    }

    /**
     * After the page is associated with the model, regenerate the dsl action
     */
    public PageDesign generateDslAction4QueryPlan(PageDesign pageDesign, PageDesignModel pageDesignModel, String dsType) {
        if (null == pageDesign) throw new BusinessException("Failed to query model data!");
        // Fills only the DSL named by dsType ("browse-page" or "edit-page") on the existing DSL
        // objects. It neither saves nor renames data sources.
        String type = pageDesign.getType();
        Dsl pageDsl = new Dsl();
        Dsl detailDsl = new Dsl();
        Model model = pageDesignModel.getModel();
        pageDesign.setServiceCode(pageDesignModel.getServiceCode());
        //Reuse the previously selected data source
        if(Objects.nonNull(pageDesign.getPageDsl())){
            pageDsl = pageDesign.getPageDsl();
        }
        if(Objects.nonNull(pageDesign.getDetailDsl())){
            detailDsl = pageDesign.getDetailDsl();
        }
        if("browse-page".equals(dsType)){
            generatePageDslAction(pageDsl, type, pageDesignModel, pageDesign, null);
            pageDesign.setPageDsl(pageDsl);
        }
        if("edit-page".equals(dsType)) {
            generateDetailDslAction(pageDesign, pageDesignModel, type, detailDsl, model, null);
            pageDesign.setDetailDsl(detailDsl);
        }
        return pageDesign;
    }
    /**
     * Compatible with multiple data sources when generating work center Actions.
     */
    public PageDesign generateDslAction4QueryPlanV2(PageDesign pageDesign, PageDesignModel pageDesignModel, String dsType, String dataSourceName) {
        if (null == pageDesign) throw new BusinessException("Failed to query model data!");
        // Replaces the named DSL with a fresh Dsl before generating, and rewrites submit action
        // parameters to the given data source name when one is set.
        pageDesign.setServiceCode(pageDesignModel.getServiceCode());

        if("browse-page".equals(dsType)){
            pageDesign.setPageDsl(new Dsl());
            generatePageDslAction(pageDesign.getPageDsl(), pageDesign.getType(), pageDesignModel, pageDesign, dataSourceName);
        }
        if("edit-page".equals(dsType)) {
            pageDesign.setDetailDsl(new Dsl());
            generateDetailDslAction(pageDesign, pageDesignModel, pageDesign.getType(), pageDesign.getDetailDsl(), pageDesignModel.getModel(), dataSourceName);
        }
        return pageDesign;
    }

    private void generateDetailDslAction(PageDesign pageDesign, PageDesignModel pageDesignModel, String type, Dsl detailDsl, Model model, String dataSourceName) {
        // Only double-document types get edit actions. Other types leave the edit DSL untouched.
        if ("DOUBLE-DOCUMENT-FORM".equals(type) || "TREEDATA-DOUBLE-DOCUMENT-FORM".equals(type)
                || "DOUBLE-DOCUMENT".equals(type) || "TREEDATA-DOUBLE-DOCUMENT".equals(type)
                || "DOUBLE-DOCUMENT-MULTI".equals(type) || "TREEDATA-DOUBLE-DOCUMENT-MULTI".equals(type)) {
            List<TmAction> submitActions = new ArrayList<>();
            Map<String, Object> titleMapPresetDataObj = presetDataService.getTitleMapPresetDataObjByKey(BASIC_DATA_DOUBLE_EDIE);
            // Transaction models also get send-audit and cancel-review actions, added before
            // delete and save.
            if (ModelTypeEnum.TRANSACTION.getType().equals(pageDesignModel.getModelType())) {
                // Submit review
                TmAction sendAuditAction = supplementActionIdAndServiceNameInSendAuditAction(model, pageDesign.getServiceCode(), titleMapPresetDataObj.get(ButtonEnum.SEND_AUDIT.getButtonName()));
                //withdraw from review
                TmAction cancelReviewAction = supplementActionIdAndServiceNameInCancelReviewAction(model, pageDesign.getServiceCode(), titleMapPresetDataObj.get(ButtonEnum.CANCEL_AUDIT.getButtonName()));
                submitActions.add(sendAuditAction);
                submitActions.add(cancelReviewAction);
            }

            //delete
            TmAction deleteAction = supplementActionIdAndServiceNameInDeleteAction(pageDesignModel, pageDesign.getServiceCode(), titleMapPresetDataObj.get(ButtonEnum.DELETE.getButtonName()), model.getName(), model.getIndex());
            submitActions.add(deleteAction);

            //save
            TmAction saveAction = supplementActionIdAndServiceNameInSaveAction(pageDesignModel, pageDesign.getServiceCode(), titleMapPresetDataObj.get(ButtonEnum.SAVE.getButtonName()), model.getName());
            submitActions.add(saveAction);

            // For non-transaction models, the update inside the combined save and the basic delete
            // action have hidden cleared, so they show.
            if (!ModelTypeEnum.TRANSACTION.getType().equals(pageDesignModel.getModelType())) {//Basic Data
                for (TmAction tmAction : submitActions) {
                    //The delete action belonging to basic data should be displayed
                    String actionType = tmAction.getActionType();
                    if ("basic-data-combine-save".equals(actionType)) {
                        List<TmAction> combineActions = tmAction.getCombineActions();
                        if (!CollectionUtils.isEmpty(combineActions)) {
                            for (TmAction saveActionTemp : combineActions) {
                                String actionTypeUpdate = saveActionTemp.getActionType();
                                //Only show the modification inside the save action
                                if ("basic-data-update".equals(actionTypeUpdate)) {
                                    saveActionTemp.setHidden(null);
                                }
                            }
                        }
                    } else if ("basic-data-delete".equals(actionType)) {
                        tmAction.setHidden(null);
                    }
                }
            }


            detailDsl.setSubmitActions(submitActions);
            // The edit data source is keyed "<table>_detail" and carries unique-key parameters
            // from the model index.
            Map<String, TmQueryAction> dataSource = generateDataSources(pageDesignModel, model,
                    type, pageDesign, model.getName(), model.getComment(), (Map) model.getLang().get("comment"), true,
                    model.getIndex());
            detailDsl.setDataSources(dataSource);
            // Point the submit actions at the given data source name
            if(!StringUtils.isEmpty(dataSourceName)){
                changeDataSourceName(dataSourceName, submitActions);
            }
        }
    }
    /**
     * Generate Action related to the data source
     */
    private void generateDslDataSourceAction(PageDesign pageDesign){
        // Resets the parameters of the first basic-data-delete edit action from the model's unique
        // key, then saves and records the page design.
        Model model = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode()).getModel();
        Dsl pageDsl = pageDesign.getPageDsl();
        Dsl detailDsl = pageDesign.getDetailDsl();

        if("DOUBLE-DOCUMENT".equals( pageDesign.getType())
                || "DOUBLE-DOCUMENT-FORM".equals( pageDesign.getType())
                || "DOUBLE-DOCUMENT-MULTI".equals( pageDesign.getType())
                || "TREEDATA-DOUBLE-DOCUMENT".equals( pageDesign.getType())
                || "TREEDATA-DOUBLE-DOCUMENT-FORM".equals( pageDesign.getType())
                || "TREEDATA-DOUBLE-DOCUMENT-MULTI".equals( pageDesign.getType()) ){
            List<TmAction> detailSubmitActions = detailDsl.getSubmitActions();
            if (CollUtil.isNotEmpty(detailSubmitActions)) {
                TmAction detailTmAction = detailSubmitActions.stream().filter(sa ->
                                "basic-data-delete".equals(sa.getActionType()) )
                        .findFirst().orElse(null);
                if(detailTmAction != null){
                    List<ActionParameterMapping> actionParam = getActionParameter(model.getName(), model.getIndex(), "deleteAction");
                    detailTmAction.setActionParams(actionParam);
                }
            }

        }

        mongoUserRepositoryDecorator.save(pageDesign);
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(),
                "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));
    }
    /*Combine into child model dto*/
    @Override
    public Model combinDefaultFields(ChildModelAddDto childModelAddDto) {
        // New child models must have a code unused in the service and not already registered as
        // another model's child table. A failed check throws a BusinessException with the table
        // and application.
        String tableId = childModelAddDto.getCode();
        String serviceCode = childModelAddDto.getServiceCode();
        // The model code must be unique within the service
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCode(tableId, serviceCode);
        if (pageDesignModel != null ) {
            throw new BusinessException("\u6a21\u578b\u540d\u79f0\u4e0d\u53ef\u91cd\u590d, \u8868\u540d:" + tableId + ", \u5e94\u7528:" + pageDesignModel.getApplication());
        }
        //The model code must not clash with a child table of another model
        List<String> childModelCode = new ArrayList<>();
        childModelCode.add(tableId);
        List<PageDesignModelChild> pageDesignModelChildren = pageDesignModelDao.queryChildrenMainTables(childModelCode, serviceCode);
        if (CollUtil.isNotEmpty(pageDesignModelChildren)) {
            throw new BusinessException("\u6a21\u578b\u540d\u79f0\u548c\u522b\u7684\u8868\u7684\u5b50\u8868\u91cd\u590d, \u8868\u540d:" + pageDesignModelChildren.get(0).getMainModelId() + ", \u5e94\u7528:" + pageDesignModelChildren.get(0).getApplication());
        }
        String mainModelCode = childModelAddDto.getMainModelCode();
        //When a main table is given, it must exist
        if(!StringUtils.isEmpty(mainModelCode)){
            PageDesignModel pageDesignModelMain = pageDesignModelDao.queryModelByCodeAndServiceCode(mainModelCode, serviceCode);
            if (pageDesignModelMain == null) {
                throw new BusinessException("\u4e3b\u8868\u4e0d\u5b58\u5728\uff01");
            }
            Boolean needCreateApi = pageDesignModelMain.getNeedCreateApi();
             if(needCreateApi != null && needCreateApi == true){
                 CheckTableRelatedReq checkTableRelatedReq = new CheckTableRelatedReq().setApplication(childModelAddDto.getApplication())
                         .setTableId(tableId).setCode(childModelAddDto.getCode()).setServiceCode(serviceCode);
             }
        }
        // Builds an unsaved model with the preset system fields, primary key "<table>_id" and
        // isSystem false. For example, "order_line" gets pk "order_line_id".
        List<ModelField> systemFields = presetDataService.getModelDrivenFieldsConfig(tableId);
        Model model = Model.builder()
                .name(tableId)
                .comment(childModelAddDto.getComment())
                .pk(tableId + "_id")
                .fields(systemFields)
                .isSystem(false)
                .lang(childModelAddDto.getLang())
                .createDate(new Date())
                .build();
        return model;
    }

	/**
	 * 生成Page DSL Action
	 */
	private void generatePageDslAction(Dsl pageDsl, String type, PageDesignModel pageDesignModel, PageDesign pageDesign,
			String dataSourceName) {
		// Main table id is the model name. manage_status decides whether valid and invalid buttons
		// are generated.
		Model model = pageDesignModel.getModel();
		List<TmAction> submitActions = new ArrayList<>();
		String mainTableId = model.getName();
		// 获取manage_status字段
		List<ModelField> fields = model.getFields();
		List<ModelField> manageField = fields.stream().filter(e -> StringUtils.equals(e.getFieldId(), "manage_status")).collect(Collectors.toList());
		// Single-document types use the single-table preset, and all others use the double-browse
		// preset.
		boolean isSignModelDriver = "SIGN-DOCUMENT".equals(type) || "TREEDATA-SINGLE-DOCUMENT".equals(type);
		// 获取预设配置
		Map<String, Object> titleMapPresetDataObj = presetDataService.getTitleMapPresetDataObjByKey(
				isSignModelDriver ? BASIC_DATA_SINGLE : BASIC_DATA_DOUBLE_BROWSE);
		// Single-document transaction models get send-audit and cancel-review. Non-transaction,
		// non-API models with manage_status get valid and invalid instead. Double-document
		// transaction models get neither on the browse page.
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
		submitActions.add(deleteAction);

		// 保存-仅单档类型
		if (isSignModelDriver) {
			TmAction saveAction = supplementActionIdAndServiceNameInSaveAction(pageDesignModel,pageDesign.getServiceCode(),
					titleMapPresetDataObj.get(ButtonEnum.SAVE.getButtonName()), mainTableId);
			submitActions.add(saveAction);
		}
		pageDsl.setSubmitActions(submitActions);

		// 生成查询数据源
		Map<String, TmQueryAction> dataSource = generateDataSources(pageDesignModel, model, type, pageDesign, mainTableId,
				model.getComment(), (Map)model.getLang().get("comment"),false, model.getIndex());
		// The browse page always pages, and its data source uses the GETLIST operation for non-API
		// models.
		pageDsl.setEnablePaging(true);
		pageDsl.setDataSources(dataSource);
		if(!StringUtils.isEmpty(dataSourceName)){
			changeDataSourceName(dataSourceName,submitActions);
		}
	}


    /**
     * 将提交Action中参数值和schema的数据源名称替换为dataSourceName
     * @param dataSourceName
     * @param submitActions
     */
    private static void changeDataSourceName(String dataSourceName, List<TmAction> submitActions) {
		// For each action, the part of every parameter value before the first dot is replaced with
		// the new name. For example, "order.order_no" with "ds1" gives "ds1.order_no", and "order"
		// gives "ds1".
		if(CollectionUtils.isEmpty(submitActions)){
			return;
		}
        for (TmAction submitAction : submitActions) {
			List<ActionParameterMapping> actionParams = submitAction.getActionParams();
			if(!CollectionUtils.isEmpty(actionParams)){
				for (ActionParameterMapping actionParam : actionParams) {
					String value = actionParam.getValue();
					int i = value.indexOf(".");
					actionParam.setValue((i>-1)?(dataSourceName+value.substring(i)):dataSourceName);
				}
			}
			// Recurses into combine and attach actions, so nested save and update actions are
			// renamed too.
			List<TmAction> combineActions = submitAction.getCombineActions();
			changeDataSourceName(dataSourceName,combineActions);
			List<TmAction> attachActions = submitAction.getAttachActions();
			changeDataSourceName(dataSourceName,attachActions);
			// submitType is round-tripped through JSON so its schema can be rewritten the same
			// way.
			Object submitType = submitAction.getSubmitType();
			if(submitType!=null){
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
		// Same template handling as send-audit. The two differ only in the preset passed in.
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
		// The template is serialized and every "#@tableName@" placeholder is replaced with the
		// table id before parsing back. For example, "#@tableName@.status" becomes "order.status".
		String sendAuditActionStr = JSONObject.toJSONString(sendAuditSubmitAction).replaceAll("#@tableName@",mainTableId);
		TmAction tmAction = JSONObject.parseObject(sendAuditActionStr, TmAction.class);
		//action的Params里维护tableId
		List<ActionParameterMapping> actionParams = tmAction.getActionParams();
		// The template must provide actionParams. The first parameter's name and value are set to
		// the table id.
		if(!actionParams.isEmpty()){
			ActionParameterMapping actionParameterMapping = actionParams.get(0);
			actionParameterMapping.setName(mainTableId);
			actionParameterMapping.setValue(mainTableId);
		}
		String targetProd = "";
		Map<String, String> customProperties = model.getCustomProperties();
		if(MapUtils.isNotEmpty(customProperties)){
			// targetProd from the model's custom properties feeds action id generation, and
			// defaults to "".
			targetProd = customProperties.get("targetProd");
		}
		// The template must have an attach action. The first one gets the VALID-operation action
		// id and service name for the main table.
		TmAction attachAction = tmAction.getAttachActions().get(0);
		attachAction.setActionId(actionService.generateActionIdOrServiceNameByTableId(serviceCode,mainTableId, OperationEnum.VALID, "actionId", "mainTable", targetProd));
		attachAction.setServiceName(actionService.generateActionIdOrServiceNameByTableId(serviceCode,mainTableId, OperationEnum.VALID, "serviceName", "mainTable", targetProd));
		Map<String, Object> parasMap = attachAction.getParas();
		// The parameter list stored under the template's placeholder key is moved under the table
		// id.
		Object paramObject = parasMap.remove("API入参name");
		List<JSONObject> params = JSONObject.parseObject(JSONObject.toJSONString(paramObject),new TypeReference<List<JSONObject>>() {});
		parasMap.put(mainTableId,params);
		// The attach action's parameters become one GET_ACTION_RESPONSE parameter named after the
		// table.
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
		// An empty template yields null, which callers add to the action list as is.
		if (ObjectUtils.isEmpty(saveSubmitAction)) {
			return null;
		}
		JSONObject action = JSON.parseObject(JSON.toJSONString(saveSubmitAction));
		//为combineActions中的新增和更新Action补充ActionId、ServiceName和参数
		JSONArray combineActions = action.getJSONArray("combineActions");
		String targetProd = "";
		Map<String, String> customProperties = pageDesignModel.getCustomProperties();
		if(MapUtils.isNotEmpty(customProperties)){
			targetProd = customProperties.get("targetProd");
		}
		// Each combine action is round-tripped through JSON. Save entries get CREATE ids and
		// update entries get UPDATE ids, each with a GET_ACTION_RESPONSE parameter for the table.
		if (CollUtil.isNotEmpty(combineActions)){
			JSONArray combineActionsNew = new JSONArray();
			for (Object ca : combineActions) {
				JSONObject caObj = JSON.parseObject(JSON.toJSONString(ca));
				String actionType = caObj.getString("actionType");
				if("basic-data-save".equals(actionType)){
					String apiName = StringUtils.EMPTY;
					// API models collect the main API plus bound APIs and take the first with the
					// create type. The service name is the API name with every "esp_" removed, for
					// example "esp_order_add" gives "order_add".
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
							Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> ApiTypeEnum.CREATE.getCode().equals(e.getApiType())).findFirst();
							if (first.isPresent()) {
								apiName = first.get().getApiName();
							}
						}
						// tableId is reassigned to the API full path here and keeps that value for
						// the remaining combine actions in the loop.
						List<ApiModelInfo.ModelPathInfo> modelFullPathList = pageDesignModel.getModelFullPathList();
						if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(modelFullPathList)){
							String finalMainTableId = tableId;
							Optional<String> first = modelFullPathList.stream().filter(e -> finalMainTableId.equals(e.getModelCode())).map(ApiModelInfo.ModelPathInfo::getFullPath).findFirst();
							if(first.isPresent()){
								tableId = first.get();
							}
						}
						caObj.put("actionId", apiName);
						caObj.put("serviceName", StringUtils.replace(apiName, "esp_",""));
					} else{
						// Non-API models derive both ids from the service code, table id and
						// CREATE operation over "all" tables.
						caObj.put("actionId", actionService.generateActionIdOrServiceNameByTableId(serviceCode,tableId, OperationEnum.CREATE, "actionId", "all", targetProd));
						caObj.put("serviceName",actionService.generateActionIdOrServiceNameByTableId(serviceCode,tableId, OperationEnum.CREATE, "serviceName", "all", targetProd));
					}
					// The template's actionParams array must exist, because the table parameter is
					// appended to it.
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
							// Picks the first bound API whose type matches OperationEnum.UPDATE's
							// code.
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
		// The rebuilt JSON is parsed back into a TmAction, replacing the template's combine
		// actions.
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
		// API models take the first bound delete API, and the model id becomes its API full path.
		// Other models derive ids for the DELETE operation on the main table.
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
		// Delete parameters come from the first unique index, with table-prefixed values such as
		// "order.order_no".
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
		// Valid and invalid share this builder. The operation picks the action id and service name
		// over "all" tables.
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
		JSONArray mainTableKeyAction = getMainTableKeyAction(model);
		actionParams.addAll(mainTableKeyAction);
		Map<String, String> manageStatusParam = new HashMap<>();
		manageStatusParam.put("name",tableId+".manage_status");
		manageStatusParam.put("type","GET_ACTION_RESPONSE");
		manageStatusParam.put("value",tableId+".manage_status");
		actionParams.add(manageStatusParam);
		return JSON.parseObject(JSON.toJSONString(action),TmAction.class);
	}

	private JSONArray getMainTableKeyAction(Model model) {
		JSONArray actionParams = new JSONArray();
		String mainTableId = model.getName();
		List<ModelIndex> index = model.getIndex();
		// Unlike getActionParameter, this scans every unique index, matching the type
		// case-insensitively, and still skips tenantsid.
		if(CollUtil.isNotEmpty(index)){
			for (ModelIndex modelIndex : index) {
				if(StringUtils.equalsIgnoreCase(modelIndex.getType(),"unique")){
					List<String> member = modelIndex.getMember();
					for (String mm : member) {
						if(!"tenantsid".equals(mm)){
							Map<String, String> keyParam = new HashMap<>();
							keyParam.put("name",mainTableId+"."+mm);
							keyParam.put("type","GET_ACTION_RESPONSE");
							keyParam.put("value",mainTableId+"."+mm);
							actionParams.add(keyParam);
						}
					}
				}
			}
		}
		return actionParams;
	}


    private Map<String, TmQueryAction> generateDataSourcesByApi(String actionId, Boolean fromDetailDsl) {

        // Builds one ESP data source from stored action metadata. The key is the response data
        // name, with "_detail" appended for edit pages.
        Map<String, TmQueryAction> dataSource = new HashMap<>();
        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(actionId);
        TmQueryAction tmQueryAction = new TmQueryAction();
        tmQueryAction.setType("ESP");
        tmQueryAction.setActionId(actionId);
        if (null != actionMetaData && null != actionMetaData.getResponse_object()) {
            ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
            tmQueryAction.setTitle(responseObject.getData_name());
            Map<String, MultiLanguageDTO> titleLang = new HashMap<>();
            titleLang.put("title", responseObject.getDescription());
            tmQueryAction.setLang(titleLang);
            tmQueryAction.setServiceName(actionMetaData.getServiceName());
            List<ActionParameterMapping> actionParamList = new ArrayList<>();
            List<ApiDataFieldMetadataDTO> fields = responseObject.getField();
            // 以业务主键字段生成参数
            if (!CollectionUtils.isEmpty(fields)) {
                // Parameters are the response fields flagged as business keys, each ACTIVE_ROW
                // named "<data name>.<field>".
                List<String> fieldNames = fields.stream().filter(x -> null != x.getIs_businesskey() && x.getIs_businesskey()).map(ApiDataFieldMetadataDTO::getData_name).collect(Collectors.toList());
                fieldNames.forEach(x -> {
                    ActionParameterMapping actionParams = new ActionParameterMapping();
                    actionParams.setName(responseObject.getData_name() + "." + x);
                    actionParams.setType("ACTIVE_ROW");
                    actionParams.setValue(x);
                    actionParamList.add(actionParams);
                });
            }
            tmQueryAction.setActionParams(actionParamList);
        }
        String key = tmQueryAction.getTitle();
        if (fromDetailDsl) {
            key += "_detail";
        }
        dataSource.put(key, tmQueryAction);
        return dataSource;
    }

    private Map<String, TmQueryAction> generateDataSources(PageDesignModel pageDesignModel, Model model, String type, PageDesign pageDesign, String mainTableId, String tableName, Map<String, String> lang, Boolean fromDetailDsl, List<ModelIndex> index) {
        Map<String, TmQueryAction> dataSource = new HashMap<>();
        // Edit data sources are treated as child tables. Main tables use the GETLIST operation and
        // edit sources use GET.
        String tableType = fromDetailDsl ? "childTable" : "mainTable";
        String targetProd = "";
        Map<String, String> customProperties = pageDesignModel.getCustomProperties();
        if (MapUtils.isNotEmpty(customProperties)) {
            targetProd = customProperties.get("targetProd");
        }

        TmQueryAction tmQueryAction = new TmQueryAction();
        tmQueryAction.setType("ESP");
        tmQueryAction.setTitle(tableName);
        // For API-driven pages the page's action id is the starting API name, used when no bound
        // API matches.
        String apiName = "api".equals(pageDesign.getWorkType()) ? pageDesign.getActionId() : "";
        if (ModelTypeEnum.API.getType().equals(pageDesignModel.getModelType())) {
            // API models choose the bound LIST or DETAIL API, and the key becomes the table's full
            // API path.
            mainTableId = handleAlreadyBindApis4ApiModelgenDataSource(pageDesignModel, tableType, tmQueryAction, apiName, mainTableId);
        } else {
            OperationEnum operation;
            if ("mainTable".equals(tableType)) {
                operation = OperationEnum.GETLIST;
            } else {
                operation = OperationEnum.GET;
            }
            tmQueryAction.setActionId(actionService.generateActionIdOrServiceNameByTableId(pageDesign.getServiceCode(), mainTableId, operation, "actionId", tableType, targetProd));
            tmQueryAction.setServiceName(actionService.generateActionIdOrServiceNameByTableId(pageDesign.getServiceCode(), mainTableId, operation, "serviceName", tableType, targetProd));
        }
        // The lang map must be non-null. Its three languages become the data source title
        // translations.
        Map<String, MultiLanguageDTO> titleLang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_CN(lang.get("zh_CN"));
        multiLanguageDTO.setZh_TW(lang.get("zh_TW"));
        multiLanguageDTO.setEn_US(lang.get("en_US"));
        titleLang.put("title", multiLanguageDTO);
        tmQueryAction.setLang(titleLang);
        String key = mainTableId;
        // Edit sources are keyed "<table>_detail" with unique-key parameters. For example, "order"
        // gives "order_detail" with the parameter order.order_no = order_no.
        if (fromDetailDsl){
            List<ActionParameterMapping> actionParameterMappingList = getActionParameter(mainTableId, index, "dataSource");
            tmQueryAction.setActionParams(actionParameterMappingList);
            key = mainTableId + "_detail";
        } else if (type.equals("TREEDATA-SINGLE-DOCUMENT") || type.equals("TREEDATA-DOUBLE-DOCUMENT-FORM")
        || type.equals("TREEDATA-DOUBLE-DOCUMENT") || type.equals("TREEDATA-DOUBLE-DOCUMENT-MULTI")){
            List<ActionParameterMapping> actionParameterMappingList = getActionNavigateParameter(mainTableId, model.getFields());
            tmQueryAction.setActionParams(actionParameterMappingList);
        }
        dataSource.put(key, tmQueryAction);
        return dataSource;
    }

    private String handleAlreadyBindApis4ApiModelgenDataSource(PageDesignModel pageDesignModel, String tableType, TmQueryAction tmQueryAction, String apiName, String mainTableId) {
        // The main API counts as a bound API, so a model whose own API has the wanted type uses it
        // first.
        List<RelevanceApiInfo> bindApiList = new ArrayList<>();
        RelevanceApiInfo mainApiInfo = new RelevanceApiInfo();
        mainApiInfo.setApiName(pageDesignModel.getApiName());
        mainApiInfo.setApiType(pageDesignModel.getApiType());
        bindApiList.add(mainApiInfo);
        if (!CollectionUtils.isEmpty(pageDesignModel.getBindApiList())) {
            bindApiList.addAll(pageDesignModel.getBindApiList());
        }
        if ("mainTable".equals(tableType)) {
            if (!CollectionUtils.isEmpty(bindApiList)) {
                Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> ApiTypeEnum.LIST.getCode().equals(e.getApiType())).findFirst();
                if (first.isPresent()) {
                    apiName = first.get().getApiName();
                }
            }
            tmQueryAction.setActionId(apiName);
            tmQueryAction.setServiceName(StringUtils.replace(apiName, "esp_", ""));
        } else if ("childTable".equals(tableType)) {
            if (!CollectionUtils.isEmpty(bindApiList)) {
                Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> ApiTypeEnum.DETAIL.getCode().equals(e.getApiType())).findFirst();
                if (first.isPresent()) {
                    apiName = first.get().getApiName();
                }
            }
            tmQueryAction.setActionId(apiName);
            tmQueryAction.setServiceName(StringUtils.replace(apiName, "esp_", ""));
        }

        //从映射关系中获取表的全路径
        List<ApiModelInfo.ModelPathInfo> modelFullPathList = pageDesignModel.getModelFullPathList();
        // Returns the table's full API path when mapped, and otherwise the table id unchanged.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(modelFullPathList)) {
            String finalMainTableId = mainTableId;
            Optional<String> first = modelFullPathList.stream().filter(e -> finalMainTableId.equals(e.getModelCode())).map(ApiModelInfo.ModelPathInfo::getFullPath).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return mainTableId;
    }

    private List<ActionParameterMapping> getActionNavigateParameter(String mainTableId, List<ModelField> fields) {
        // Each quote-query field becomes an ACTIVE_ROW parameter named "<table>.<field>" with the
        // plain field id as value.
        List<ActionParameterMapping> actionParameterMappingList = new ArrayList<>();
        for (ModelField modelField : fields) {
            if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(modelField.getType())) {
                ActionParameterMapping actionParams = new ActionParameterMapping();
                actionParams.setName(mainTableId + "." + modelField.getFieldId());
                actionParams.setType("ACTIVE_ROW");
                actionParams.setValue(modelField.getFieldId());
                actionParameterMappingList.add(actionParams);
            }
        }
        return actionParameterMappingList;
    }

    private List<ActionParameterMapping> getActionParameter(String mainTableId, List<ModelIndex> index, String type) {
        List<ActionParameterMapping> actionParameterMappingList = new ArrayList<>();
        if (CollUtil.isNotEmpty(index)) {
            // Only the first unique index is used. With no unique index, an empty ModelIndex
            // yields no parameters.
            ModelIndex modelIndex = index.stream().filter(in -> "unique".equals(in.getType())).findFirst().orElse(new ModelIndex());
            List<String> members = (List<String>) ObjectUtil.defaultIfNull(modelIndex.getMember(), new ArrayList<>());
            members.forEach(m -> {
                if (!"tenantsid".equals(m)) {
                    ActionParameterMapping actionParams = new ActionParameterMapping();
                    actionParams.setName(mainTableId + "." + m);
                    actionParams.setType("ACTIVE_ROW");
                    //delete操作的actionParams的value值要加上modelCode
                    if ("deleteAction".equals(type)) {
                        actionParams.setValue(mainTableId + "." + m);
                    } else {
                        actionParams.setValue(m);
                    }

                    actionParameterMappingList.add(actionParams);
                }
            });
        }
        return actionParameterMappingList;
    }

    /**
     * 查询应用下的页面设计, 排除模型驱动来源的单据
     *
     * @param application 应用code
     */
    @Override
    public List<PageDesign> queryListExcludeModelDriven(String application) {
        // $ne also matches documents with no sourceType, so those are included.
        Query query = new Query(Criteria.where("application").is(application).and("sourceType").ne("MODEL_DRIVEN"));
        List<PageDesign> pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
        return pageDesignList;
    }

    @Override
    public void copyLcdpDataEntry(com.drarenor.athena.dto.activity.DataEntryCopyReq dataEntryCopyReq) {
        // 合并id map
        Map<String, String> tableIdMap = combineMapId(dataEntryCopyReq);
        // 获取原单据
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(dataEntryCopyReq.getCode()), PageDesign.class);
        // The object id is cleared and a new UUID code is set, so the save creates a new document
        // instead of targeting the source page design's id.
        pageDesign.setObjectId(null);
        pageDesign.setCode(IdUtil.fastSimpleUUID());
        pageDesign.setName(dataEntryCopyReq.getCustomName().getZh_CN() == null ? null : dataEntryCopyReq.getCustomName().getZh_CN());
        // 字段权限更换id
        copyPageDesignFieldAuth(pageDesign,tableIdMap);
        // 替换字段
        pageDesign.setForm(dataEntryCopyReq.getForm());
        pageDesign.setPageDsl(dataEntryCopyReq.getPageDsl());
        pageDesign.setDetailDsl(dataEntryCopyReq.getDetailDsl());
        // 其他id不进行修改
        mongoUserRepositoryDecorator.save(pageDesign);

        // 登记操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "create"));

        // Runs after the save, because the data structure reads the new page design back by code.
        generateDdAndAs(pageDesign);
    }

    private Map<String, String> combineMapId(com.drarenor.athena.dto.activity.DataEntryCopyReq dataEntryCopyReq) {
        List<MapIdDto> tableIdMapList = new ArrayList();
        tableIdMapList.add(dataEntryCopyReq.getMainTableId());
        if(!CollectionUtils.isEmpty(dataEntryCopyReq.getChildTableId())){
            tableIdMapList.addAll(dataEntryCopyReq.getChildTableId());
        }
        return tableIdMapList.stream().collect(Collectors.toMap(k -> k.getOldId(), k -> k.getCustomId()));
    }

    private void copyPageDesignFieldAuth(PageDesign pageDesign, Map<String, String> tableIdMap){
        List<FormFieldAuth> formFieldAuths = pageDesign.getFieldAuth();
        if(!CollectionUtils.isEmpty(formFieldAuths)){
            formFieldAuths.forEach(formFieldAuth -> {
                AuthField field = formFieldAuth.getField();
                // Map.get replaces each path, so paths outside the mapping become null.
                field.setFieldPath(tableIdMap.get(field.getFieldPath()));
            });
        }
    }

    @Override
    public Set<Model> checkTableRelated(CheckTableRelatedReq checkTableRelatedReq) {
        String code = checkTableRelatedReq.getCode();
        String tableId = checkTableRelatedReq.getTableId();

        //主表关系表
        if (!StringUtils.isEmpty(code)) {
            List<PageDesignModelRelation> quoteTableIds = getMainQuoteTableIds(code, checkTableRelatedReq.getServiceCode());
            if (CollUtil.isNotEmpty(quoteTableIds)) {
                StringBuilder stringBuffer = new StringBuilder();
                for (PageDesignModelRelation pageDesignModelRelation : quoteTableIds) {
                    stringBuffer.append("应用code:").append(pageDesignModelRelation.getApplication());
                    stringBuffer.append(",主模型code:").append(pageDesignModelRelation.getMainModelId()).append(".");
                }
                throw new BusinessException("模型被引用:" + stringBuffer);
            }
        }

        //子表关系表
        if (!StringUtils.isEmpty(tableId)) {
            List<PageDesignModelRelation> childQuoteTableIds = getChildQuoteTableIds(tableId, checkTableRelatedReq.getServiceCode());
            if (CollUtil.isNotEmpty(childQuoteTableIds)) {
                StringBuilder stringBuffer = new StringBuilder();
                Map<String,String> removeMap = new HashMap();
                for (PageDesignModelRelation pageDesignModelRelation : childQuoteTableIds) {
                    if (Objects.nonNull(pageDesignModelRelation)  && removeMap.containsKey(pageDesignModelRelation.getApplication()+"&&"+pageDesignModelRelation.getMainModelId()) || pageDesignModelRelation == null){
                        continue;
                    }
                    stringBuffer.append("应用code:").append(pageDesignModelRelation.getApplication());
                    stringBuffer.append(",主模型code:").append(pageDesignModelRelation.getMainModelId());
                    removeMap.put(pageDesignModelRelation.getApplication()+"&&"+pageDesignModelRelation.getMainModelId(),"unique");
                }
                throw new BusinessException("子表被引用:" + stringBuffer);
            }
        }
        // Always returns null. A found relation is reported only through the exception.
        return null;
    }

    private List<PageDesignModelRelation> getMainQuoteTableIds(String modelCode, String serviceCode) {
        // Returns null when the model does not exist, which callers treat as no relations.
        PageDesignModel pageDesignModelMain = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelCode, serviceCode);
        if (pageDesignModelMain == null) {
            return null;
        }
        // The model's own code is added to its child table list so one query covers them all.
        List<String> childTableList = ModelUtils.getChildTableList(pageDesignModelMain.getModel());
        if (CollUtil.isNotEmpty(childTableList)) {
            childTableList.add(pageDesignModelMain.getCode());
        } else {
            childTableList = new ArrayList<>();
            childTableList.add(pageDesignModelMain.getCode());
        }
        List<PageDesignModelRelation> pageDesignModelRelations = pageDesignModelDao.queryAllRelationTables(childTableList, serviceCode);
        return pageDesignModelRelations;
    }

    private List<PageDesignModelRelation> getChildQuoteTableIds(String childModelCode, String serviceCode) {
        List<PageDesignModelRelation> pageDesignModelRelations = pageDesignModelDao.queryRelationTables(childModelCode, serviceCode);
        return pageDesignModelRelations;
    }

    private void getQuoteTableIdInModel(Model model, Map<String, Set<Model>> tableIdList) {
        // Groups models by the table each quote-query field references. Each model is stored with
        // only its name and comment, and child models are walked recursively.
        model.getFields().forEach(field -> {
            if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                AssociatedInfo associatedInfo = field.getAssociatedInfo();
                if (associatedInfo != null && !StringUtils.isEmpty(associatedInfo.getTableName())) {
                    Set<Model> curModels = CollUtil.isEmpty(tableIdList.get(associatedInfo.getTableName())) ? new HashSet<>() : tableIdList.get(associatedInfo.getTableName());
                    Model mo = Model.builder().name(model.getName()).comment(model.getComment()).build();
                    curModels.add(mo);
                    tableIdList.put(associatedInfo.getTableName(), curModels);
                }
            }
        });

        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            children.forEach(child -> getQuoteTableIdInModel(child, tableIdList));
        }
    }

    private List<String> getTablIdListInPageDesign(String code, String serviceCode) {
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(code, serviceCode);
        if (null != pageDesignModel && null != pageDesignModel.getModel()) {
            List<String> tableIdList = new ArrayList<>();
            // Collects the model and all descendants' names depth-first, parent before children,
            // for example [main, a, a1, b].
            getTablIdListInModel(pageDesignModel.getModel(), tableIdList);
            return tableIdList;
        }
        return new ArrayList<>();
    }

    private void getTablIdListInModel(Model model, List<String> tableIdList) {
        tableIdList.add(model.getName());
        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            children.forEach(child -> getTablIdListInModel(child, tableIdList));
        }
    }

    @Override
    public void checkTableIdUnique(CheckTableRelatedReq checkTableRelatedReq) {
        // 不做校验
    }

    @Override
    @OperationRecordCommit
    public void updatePageDesignPulishState(String code) {
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if (pageDesign == null) {
            log.info("can not get page design for this code=" + code);
            return;
        }
        Model model = pageDesign.getModel();
        // Only a model not yet published is flagged, saved and recorded. getIsPublished is
        // unboxed. Already published or model-less page designs change nothing.
        if (null != model && !model.getIsPublished()) {
            model.setIsPublished(true);
            mongoUserRepositoryDecorator.save(pageDesign);

            // 登记操作记录
            RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));
            return;
        }


    }

    @Override
    @OperationRecordCommit
    public void updatePageDesignDeleteState(String code) {

        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if (pageDesign == null) {
            log.info("can not get page design for this code=" + code);
            return;
        }
        // A soft delete: the document stays and only the flag is saved and recorded.
        pageDesign.setIsDeleted(true);
        mongoUserRepositoryDecorator.save(pageDesign);

        // 登记操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));
    }

  @Override
  @OperationRecordCommit
  public void copyPageDesignModel(DataEntryCopyReq dataEntryCopyReq) {
    String originCode = dataEntryCopyReq.getCode();
    String name = dataEntryCopyReq.getCustomName().getZh_CN() == null ? null : dataEntryCopyReq.getCustomName().getZh_CN();
    //如果为空说明没有复制页面设计
    PageDesign originPageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(originCode), PageDesign.class);
    // A missing source page design only logs a warning, so no UI design or metadata is produced.
    if (null == originPageDesign) {
      log.warn("要复制的作业：" + dataEntryCopyReq.getCode() + "未找到pageDesign数据！未生成界面设计数据和元数据");
      return;
    }
    //pageDesign insert
    PageDesign newPageDesign = new PageDesign();
    // The copy gets the caller's custom code and the target application. The model binding, work
    // type and action id are copied from the source.
    newPageDesign.setCode(dataEntryCopyReq.getCustomCode());
    newPageDesign.setName(name);
    newPageDesign.setApplication(dataEntryCopyReq.getTargetAppCode());
    newPageDesign.setType(originPageDesign.getType());
    newPageDesign.setSourceType(originPageDesign.getSourceType());
    newPageDesign.setDependOnGroundEnd(originPageDesign.getDependOnGroundEnd());
    newPageDesign.setAuthorityPrefix(originPageDesign.getAuthorityPrefix());
    newPageDesign.setSimpleModelCode(originPageDesign.getSimpleModelCode());
    newPageDesign.setServiceCode(originPageDesign.getServiceCode());
    newPageDesign.setWorkType(originPageDesign.getWorkType());
    newPageDesign.setActionId(originPageDesign.getActionId());
    //pageDesign作业内容插入异常数据删除
    deleteAbandonData(newPageDesign);

    //insert model of pageDesign
    Model copyModel = originPageDesign.getModel();
    // The source page design's model object is reused and mutated in memory for the copy. The
    // source document itself is not saved.
    copyModel.setIsPublished(false);
    // Maps every table name in the model tree to its new name for the custom code.
    Map<String, String> tableCodeMap = tableCodeMapping(copyModel, dataEntryCopyReq.getCustomCode(), originPageDesign.getApplication());
    Collection<String> values = tableCodeMap.values();
    CheckTableRelatedReq req = new CheckTableRelatedReq();
    req.setApplication(newPageDesign.getApplication()).setTableIdList(values);
    // 更换主表名
    copyModel.setComment(name);

    // The model's lang map must be non-null. Its comment takes the custom name's translations.
    Map<String, Map<String, String>> lang = copyModel.getLang();
    lang.put("comment", dataEntryCopyReq.getCustomName().toMap());
    // For double documents, the first system child is renamed to the new name plus a fixed suffix
    // and retranslated.
    if ("DOUBLE-DOCUMENT".equals(originPageDesign.getType())) {
      //更换子表名
      for (Model model : copyModel.getChildren()) {
        if (model.getIsSystem()) {
          String childComment = name + "子表";
          model.setComment(childComment);
          model.setLang(translateService.getTranslateLang(childComment, "comment"));
          break;
        }
      }
    }
    //替换模型中关联表code
    replaceMappingTableCodeInModel(tableCodeMap, copyModel);
    newPageDesign.setModel(copyModel);

    //insert dsl of pageDesign
    generateDslAction(newPageDesign);
  }

  /**
   * 关联活动的pageDesign 数据入库
   */
  @Override
  public void generateModelAndDsl(ActivityDto activityDto) {
    if ("api".equals(activityDto.getWorkType())) {
      // API activities build their model from the action here, before the page design is stored.
      this.apiService.createApiToPageDesignModel(activityDto.getActionId());
    }
    String code = activityDto.getCode();
    PageDesign pageDesign = new PageDesign();
    pageDesign.setCode(code);
    pageDesign.setName(activityDto.getName());
    pageDesign.setSourceType(activityDto.getSourceType());
    pageDesign.setType(activityDto.getCategory());
    pageDesign.setApplication(activityDto.getApplication());
    pageDesign.setDependOnGroundEnd(activityDto.getDependOnGroundEnd());
    pageDesign.setAuthorityPrefix(activityDto.getAuthorityPrefix());
    pageDesign.setServiceCode(activityDto.getSimpleModelServiceCode());
    pageDesign.setSimpleModelId(activityDto.getSimpleModelId());
    pageDesign.setSimpleModelServiceCode(activityDto.getSimpleModelServiceCode());
    pageDesign.setSimpleModelCode(activityDto.getSimpleModelCode());
    pageDesign.setSupportNavigateFlag(activityDto.getSupportNavigateFlag());
    pageDesign.setNavigateModelServiceCode(activityDto.getNavigateModelServiceCode());
    pageDesign.setNavigateModelCode(activityDto.getNavigateModelCode());
    pageDesign.setNavigateModelId(activityDto.getNavigateModelId());
    pageDesign.setCategory(activityDto.getCategory());
    pageDesign.setBusinessCode(activityDto.getBusinessCode());
    pageDesign.setActionId(activityDto.getActionId());
    pageDesign.setWorkType(activityDto.getWorkType());
    pageDesign.setMasterFromDataSourceName(true);

    BusinessDirModel businessModel = null;
    // The business directory entry supplies the model type. API activities override it with "api".
    if (!StringUtils.isEmpty(activityDto.getBusinessCode())) {
      businessModel = businessMongoDao.findByCode(activityDto.getBusinessCode());
      if(businessModel != null){
        pageDesign.setModelType(businessModel.getModelType());
      }
    }
    if ("api".equals(activityDto.getWorkType())) {
      pageDesign.setModelType(activityDto.getWorkType());
    }

    //pageDesign作业内容插入异常数据删除
    deleteAbandonData(pageDesign);
    log.info("作业入库，作业的code={}",code);
    // Inserted before DSL generation. generateDslAction later saves the same document again with
    // its DSL.
    mongoUserRepositoryDecorator.insert(pageDesign);
    if (activityDto.getAutoGenerateFlag() != null && activityDto.getAutoGenerateFlag()) {
        //自动生成标识的直接使用传入的dataView生成dsl
        Dsl pageDsl = new Dsl();
        pageDsl.setDataViewQuerys(activityDto.getDataViews());
        pageDesign.setPageDsl(pageDsl);
    } else if (!StringUtils.isEmpty(activityDto.getBusinessCode())) {
        //查询视图信息生成 autoGenerateFlag = true的dsl
        List<DataView> dataViewQuerys = new ArrayList<>();
        // 不是api类型
        if (!"api".equals(activityDto.getWorkType())) {
            QueryViewByModelRequest queryViewByModelRequest = new QueryViewByModelRequest();
            if(businessModel != null){
              queryViewByModelRequest.setModelId(businessModel.getModelId());
              queryViewByModelRequest.setServiceCode(businessModel.getServiceCode());
            }
            // 根据模型id，生产商，查询此模型下的视图
            Criteria criteria = Criteria.where("modelId").is(queryViewByModelRequest.getModelId())
                .and("productCode").is(queryViewByModelRequest.getServiceCode());
            //按排序升序排列
            Query query = new Query(criteria);
            query.with(Sort.by(Sort.Direction.ASC, "sort"));
            List<DataView> dataViews = dataViewMongoDao.find(query);
            if (CollUtil.isNotEmpty(dataViews)) {
                boolean oneDefaultFlag = false;
                for (DataView temp : dataViews) {
                  //自动生成标识的才存入dsl
                  if(!Boolean.TRUE.equals(temp.getAutoGenerateFlag())){
                    continue;
                  }
                  // 只允许有一个
                    if (temp.getIsDefault() && oneDefaultFlag) {
                        temp.setIsDefault(false);
                    }
                    DataView dataViewDataEntry = new DataView();
                    dataViewDataEntry.setCode(temp.getCode());
                    dataViewDataEntry.setIsDefault(temp.getIsDefault());
                    dataViewQuerys.add(dataViewDataEntry);
                    if (temp.getIsDefault()) {
                        oneDefaultFlag = true;
                    }
                }
            }
        }
        // The browse DSL carries only data view references. generateDslAction reuses it and fills
        // actions and data sources.
        Dsl pageDsl = new Dsl();
        pageDsl.setDataViewQuerys(dataViewQuerys);
        pageDesign.setPageDsl(pageDsl);
    }
    pageDesign.setAutoGenerateFlag(activityDto.getAutoGenerateFlag());

    //参考copyPageDesignModel() 生成符合格式要求的DSL
    generateDslAction(pageDesign);
    RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "create"));
  }

  /**
   * 命名检查
   */

  @Override
  public boolean assignNameCheck(String code) {
    if (StringUtils.isEmpty(code)) {
      // The check looks for "DataEntry_<code>" and returns true when no page design uses that
      // code.
      throw new ValidationException("Code cannot be null or empty!");
    }
    Query query = new Query(Criteria.where("code").is("DataEntry_" + code));
    PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
    return ObjectUtils.isEmpty(pageDesign);
  }

  @Override
  public boolean assignNameCheckForActivity(String code) {
    if (StringUtils.isEmpty(code)) {
      throw new ValidationException("Code cannot be null or empty!");
    }
    // Checks the code as given, returning true when it is free.
    Query query = new Query(Criteria.where("code").is(code));
    PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
    return ObjectUtils.isEmpty(pageDesign);
  }

  /**
   * 字段删除影响检查
   */
  @Override
  public List<String> checkTableFieldRelated(CheckTableFieldRelatedReqDto checkTableFieldRelatedReqDto) {
    // The field ids and model name are required. A blank service code skips the check and returns
    // an empty list.
    if (CollectionUtils.isEmpty(checkTableFieldRelatedReqDto.getFieldIds())) {
      throw new BusinessException("删除字段名不能为空");
    }
    if (StringUtils.isEmpty(checkTableFieldRelatedReqDto.getModelName())) {
      throw new BusinessException("模型名称不能为空");
    }
    if (StringUtils.isEmpty(checkTableFieldRelatedReqDto.getServiceCode())) {
      log.info("serviceCode is null");
      return new ArrayList<>();

    }
    List<PageDesignModelRelation> pageDesignModelRelations = pageDesignModelDao.queryAllRelationFieldTables(checkTableFieldRelatedReqDto.getModelName(), checkTableFieldRelatedReqDto.getServiceCode(), checkTableFieldRelatedReqDto.getFieldIds());
    if (CollUtil.isNotEmpty(pageDesignModelRelations)) {
      // Relations are grouped per application so the message lists each application's affected
      // models once.
      Map<String, List<String>> map = new HashMap<>();
      for (PageDesignModelRelation pageDesignModelRelation : pageDesignModelRelations) {
        if (map.containsKey(pageDesignModelRelation.getApplication())) {
          map.get(pageDesignModelRelation.getApplication()).add(pageDesignModelRelation.getMainModelId());
        } else {
          List<String> modelIds = new ArrayList<>();
          modelIds.add(pageDesignModelRelation.getMainModelId());
          map.put(pageDesignModelRelation.getApplication(), modelIds);
        }
      }
      StringBuilder stringBuilder = new StringBuilder();
      for (String key : map.keySet()) {
        stringBuilder.append("应用: ").append(key).append(", 模型: ").append(String.join(",", map.get(key))).append(";");
      }
      throw new BusinessException("该字段已经被关联，请检查" + stringBuilder.toString());
    }
    // Success always returns an empty list. Any relation is reported through the exception.
    return new ArrayList<>();

  }

  @Override
  @OperationRecordCommit
  public Neo4jActivity copyDataEntryV2(CaseCopyReqDto caseCopyReqDto) {

    // 1.根据 code 查询到实例并 copy
    Neo4jActivity activity = this.neo4jActivityService.findNeo4jActivityByCode(caseCopyReqDto.getDataEntryCode());
    // The activity must exist. Spring Assert throws IllegalArgumentException otherwise.
    Assert.notNull(activity, String.format("%s 未查到对应的作业记录", caseCopyReqDto.getDataEntryCode()));
    //生成新的作业code
    String code = this.buildGeneratorCodeUtil.individualCase(activity.getNameSpace(), "DE");
    caseCopyReqDto.setNewDataEntryCode(code);
    Assert.isNull(this.neo4jActivityService.findNeo4jActivityByCode(caseCopyReqDto.getNewDataEntryCode()),
        String.format("%s 已经存在", caseCopyReqDto.getNewDataEntryCode()));
    Assert.isNull(this.mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(caseCopyReqDto.getNewDataEntryCode()),
            Task.class),
        String.format("%s 已经存在任务中", caseCopyReqDto.getNewDataEntryCode()));
    // Translates the new name into the request before formatNew copies it onto the activity.
    translateService.translateCopyName(caseCopyReqDto, caseCopyReqDto.getNewDataEntryName());
    // 2.格式化新的
    activity.formatNew(caseCopyReqDto);
    // 4.保存属性与关系
    this.neo4jActivityService.upsert(activity);
    RecordCommitLocal.add(new OperationRecordWrapper(activity.getNameSpace(), "neo4jActivity", JSON.parseObject(JSON.toJSONString(activity)), "create"));

    // 3.查询并复制 ApplicationRelation
    ApplicationRelation ar = this.mongoUserRepositoryDecorator.findOne(
            QueryUtils.findByAppCodeAndCodeAndType(activity.getNameSpace(), caseCopyReqDto.getDataEntryCode(), "activity"),
            ApplicationRelation.class);
    // The source activity's application relation must exist. It is re-pointed at the new code,
    // name and tenants before saving.
    ar.formatNew(caseCopyReqDto.getNewDataEntryCode(), caseCopyReqDto.getNewDataEntryName(), caseCopyReqDto.getTenantIds());
    ApplicationRelation arSaved = this.mongoUserRepositoryDecorator.save(ar);
    RecordCommitLocal.add(new OperationRecordWrapper(arSaved.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(arSaved)), "create"));

    // 5.查询并复制 PageDesign
    PageDesign pageDesign = this.pageDesignDao.findByCode(caseCopyReqDto.getDataEntryCode());
    if (pageDesign != null) {
      // The page design takes the new activity's identity, and its UI elements are pointed at the
      // new activity code before insert.
      pageDesign.formatNew(activity);
      //将页面元素中的活动id改成新的活动id
      List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
      if(!CollectionUtils.isEmpty(pageUIElement)){
          pageUIElement.forEach(data -> data.setActivityId(code));
      }
      this.mongoUserRepositoryDecorator.insert(pageDesign);
      //复制子页面
      this.pageDesignSubPageHandler.copySubPage(caseCopyReqDto.getDataEntryCode(), pageDesign,code);
      RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "create"));
      //复制单据2.0元素
      List<PageUIElement> pageUIElementList = pageDesign.getPageUIElement();
      if(!CollectionUtils.isEmpty(pageUIElementList)){
        // Each element is inserted as a new document, with its id cleared and the request's tenant
        // ids set.
        for (PageUIElement p : pageUIElementList) {
          p.setObjectId(null);
          p.setTenantId(caseCopyReqDto.getTenantIds());
          pageUIElementDao.insertPageUIElement(p);
        }
      }

    }

    // 6.查询并复制 ActivityConfig
    ActivityConfig activityConfig = this.mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(caseCopyReqDto.getDataEntryCode()),
        ActivityConfig.class);
    if (activityConfig != null) {
      activityConfig.formatNew(activity);
      ActivityConfig acSaved = this.mongoUserRepositoryDecorator.save(activityConfig);
      RecordCommitLocal.add(new OperationRecordWrapper(acSaved.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(acSaved)), "create"));
    }


    // 规则校验复制
    ruleService.copy(activity.getNameSpace(), caseCopyReqDto.getDataEntryCode(), DomainTypeEnum.BASE_DATA.getType(), activity.getCode(), activity.getTenantId());

    // 标签复制
    tagService.copy(activity.getNameSpace(), caseCopyReqDto.getDataEntryCode(), DomainTypeEnum.BASE_DATA.getType(), activity.getCode(), caseCopyReqDto.getNewDataEntryName());

    return activity;
  }

  @Override
  public long countAutoGenerateByModelId(String modelId, String serviceCode) {
    Query query = new Query(Criteria.where("simpleModelCode").is(modelId)
            .and("serviceCode").is(serviceCode)
            .and("autoGenerateFlag").is(Boolean.TRUE));
    return mongoUserRepositoryDecorator.count(query, PageDesign.class);
  }

  @Override
  public void partOfDslSave(PageDesignPartSaveRequest pageDesignPartSaveRequest) {
    String code = pageDesignPartSaveRequest.getCode();
    if (StrUtil.isBlank(code)){
      throw new BusinessException("code required!");
    }
    // The stored page design must exist and already have a browse DSL. Only its operations, submit
    // actions and layout are replaced.
    PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
    if (pgDb.getPageDsl() == null){
      throw new BusinessException("please generate dsl!");
    }
    pgDb.getPageDsl().setOperations(pageDesignPartSaveRequest.getOperations());
    pgDb.getPageDsl().setSubmitActions(pageDesignPartSaveRequest.getSubmitActions());
    pgDb.getPageDsl().setLayout(pageDesignPartSaveRequest.getLayout());
    mongoUserRepositoryDecorator.save(pgDb);
    RecordCommitLocal.add(new OperationRecordWrapper(pgDb.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pgDb)), "update"));
  }

  @Override
  public void checkIsRelatedPageDesigns(String application, String processId) {
    // Matches page designs in the application whose edit submit actions reference this process id.
    // Any match blocks the caller with the listed codes.
    Query query = Query.query(new Criteria().andOperator(
            Criteria.where("application").is(application),
            Criteria.where("detailDsl.submitActions").elemMatch(Criteria.where("paras.processId").is(processId))));
    List<PageDesign> pageDesigns = mongoUserRepositoryDecorator.find(query, PageDesign.class);
    List<String> codes = pageDesigns.stream().map(PageDesign::getCode).collect(Collectors.toList());
    if (!CollectionUtils.isEmpty(pageDesigns)){
      throw new BusinessException("流程被引用，请先解除引用，作业code="+codes);
    }
  }

    @Override
    public Map<String, String> getActionIdByCode(String code) {
        // The stored page design must exist with a browse DSL. Data sources are looked up by the
        // simple model code.
        PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if (pgDb.getPageDsl() == null) {
            throw new BusinessException("please generate dsl!");
        }
        String modelCode = pgDb.getSimpleModelCode();
        Dsl pageDsl = pgDb.getPageDsl();
        Map<String, TmQueryAction> dataSources = pageDsl.getDataSources();
        Map<String, String> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(dataSources)) {
            // listAction is the browse source keyed by the model code, and detailAction the edit
            // source keyed "<code>_detail". For example, "order" reads "order" and "order_detail".
            // Missing entries leave the key out.
            TmQueryAction tmQueryAction = dataSources.get(modelCode);
            if (Objects.nonNull(tmQueryAction)) {
                result.put("listAction", tmQueryAction.getActionId());
            }
        }
        Dsl detailDsl = pgDb.getDetailDsl();
        if (Objects.nonNull(detailDsl)) {
            Map<String, TmQueryAction> dSources = detailDsl.getDataSources();
            if (!CollectionUtils.isEmpty(dSources)) {
                TmQueryAction tmQueryAction = dSources.get(modelCode + "_detail");
                if (Objects.nonNull(tmQueryAction)) {
                    result.put("detailAction", tmQueryAction.getActionId());
                }
            }
        }

        return result;
    }

    @Override
    public List<SearchPageDesignCodeResDto> getPageDesignByModel(SearchPageDesignCodeReqDto searchPageDesignCodeReqDto) {
        List<SearchPageDesignCodeResDto> result = new ArrayList<>();
        //第一步根据应用编号，服务编号，模型编号找到uuid列表
        List<PageDesign> pageDesigns = pageDesignDao.selectByAppCodeAndServiceCodeAndModelCode(searchPageDesignCodeReqDto.convertPageDesign());
        if (!pageDesigns.isEmpty()) {
            List<String> pageCodeList = pageDesigns.stream().map(PageDesign::getCode).collect(Collectors.toList());
            //第二步根据uuid,获取lang字段
            List<Neo4jActivity> neo4jActivityList = neo4jActivityService.findActivityByCodes(pageCodeList);
            //考虑到名字可能重复这里只取第一个
            Map<String, List<Map<String, Map<String, String>>>> langMap = neo4jActivityList.stream().collect(Collectors.groupingBy(Neo4jActivity::getName, Collectors.mapping(Neo4jActivity::getLang, Collectors.toList())));
            for (PageDesign pageDesign : pageDesigns) {
                SearchPageDesignCodeResDto searchPageDesignCodeResDto = new SearchPageDesignCodeResDto();
                searchPageDesignCodeResDto.setCode(pageDesign.getCode());
                searchPageDesignCodeResDto.setName(pageDesign.getName());
                if (langMap.containsKey(pageDesign.getName())) {
                    List<Map<String, Map<String, String>>> langList = langMap.get(pageDesign.getName());
                    if (!langList.isEmpty()) {
                        searchPageDesignCodeResDto.setLang(langList.get(0));
                    }
                }
                result.add(searchPageDesignCodeResDto);
            }
            return result;

        }
        return result;
    }

    public PageDesign generateQueryPlanDsl4OldModelDriver(PageDesign pageDesign, PageDesignModel pageDesignModel) {
        Dsl pageDsl = pageDesign.getPageDsl();
        Model model = pageDesignModel.getModel();
        List<ModelIndex> index = model.getIndex();
        //检查模型有无业务主键
        if (Objects.isNull(index) || CollectionUtils.isEmpty(index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).collect(Collectors.toList()))) {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
        String category = pageDesign.getCategory();
        PageDesignModel navigateModel = null;
        Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        if (supportNavigateFlag) {
            navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
        }
        CreateApiVo createApiVo = new CreateApiVo();
        createApiVo.setNeedCreateApiFlag(pageDesignModel.getNeedCreateApi());
        // The first browse and edit data sources supply action ids for the quote field lookup. The
        // edit source also takes the edit DSL's paging flag and the "_detail" name.
        if (Objects.nonNull(pageDesign.getPageDsl())) {
            if (CollectionUtil.isNotEmpty(pageDesign.getPageDsl().getDataSources())) {
                Map<String, TmQueryAction> pageDslDataSources = pageDsl.getDataSources();
                Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();

                createApiVo.setPageDslActionId(firstEntry.getValue().getActionId());
            }
        }
        if (Objects.nonNull(pageDesign.getDetailDsl())) {
            if (CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
                Map<String, TmQueryAction> detailDslDataSources = pageDesign.getDetailDsl().getDataSources();
                Map.Entry<String, TmQueryAction> firstEntry = detailDslDataSources.entrySet().stream().findFirst().get();
                firstEntry.getValue().setEnablePaging(pageDesign.getDetailDsl().getEnablePaging());
                createApiVo.setDetailDslActionId(firstEntry.getValue().getActionId());
                pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode()+"_detail");
                if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                    pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel)+"_detail");
                }
            }
        }

        String serviceCode = pageDesignModel.getServiceCode();
        List<String> quoteFields = new ArrayList<>();
        if (!"api".equals(pageDesign.getWorkType())) {
            quoteFields = dataEntryConverter.getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
        }
        //生成browserPage
        generateQueryPlanDsl4Browser(pageDesign, model, category, navigateModel, serviceCode, quoteFields, new ArrayList<>());
        //移除旧的编辑页
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
        mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
        return pageDesign;
    }

    public PageDesign generateQueryPlanDsl4OldApiDsl(PageDesign pageDesign) {
        //移除旧的浏览页
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getPageDsl(), "browse-page");
        //移除旧的编辑页
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
        mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
        return pageDesign;
    }

    public PageDesign getQueryPlan4OldMobileDsl(PageDesign pageDesign) {

        //移除旧的浏览页
        moveOldComponents4QueryPlanDslWithMobile(pageDesign, pageDesign.getPageDslMobile(), "browse-page-mobile");
        //移除旧的编辑页
        moveOldComponents4QueryPlanDslWithMobile(pageDesign, pageDesign.getDetailDslMobile(), "edit-page-mobile");
        return pageDesign;
    }


    @Override
    public PageDesign generateDsl4QueryPlanByCode(String code, List<DataView> dataViews) {
        // The page design must exist and not be abandoned, and its model must resolve with at
        // least one unique index.
        Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        if (Objects.isNull(pageDesign)) {
            throw new BusinessException("找不到生成的初始化作业信息");
        }
        PageDesignModel pageDesignModel;
        //区分模型驱动与接口驱动的生成方式
        if ("api".equals(pageDesign.getWorkType())) {
            pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
        } else {
            pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode());
        }
        if (null == pageDesignModel) {
            throw new BusinessException("找不到对应的模型");
        }
        Model model = pageDesignModel.getModel();
        List<ModelIndex> index = model.getIndex();
        //检查模型有无业务主键
        if (!Objects.isNull(index) && !CollectionUtils.isEmpty(index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).collect(Collectors.toList()))) {
            // Business keys come from a unique index with tenantsid removed.
            List<String> businessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(ModelIndex::getMember).get().stream().filter(field -> !"tenantsid".equals(field)).collect(Collectors.toList());

            //是否生成编辑页管理状态相关
            boolean needManageStatusFlag = isNeedManageStatusFlag(pageDesign, model);
            // Deletes existing rules when the edit DSL has no layout, so they are regenerated
            // below.
            boolean rebornRulesFlag = isRebornRulesFlag(pageDesign);

            RuleGenerator ruleGenerator = new RuleGenerator();
            List<Rule> rules = new ArrayList<>();
            BatchRule batchRule = new BatchRule();
            String category = pageDesign.getCategory();
            PageDesignModel navigateModel = null;
            Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag() ;
            //查询导航模型
            if (supportNavigateFlag) {
                navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
            }
            String serviceCode = pageDesignModel.getServiceCode();

            // Non-sign documents rebuild the browse page from data views, or from the stored views
            // when the list is empty. Sign documents build it from the model below.
            if (!"SIGN-DOCUMENT".equals(pageDesign.getType())) {
                generateQueryPlanDsl4Browser(pageDesign, model, category, navigateModel, serviceCode, new ArrayList<>(), dataViews);
            }

            //generate edit page dsl
            CreateApiVo createApiVo = new CreateApiVo();
            createApiVo.setNeedCreateApiFlag(pageDesignModel.getNeedCreateApi());
            //编辑页则添加主表的数据权限规则
            if (Objects.nonNull(pageDesign.getDetailDsl())) {
                if (CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
                    Map<String, TmQueryAction> detailDslDataSources = pageDesign.getDetailDsl().getDataSources();
                    Map.Entry<String, TmQueryAction> firstEntry = detailDslDataSources.entrySet().stream().findFirst().get();
                    firstEntry.getValue().setEnablePaging(pageDesign.getDetailDsl().getEnablePaging());
                    createApiVo.setDetailDslActionId(firstEntry.getValue().getActionId());
                    pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode()+"_detail");
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel)+"_detail");
                    }
                    List<Map<String, String>> mapList = handleSystemField(pageDesignModel, model);
                    List<Rule> rules1 = ruleGenerator.generateDataPermissionsRules(pageDesignModel.getApplication(), pageDesign.getCode(), mapList);
                    if (!CollectionUtils.isEmpty(rules1)) {
                        rules.addAll(rules1);
                    }
                }
            }
            List<String> quoteFields = new ArrayList<>();
            if (!"api".equals(pageDesign.getWorkType())) {
                quoteFields = dataEntryConverter.getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
            }
            // Sign documents convert the browse page from the model and move it under the
            // "basic-data" type.
            if ("SIGN-DOCUMENT".equals(pageDesign.getType())) {
                generatePageDsl4SignDocument(pageDesign, pageDesignModel, model, category, navigateModel, serviceCode, createApiVo, quoteFields);
            }
            // The edit page is generated after the browse page, using the same quote fields and
            // rule list.
            generateQueryPlan4Edit(pageDesign, pageDesignModel, model, businessKeys, needManageStatusFlag, rebornRulesFlag, ruleGenerator, rules, category, navigateModel, serviceCode, quoteFields);
            if (rebornRulesFlag) {
                rulesTranslate(rules, batchRule);
            }
            // Rules are saved before the page design is upserted by code.
            mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
            return pageDesign;
        } else {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
    }

    @Override
    public PageDesign generateDsl4QueryPlanByCodeV2(String code, List<DataView> dataViews) {
        Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        if (Objects.isNull(pageDesign)) {
            throw new BusinessException("找不到生成的初始化作业信息");
        }
        PageDesignModel pageDesignModel;
        //区分模型驱动与接口驱动的生成方式
        if ("api".equals(pageDesign.getWorkType())) {
            pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
        } else {
            pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode());
        }
        if (null == pageDesignModel) {
            throw new BusinessException("找不到对应的模型");
        }
        Model model = pageDesignModel.getModel();
        List<ModelIndex> index = model.getIndex();
        //检查模型有无业务主键
        if (!Objects.isNull(index) && !CollectionUtils.isEmpty(index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).collect(Collectors.toList()))) {

            PageDesignModel navigateModel = null;
            Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag() ;
            //查询导航模型
            if (supportNavigateFlag) {
                navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
            }

            if (!"SIGN-DOCUMENT".equals(pageDesign.getType())) {
                generateQueryPlanDsl4BrowserV2(pageDesign, dataViews);
            }

            if (Objects.nonNull(pageDesign.getDetailDsl())) {
                if (CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
                    Map<String, TmQueryAction> detailDslDataSources = pageDesign.getDetailDsl().getDataSources();
                    Map.Entry<String, TmQueryAction> firstEntry = detailDslDataSources.entrySet().stream().findFirst().get();
                    firstEntry.getValue().setEnablePaging(pageDesign.getDetailDsl().getEnablePaging());
                    pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode()+"_detail");
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel)+"_detail");
                    }
                }
            }
            if ("SIGN-DOCUMENT".equals(pageDesign.getType())) {
                generatePageDsl4SignDocumentV2(pageDesign, pageDesignModel);
            }
            // Decided after the browse page is built and applied only to the edit page's state
            // management.
            boolean needManageStatusFlag = isNeedManageStatusFlag(pageDesign, model);

            generateQueryPlan4EditV2(pageDesign, navigateModel, needManageStatusFlag);
            mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
            return pageDesign;
        } else {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
    }

    /**
     * 生成签核单据的浏览页dsl
     */
    private void generatePageDsl4SignDocument(PageDesign pageDesign, PageDesignModel pageDesignModel, Model model,
            String category, PageDesignModel navigateModel, String serviceCode, CreateApiVo createApiVo,
            List<String> quoteFields) {
        // The first browse source takes the browse paging flag, and its action id feeds quote
        // field lookup. The source name becomes the model code or API path.
        if (pageDesign.getPageDsl() != null && CollectionUtil.isNotEmpty(pageDesign.getPageDsl().getDataSources())) {
            Map<String, TmQueryAction> pageDslDataSources = pageDesign.getPageDsl().getDataSources();
            Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();
            firstEntry.getValue().setEnablePaging(pageDesign.getPageDsl().getEnablePaging());
            createApiVo.setPageDslActionId(firstEntry.getValue().getActionId());
            pageDesign.getPageDsl().setDataSourceName(pageDesignModel.getCode());
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getPageDsl().setDataSourceName(getApiMainDataName(pageDesignModel));
            }
        }
        dataEntryConverter.convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, null, navigateModel,
                pageDesignModel);
        // "basic-data" matches neither branch in moveOldComponents4QueryPlanDsl, so the page's
        // browse DSL field is not reassigned. The same object is still cleared in place.
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getPageDsl(), "basic-data");
    }

    /**
     * 签核单据浏览页：清空布局与操作后替换旧组件
     */
    private void generatePageDsl4SignDocumentV2(PageDesign pageDesign, PageDesignModel pageDesignModel) {
        if (pageDesign.getPageDsl() != null && pageDesign.getPageDsl().getDataSources() != null) {
            Map<String, TmQueryAction> pageDslDataSources = pageDesign.getPageDsl().getDataSources();
            Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();
            firstEntry.getValue().setEnablePaging(pageDesign.getPageDsl().getEnablePaging());
            pageDesign.getPageDsl().setDataSourceName(pageDesignModel.getCode());
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getPageDsl().setDataSourceName(getApiMainDataName(pageDesignModel));
            }
        }
        Dsl pageDsl = pageDesign.getPageDsl();
        // The browse layout and operations are set to immutable empty lists so the moved element
        // holds no components. The move then nulls them.
        pageDsl.setLayout(Collections.EMPTY_LIST);
        pageDsl.setOperations(Collections.EMPTY_LIST);
        moveOldComponents4QueryPlanDsl(pageDesign, pageDsl, "basic-data");
    }

    /**
     * 查询方案编辑生成dsl、sql生成
     *
     * @param pageDesign                待保存信息类
     * @param pageDesignModel           模型搜索类
     * @param model                     业务模型
     * @param businessKeys              业务模型对应主键名称
     * @param needManageStatusFlag      是否管理状态标识
     * @param rebornRulesFlag           是否生成规则
     * @param ruleGenerator             规则生成实现类
     * @param rules                     待保存sql信息
     * @param category                  页面categorycode
     * @param navigateModel             主从表时,关联字段对应的模型数据
     * @param serviceCode               serviceCode
     * @param quoteFields               关联字段
     */
    private void generateQueryPlan4Edit(PageDesign pageDesign, PageDesignModel pageDesignModel, Model model,
                                        List<String> businessKeys, boolean needManageStatusFlag, boolean rebornRulesFlag, RuleGenerator ruleGenerator,
                                        List<Rule> rules, String category, PageDesignModel navigateModel, String serviceCode, List<String> quoteFields) {
        // State management is set first. SIGN and tree single documents only add rules, with no
        // edit conversion.
        StateManagement stateManagement = dslHelper.generateStateManagement(needManageStatusFlag);
        pageDesign.setExtendedFields(stateManagement);
        switch (category) {
            case "SIGN-DOCUMENT":
            case "TREEDATA-SINGLE-DOCUMENT":
                if (rebornRulesFlag) {
                    // Rule paths here use "<model>_detail", matching the edit data source name,
                    // unless the API path mapping replaces them.
                    String path = model.getName() + "_detail";
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                    } else {
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                    }
                }
                break;
            case "DOUBLE-DOCUMENT":
            case "DOUBLE-DOCUMENT-MULTI":
            case "TREEDATA-DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                // Double documents clear edit operations, convert the edit DSL, and generate main
                // plus child rules.
                if (Objects.nonNull(pageDesign.getDetailDsl())) {
                    pageDesign.getDetailDsl().setOperations(null);
                }
                dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, navigateModel);
                if (rebornRulesFlag) {
                    List<Model> childModels = model.getChildren() == null ? new ArrayList<>() : model.getChildren();
                    List<String> collect = childModels.stream().map(Model::getName).collect(Collectors.toList());
                    String path = model.getName() + "_detail";
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                        addChildRules(pageDesign, model, ruleGenerator, rules, category, childModels, path, pageDesignModel.getModelFullPathList());
                    } else {
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                        addChildRules(pageDesign, model, ruleGenerator, rules, category, childModels);
                    }
                }
                break;
            case "DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT-FORM":
                if (Objects.nonNull(pageDesign.getDetailDsl())) {
                    pageDesign.getDetailDsl().setOperations(null);
                }
                dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, navigateModel);
                if (rebornRulesFlag) {
                    String path = model.getName() + "_detail";
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                    } else {
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                    }
                }
                break;
            default:
                break;
        }

        // The converted edit layout is moved into an edit-page element last.
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
    }

    /**
     * v2接口 查询方案编辑生成dsl
     */
    private void generateQueryPlan4EditV2(PageDesign pageDesign, PageDesignModel navigateModel, boolean needManageStatusFlag){

        StateManagement stateManagement = dslHelper.generateStateManagement(needManageStatusFlag);
        pageDesign.setExtendedFields(stateManagement);

        Dsl detailDsl = pageDesign.getDetailDsl();
        // The edit DSL must exist. Its layout becomes the single V2 component before being moved
        // into an element.
        detailDsl.setLayout(new ArrayList<>());
        AbstractComponent abstractComponent = dslHelper.generateDetailLayoutV2(detailDsl.getLayout(), navigateModel);
        detailDsl.getLayout().add(abstractComponent);

        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
    }

    private void setDefaultResponse(GenerateDefaultDsl generateDefaultDsl) {
        // Empty response for unsupported or failed sources. ListUtil.empty lists are immutable.
        ElementsDsl element = new ElementsDsl();
        element.setSubmitActions(ListUtil.empty());
        element.setLayout(ListUtil.empty());
        element.setHooks(ListUtil.empty());
        element.setOperations(ListUtil.empty());
        element.setGridSettings(ListUtil.empty());
        generateDefaultDsl.setElements(element);
    }

    @Override
    public List<GenerateDefaultDsl> generateDefaultDslByCode(GenerateDefaultDslRequest request) {
        String category = request.getCategory();
        List<GenerateDefaultDsl> responses = new ArrayList<>();
        // One response per requested data source, added before filling so the order matches the
        // request even when an entry falls back to empty.
        for (GenerateDefaultDsl defaultDsl : request.getDataSourceList()) {
            GenerateDefaultDsl generateDefaultDsl = new GenerateDefaultDsl();
            responses.add(generateDefaultDsl);

            generateDefaultDsl.setCode(defaultDsl.getCode());
            generateDefaultDsl.setActivityId(defaultDsl.getActivityId());
            generateDefaultDsl.setPageCode(defaultDsl.getPageCode());
            // A fresh in-memory page design per entry, never saved, carries the application, model
            // and service for the generators.
            PageDesign pageDesign = new PageDesign();
            pageDesign.setPageDsl(new Dsl());
            pageDesign.setDetailDsl(new Dsl());
            pageDesign.setType(request.getCategory());
            PageDesignModel pageDesignModel;
            String queryPlanCode;
            // A missing query plan or model throws and aborts the whole request. An ESP action
            // that fails to convert only gives that entry an empty response.
            if ("QUERYPLAN".equals(defaultDsl.getType())) {
                Query query = new Query(Criteria.where("code").is(defaultDsl.getCode()));
                DataView dataView = mongoUserRepositoryDecorator.findOne(query, "dataView", DataView.class);
                if (Objects.isNull(dataView)) {
                    throw new BusinessException("查询方案不存在");
                }
                pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(dataView.getModelId(), dataView.getProductCode());
                if (Objects.isNull(pageDesignModel)) {
                    throw new BusinessException("找不到查询方案对应的模型");
                }
                queryPlanCode = dataView.getCode();
                pageDesign.setApplication(pageDesignModel.getApplication());
                pageDesign.setModelType(pageDesignModel.getModelType());
                pageDesign.setSimpleModelCode(pageDesignModel.getCode());
                pageDesign.setServiceCode(pageDesignModel.getServiceCode());
            } else if("ESP".equals(defaultDsl.getType())){
                try {
                    pageDesignModel = apiService.createApiToPageDesignModel(defaultDsl.getActionId());
                    pageDesign.setApplication(request.getApplication());
                    pageDesign.setModelType(pageDesignModel.getModelType());
                    pageDesign.setSimpleModelCode(pageDesignModel.getCode());
                    pageDesign.setServiceCode(pageDesignModel.getServiceCode());
                    pageDesign.setWorkType("api");
                    pageDesign.setActionId(defaultDsl.getActionId());
                    queryPlanCode = defaultDsl.getActionId();
                } catch (Exception e) {
                    log.error("esp接口不满足生成作业的规则，无法生成默认dsl, errMsg={}", e.getMessage());
                    setDefaultResponse(generateDefaultDsl);
                    continue;
                }
            }else{
                setDefaultResponse(generateDefaultDsl);
                continue;
            }
            Model model = pageDesignModel.getModel();
            String serviceCode = pageDesignModel.getServiceCode();
            // The browse page takes its layout, hooks, operations and grid settings from the
            // query-plan conversion, and its submit actions from the action generator. An unknown
            // page code gives an empty response.
            switch (defaultDsl.getPageCode()) {
                case "browse-page":
                    Dsl queryPlanPageDsl = dataEntryConverter.convertPageDslByQueryPlan(serviceCode, category, pageDesign, model,
                            new ArrayList<>(), null, null, pageDesignModel, queryPlanCode);
                    PageDesign pageDesignPage = generateDslAction4QueryPlan(pageDesign, pageDesignModel, defaultDsl.getPageCode());
                    ElementsDsl elementPage = new ElementsDsl();
                    elementPage.setSubmitActions(Objects.nonNull(pageDesignPage.getPageDsl().getSubmitActions())?pageDesignPage.getPageDsl().getSubmitActions():ListUtil.empty());
                    elementPage.setLayout(Objects.nonNull(queryPlanPageDsl.getLayout())?queryPlanPageDsl.getLayout():ListUtil.empty());
                    elementPage.setHooks(Objects.nonNull(queryPlanPageDsl.getHooks())?queryPlanPageDsl.getHooks():ListUtil.empty());
                    elementPage.setOperations(Objects.nonNull(queryPlanPageDsl.getOperations())?queryPlanPageDsl.getOperations():ListUtil.empty());
                    elementPage.setGridSettings(Objects.nonNull(queryPlanPageDsl.getGridSettings())?queryPlanPageDsl.getGridSettings():ListUtil.empty());
                    generateDefaultDsl.setElements(elementPage);
                    break;
                case "edit-page":
                    // The edit page uses the model's converted edit DSL plus generated edit submit
                    // actions. Empty collections become immutable empty lists.
                    Dsl queryPlanDetailDsl = dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, new ArrayList<>(), null);
                    PageDesign pageDesignDetail = generateDslAction4QueryPlan(pageDesign, pageDesignModel, defaultDsl.getPageCode());
                    ElementsDsl elementDetail = new ElementsDsl();
                    elementDetail.setSubmitActions(Objects.nonNull(pageDesignDetail.getDetailDsl().getSubmitActions())?pageDesignDetail.getDetailDsl().getSubmitActions():ListUtil.empty());
                    elementDetail.setLayout(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getLayout())?queryPlanDetailDsl.getLayout():ListUtil.empty());
                    elementDetail.setHooks(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getHooks())?queryPlanDetailDsl.getHooks():ListUtil.empty());
                    elementDetail.setOperations(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getOperations())?queryPlanDetailDsl.getOperations():ListUtil.empty());
                    elementDetail.setGridSettings(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getGridSettings())?queryPlanDetailDsl.getGridSettings():ListUtil.empty());
                    generateDefaultDsl.setElements(elementDetail);
                    break;
                default:
                    setDefaultResponse(generateDefaultDsl);
            }
        }
        return responses;
    }

    /**
     * v2url根据查询方案或esp接口生成生成dsl
     *
     * @param request 输入信息
     * @return 生成dsl
     */
    @Override
    public List<GenerateDefaultDsl> generateDefaultDslByCodeV2(GenerateDefaultDslRequest request) {
        String category = request.getCategory();
        List<GenerateDefaultDsl> responses = new ArrayList<>();
        // Same per-entry handling as the first version, but layouts come from DslHelper and
        // actions are renamed to the entry's data source name.
        for (GenerateDefaultDsl defaultDsl : request.getDataSourceList()) {
            GenerateDefaultDsl generateDefaultDsl = new GenerateDefaultDsl();
            responses.add(generateDefaultDsl);

            generateDefaultDsl.setCode(defaultDsl.getCode());
            generateDefaultDsl.setActivityId(defaultDsl.getActivityId());
            generateDefaultDsl.setPageCode(defaultDsl.getPageCode());
            PageDesign pageDesign = new PageDesign();
            pageDesign.setPageDsl(new Dsl());
            pageDesign.setDetailDsl(new Dsl());
            pageDesign.setType(request.getCategory());
            PageDesignModel pageDesignModel;
            String queryPlanCode;
            if ("QUERYPLAN".equals(defaultDsl.getType())) {
                Query query = new Query(Criteria.where("code").is(defaultDsl.getCode()));
                DataView dataView = mongoUserRepositoryDecorator.findOne(query, "dataView", DataView.class);
                if (Objects.isNull(dataView)) {
                    throw new BusinessException("查询方案不存在");
                }
                pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(dataView.getModelId(), dataView.getProductCode());
                if (Objects.isNull(pageDesignModel)) {
                    throw new BusinessException("找不到查询方案对应的模型");
                }
                queryPlanCode = dataView.getCode();
                pageDesign.setApplication(pageDesignModel.getApplication());
                pageDesign.setModelType(pageDesignModel.getModelType());
                pageDesign.setSimpleModelCode(pageDesignModel.getCode());
                pageDesign.setServiceCode(pageDesignModel.getServiceCode());
            } else if("ESP".equals(defaultDsl.getType())){
                try {
                    pageDesignModel = apiService.createApiToPageDesignModel(defaultDsl.getActionId());
                    pageDesign.setApplication(request.getApplication());
                    pageDesign.setModelType(pageDesignModel.getModelType());
                    pageDesign.setSimpleModelCode(pageDesignModel.getCode());
                    pageDesign.setServiceCode(pageDesignModel.getServiceCode());
                    pageDesign.setWorkType("api");
                    pageDesign.setActionId(defaultDsl.getActionId());
                    queryPlanCode = defaultDsl.getActionId();
                } catch (Exception e) {
                    log.error("esp接口不满足生成作业的规则，无法生成默认dsl, errMsg={}", e.getMessage());
                    setDefaultResponse(generateDefaultDsl);
                    continue;
                }
            }else{
                setDefaultResponse(generateDefaultDsl);
                continue;
            }
            Model model = pageDesignModel.getModel();
            String serviceCode = pageDesignModel.getServiceCode();
            switch (defaultDsl.getPageCode()) {
                case "browse-page":
                    // Captured before generateDslAction4QueryPlanV2 replaces the browse DSL with a
                    // fresh one, so layout, hooks, operations and grid settings come from the
                    // initial empty Dsl.
                    Dsl queryPlanPageDsl = pageDesign.getPageDsl();
                    PageDesign pageDesignPage = generateDslAction4QueryPlanV2(pageDesign, pageDesignModel, defaultDsl.getPageCode(), defaultDsl.getDataSourceName());
                    ElementsDsl elementPage = new ElementsDsl();
                    elementPage.setSubmitActions(Objects.nonNull(pageDesignPage.getPageDsl().getSubmitActions())?pageDesignPage.getPageDsl().getSubmitActions():ListUtil.empty());
                    elementPage.setLayout(Objects.nonNull(queryPlanPageDsl.getLayout())?queryPlanPageDsl.getLayout():ListUtil.empty());
                    elementPage.setHooks(Objects.nonNull(queryPlanPageDsl.getHooks())?queryPlanPageDsl.getHooks():ListUtil.empty());
                    elementPage.setOperations(Objects.nonNull(queryPlanPageDsl.getOperations())?queryPlanPageDsl.getOperations():ListUtil.empty());
                    elementPage.setGridSettings(Objects.nonNull(queryPlanPageDsl.getGridSettings())?queryPlanPageDsl.getGridSettings():ListUtil.empty());
                    generateDefaultDsl.setElements(elementPage);
                    break;
                case "edit-page":
                    // The V2 layout is built on this captured object.
                    // generateDslAction4QueryPlanV2 then installs a new edit DSL for the actions,
                    // but this reference still holds the generated layout.
                    Dsl queryPlanDetailDsl = pageDesign.getDetailDsl();
                    queryPlanDetailDsl.setLayout(new ArrayList<>());
                    AbstractComponent abstractComponent = dslHelper.generateDetailLayoutV2(queryPlanDetailDsl.getLayout(), null);
                    queryPlanDetailDsl.getLayout().add(abstractComponent);
                    PageDesign pageDesignDetail = generateDslAction4QueryPlanV2(pageDesign, pageDesignModel, defaultDsl.getPageCode(), defaultDsl.getDataSourceName());
                    ElementsDsl elementDetail = new ElementsDsl();
                    elementDetail.setSubmitActions(Objects.nonNull(pageDesignDetail.getDetailDsl().getSubmitActions())?pageDesignDetail.getDetailDsl().getSubmitActions():ListUtil.empty());
                    elementDetail.setLayout(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getLayout())?queryPlanDetailDsl.getLayout():ListUtil.empty());
                    elementDetail.setHooks(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getHooks())?queryPlanDetailDsl.getHooks():ListUtil.empty());
                    elementDetail.setOperations(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getOperations())?queryPlanDetailDsl.getOperations():ListUtil.empty());
                    elementDetail.setGridSettings(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getGridSettings())?queryPlanDetailDsl.getGridSettings():ListUtil.empty());
                    generateDefaultDsl.setElements(elementDetail);
                    break;
                default:
                    setDefaultResponse(generateDefaultDsl);
            }
        }
        return responses;
    }


    /**
     * Generates a DSL query plan for a browser page based on the provided
     * page design, model, and configuration parameters. This method processes
     * the page DSL to retrieve data view configurations, constructs query
     * actions, and adds them to the DSL's data source.
     *
     * @param pageDesign        The design object containing the structure
     *                          and configuration of the page.
     * @param model             The model used in the DSL generation process.
     * @param category          The category related to the page design.
     * @param navigateModel     The navigational context for the page model.
     * @param serviceCode       The code identifying the service associated with
     *                          the page.
     * @param quoteFields       A list of fields to be referenced in the DSL.
     * @param dataViewQueries   A list of data view query configurations, or null
     *                          or empty to retrieve the configurations based on the
     *                          provided page design.
     */
    private void generateQueryPlanDsl4Browser(PageDesign pageDesign, Model model, String category, PageDesignModel navigateModel, String serviceCode, List<String> quoteFields, List<DataView> dataViewQueries) {
        // Nothing happens when the page has no browse DSL.
        Dsl pageDsl = pageDesign.getPageDsl();
        if (Objects.nonNull(pageDsl)) {
            Map<String, TmQueryAction> queryPlanDataSources = new HashMap<>();
            // Stored data views for this service and business code are sorted by "sort" and used
            // only when the caller passed none.
            Criteria criteria = Criteria.where("productCode").is(pageDesign.getServiceCode())
                    .and("businessCode").is(pageDesign.getBusinessCode());
            Query query = new Query(criteria);
            query.with(Sort.by(Sort.Order.asc("sort")));

            if (CollectionUtils.isEmpty(dataViewQueries)) {
                dataViewQueries = dataViewMongoDao.find(query);
            }
            List<String> dataSourceNames = new ArrayList<>();
            List<PageUIElement> pageUIElements = new ArrayList<>();
            int sequence = 0;
            for (DataView dataView : dataViewQueries) {
                // Each view's own model builds browse actions on the shared browse DSL. The first
                // entry of the resulting data source map is the template for this view's query
                // plan source.
                PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodePartModeNeedGroup(dataView.getModelId(), dataView.getProductCode());
                PageDesign pageDesignPageAction = generateDslAction4QueryPlan(pageDesign, pageDesignModel, "browse-page");
                Map<String, TmQueryAction> pageDslDataSources = pageDesignPageAction.getPageDsl().getDataSources();
                Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();

                CreateApiVo createApiVo = new CreateApiVo();
                createApiVo.setNeedCreateApiFlag(pageDesignModel.getNeedCreateApi());
                createApiVo.setPageDslActionId(firstEntry.getValue().getActionId());
                // Quote fields are recomputed per view from its browse action id, except for
                // API-driven pages.
                if (!"api".equals(pageDesign.getWorkType())) {
                    quoteFields = dataEntryConverter.getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
                }

                TmQueryAction tmQueryAction = new TmQueryAction();
                BeanUtil.copyProperties(firstEntry.getValue(), tmQueryAction);

                // Sequence numbers follow the view order, 0, 1, 2 and so on. The view code becomes
                // the action id, and paging is left unset.
                tmQueryAction.setSequence(sequence++);
                tmQueryAction.setActionId(dataView.getCode());
                tmQueryAction.setType("QUERYPLAN");
                tmQueryAction.setEnablePaging(null);
                String dataViewName = dataView.getName();
                tmQueryAction.setTitle(dataViewName);
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                // If translation fails, every language uses the view name unchanged.
                try {
                    Map<String, String> content = new HashMap<>();
                    content.put("title", dataViewName);
                    lang = translateService.getTranslateMultiLanguageDTO(content);
                } catch (Exception e) {
                    // 翻译失败时，各语言均使用原名称
                    MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
                    multiLanguageDTO.setZh_CN(dataViewName);
                    multiLanguageDTO.setZh_TW(dataViewName);
                    multiLanguageDTO.setEn_US(dataViewName);
                    lang.put("title", multiLanguageDTO);
                }
                tmQueryAction.setLang(lang);
                JSONObject dataViewQuery = new JSONObject();
                dataViewQuery.put("isDefault", dataView.getIsDefault());
                // A view without a type is recorded as "manual".
                dataViewQuery.put("type", StringUtils.isEmpty(dataView.getType()) ? "manual" : dataView.getType());
                dataViewQuery.put("code", dataView.getCode());
                tmQueryAction.setDataViewQuery(dataViewQuery);
                queryPlanDataSources.put(dataView.getCode(), tmQueryAction);
                dataSourceNames.add(dataView.getCode());

                //生成dsl，然后插入页面元管表
                Dsl queryPlanDsl = dataEntryConverter.convertPageDslByQueryPlan(serviceCode, category, pageDesign, pageDesignModel.getModel(),
                        quoteFields, null, navigateModel, pageDesignModel, dataView.getCode());
                String generateCode = CodeGenerateUtil.generateCode(pageDesign.getCode());
                PageUIElement pageUIElement = pageUIElementDao.insertPageUIElement(pageDesign, queryPlanDsl, dataView, "browse-page", generateCode);
                pageUIElements.add(pageUIElement);
            }

            /*
            * 清洗掉旧属性值
            * */
            pageDsl.setDataSources(queryPlanDataSources);
            pageDsl.setDataSourceNames(dataSourceNames);
            pageDsl.setLayout(null);
            pageDsl.setEnablePaging(null);
            pageDsl.setOperations(null);
            pageDsl.setSubmitActions(null);
            pageDsl.setGridSettings(null);
            pageDsl.setHooks(null);
            pageDesign.setPageDsl(pageDsl);
            // The element list is replaced by this page's query-plan elements. Edit moves that
            // follow append to it.
            pageDesign.setPageUIElement(pageUIElements);
        }
    }

    private void generateQueryPlanDsl4BrowserV2(PageDesign pageDesign, List<DataView> dataViewQueries) {
        Dsl pageDsl = pageDesign.getPageDsl();
        if (Objects.nonNull(pageDsl)) {
            Map<String, TmQueryAction> queryPlanDataSources = new HashMap<>();

            if (CollectionUtils.isEmpty(dataViewQueries)) {
                // Data views come from the DAO's product and business code lookup when none are
                // passed.
                dataViewQueries = dataViewMongoDao.findByProductCodeAndBusinessCode(pageDesign.getServiceCode(), pageDesign.getBusinessCode());
            }
            List<String> dataSourceNames = new ArrayList<>();
            List<PageUIElement> pageUIElements = new ArrayList<>();
            int sequence = 0;
            for (DataView dataView : dataViewQueries) {
                // The model is loaded with both partial-mode flags false.
                PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodePartMode(dataView.getModelId(), dataView.getProductCode(),false,false);
                PageDesign pageDesignPageAction = generateDslAction4QueryPlan(pageDesign, pageDesignModel, "browse-page");
                Map<String, TmQueryAction> pageDslDataSources = pageDesignPageAction.getPageDsl().getDataSources();
                // 拿第一个QueryPlan作为唯一的数据源
                Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();
                TmQueryAction tmQueryAction = new TmQueryAction();
                BeanUtil.copyProperties(firstEntry.getValue(), tmQueryAction);

                tmQueryAction.setSequence(sequence++);
                tmQueryAction.setActionId(dataView.getCode());
                tmQueryAction.setType("QUERYPLAN");
                tmQueryAction.setEnablePaging(null);
                String dataViewName = dataView.getName();
                tmQueryAction.setTitle(dataViewName);
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                try {
                    Map<String, String> content = new HashMap<>();
                    content.put("title", dataViewName);
                    lang = translateService.getTranslateMultiLanguageDTO(content);
                } catch (Exception e) {
                    // 翻译失败时，各语言均使用原名称
                    MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
                    multiLanguageDTO.setZh_CN(dataViewName);
                    multiLanguageDTO.setZh_TW(dataViewName);
                    multiLanguageDTO.setEn_US(dataViewName);
                    lang.put("title", multiLanguageDTO);
                }
                tmQueryAction.setLang(lang);
                JSONObject dataViewQuery = new JSONObject();
                dataViewQuery.put("isDefault", dataView.getIsDefault());
                dataViewQuery.put("type", StringUtils.isEmpty(dataView.getType()) ? "manual" : dataView.getType());
                dataViewQuery.put("code", dataView.getCode());
                tmQueryAction.setDataViewQuery(dataViewQuery);
                queryPlanDataSources.put(dataView.getCode(), tmQueryAction);
                dataSourceNames.add(dataView.getCode());

                // The layout and operations are emptied before the element is created, so each
                // query-plan element starts without components.
                pageDsl.setLayout(Collections.EMPTY_LIST);
                pageDsl.setOperations(Collections.EMPTY_LIST);
                String generateCode = CodeGenerateUtil.generateCode(pageDesign.getCode());
                PageUIElement pageUIElement = pageUIElementDao.insertPageUIElement(pageDesign, pageDsl, dataView, "browse-page", generateCode);
                pageUIElements.add(pageUIElement);
            }

            /*
             * 清洗掉旧属性值
             * */
            pageDsl.setDataSources(queryPlanDataSources);
            pageDsl.setDataSourceNames(dataSourceNames);
            pageDsl.setLayout(null);
            pageDsl.setEnablePaging(null);
            pageDsl.setOperations(null);
            pageDsl.setSubmitActions(null);
            pageDsl.setGridSettings(null);
            pageDsl.setHooks(null);
            pageDesign.setPageDsl(pageDsl);
            pageDesign.setPageUIElement(pageUIElements);
        }
    }


    /**
     * 将旧的表单元件移动到 QueryPlan 中
     */
    private void moveOldComponents4QueryPlanDsl(PageDesign pageDesign, Dsl dsl, String dslType) {
        // The element is built from the DSL before its fields are cleared, so it captures the
        // layout, actions and data sources. The DSL must be non-null.
        List<PageUIElement> pageUIElements = Objects.isNull(pageDesign.getPageUIElement()) ? new ArrayList<>() : pageDesign.getPageUIElement();
        // The element code is generated from the page design code and also becomes the data
        // source's dataViewQuery code.
        String generateCode = CodeGenerateUtil.generateDataViewCode(pageDesign.getCode());
        PageUIElement pageUIElement = pageUIElementDao.insertPageUIElement(pageDesign, dsl, null, dslType, generateCode);
        pageUIElements.add(pageUIElement);
        pageDesign.setPageUIElement(pageUIElements);

        Map<String, TmQueryAction> dslDataSources = dsl.getDataSources();
        if (CollectionUtil.isNotEmpty(dslDataSources)) {
            // Data source names become the first entry's key. When there are no data sources, the
            // error is logged and the names stay as they were.
            dsl.setDataSourceNames(Objects.nonNull(dsl.getDataSourceName()) ? Arrays.asList(dsl.getDataSourceName()) : new ArrayList<>());
            Map.Entry<String, TmQueryAction> firstEntry = dslDataSources.entrySet().stream().findFirst().get();
            // 将 QueryPlan 里的 dataViewQuery 设置为新的数据元件标识
            JSONObject dataViewQuery = new JSONObject();
            dataViewQuery.put("code", pageUIElement.getCode());
            firstEntry.getValue().setDataViewQuery(dataViewQuery);
            if(Objects.nonNull(firstEntry)) dsl.setDataSourceNames(Arrays.asList(firstEntry.getKey()));
        } else {
            log.error("moveOldComponents4QueryPlanDsl getDataSources is null! pageDesigh.getCode={}", pageDesign.getCode());
        }

        // 删除旧的元件属性
        dsl.setDataSourceName(null);
        dsl.setEnablePaging(null);
        dsl.setLayout(null);
        dsl.setOperations(null);
        dsl.setSubmitActions(null);
        dsl.setGridSettings(null);
        dsl.setHooks(null);

        // Only browse-page and edit-page reassign a page DSL field. Other types rely on the
        // in-place mutation.
        if ("browse-page".equals(dslType)) pageDesign.setPageDsl(dsl);
        else if ("edit-page".equals(dslType)) pageDesign.setDetailDsl(dsl);
    }

    private void moveOldComponents4QueryPlanDslWithMobile(PageDesign pageDesign, DslMobile dsl, String dslType) {
        // A null mobile DSL is skipped. The layout passed to the element is an empty list when
        // none exists.
        if (Objects.isNull(dsl)) return;
        List<PageUIElement> pageUIElements = Objects.isNull(pageDesign.getPageUIElement()) ? new ArrayList<>() : pageDesign.getPageUIElement();
        List<Map<String, Object>> originLayoutList = CollectionUtil.isNotEmpty(dsl.getLayout()) ? dsl.getLayout() : new ArrayList<>();
        String generateCode = CodeGenerateUtil.generateDataViewCode(pageDesign.getCode());
        PageUIElement pageUIElement = pageUIElementDao.getPageUIElement4Mobile(pageDesign, dsl, null, dslType, generateCode, originLayoutList);
        pageUIElements.add(pageUIElement);
        pageDesign.setPageUIElement(pageUIElements);

        Map<String, TmQueryAction> dslDataSources = dsl.getDataSources();
        if (CollectionUtil.isNotEmpty(dslDataSources)) {
            Map.Entry<String, TmQueryAction> firstEntry = dslDataSources.entrySet().stream().findFirst().get();
            // 将 QueryPlan 里的 dataViewQuery 设置为新的数据元件标识
            JSONObject dataViewQuery = new JSONObject();
            dataViewQuery.put("code", pageUIElement.getCode());
            firstEntry.getValue().setDataViewQuery(dataViewQuery);
            if(Objects.nonNull(firstEntry)) dsl.setDataSourceNames(Arrays.asList(firstEntry.getKey()));
        } else {
            log.error("moveOldComponents4QueryPlanDslWithMobile getDataSources is null! pageDesigh.getCode={}", pageDesign.getCode());
        }

        // 删除旧的元件属性
        dsl.setEnablePaging(null);
        dsl.setLayout(null);
        dsl.setOperations(null);
        dsl.setSubmitActions(null);
        dsl.setGridSettings(null);
        dsl.setHooks(null);

        if ("browse-page-mobile".equals(dslType)) pageDesign.setPageDslMobile(dsl);
        else if ("edit-page-mobile".equals(dslType)) pageDesign.setDetailDslMobile(dsl);
    }

    private boolean isRebornRulesFlag(PageDesign pageDesign) {
        Dsl detailDsl = pageDesign.getDetailDsl();
        boolean rebornRulesFlag = false;
        // When the edit DSL is missing or has no layout, existing DataEntry rules for this code
        // are deleted and rules must be regenerated. Otherwise existing rules are kept.
        if (detailDsl == null || CollUtil.isEmpty(detailDsl.getLayout())) {
            ruleService.deleteByAssignment("DataEntry", pageDesign.getCode());
            rebornRulesFlag = true;
        }
        return rebornRulesFlag;
    }


    private boolean isNeedManageStatusFlag(PageDesign pageDesign, Model model) {

        boolean needManageStatusFlag = false;
        // True when the model has a manage_status field, unless the page's model type is
        // TRANSACTION.
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            if ("manage_status".equals(modelField.getFieldId())) {
                needManageStatusFlag = true;
                break;
            }
        }
        String modelType = pageDesign.getModelType();
        if (!StringUtils.isEmpty(modelType) && modelType.equals(ModelTypeEnum.TRANSACTION.getType())) {
            needManageStatusFlag = false;
        }
        return needManageStatusFlag;
    }



    private Map<String, String> tableCodeMapping(Model originModel, String newCode, String appCode) {
        Map<String, String> re = new HashMap<>();
        // The main table's new name comes from the new code, with the "DataEntry_" prefix stripped
        // and the length capped.
        String newMainTableCode = handleOverLengthTableCode(generateModelMainTableCode(newCode));
        String originMainTableCode = originModel.getName();
        re.put(originMainTableCode, newMainTableCode);
        List<Model> childModel = originModel.getChildren();
        // Child names are mapped recursively from the new main name.
        if (CollUtil.isNotEmpty(childModel)) {
            childModel.forEach(mo -> {
                subTableCodeMapping(mo, re, newMainTableCode, appCode);
            });
        }
        return re;
    }

    private void subTableCodeMapping(Model model, Map<String, String> re, String newMainTableCode, String appCode) {
        // A system child is named after its parent's new table name plus "_d". Other children are prefixed
        // with the app code, lowercased and with hyphens turned into underscores. For example,
        // appCode "my-app" and a child "item" give "my_app_item".
        if (model.getIsSystem()) {
            String originChildTableCode = model.getName();
            String newChildTableCode = handleOverLengthTableCode(newMainTableCode + "_d");
            re.put(originChildTableCode, newChildTableCode);
        } else {
            String newTableCode = handleOverLengthTableCode(appCode.toLowerCase().replace("-", "_")+ "_" + model.getName());
            re.put(model.getName(), newTableCode);
        }
        // Grandchildren are named from their parent's new name, so a system grandchild becomes
        // "<parent new name>_d".
        List<Model> childModel = model.getChildren();
        if (CollUtil.isNotEmpty(childModel)) {
            childModel.forEach(mo -> {
                subTableCodeMapping(mo, re, re.get(model.getName()), appCode);
            });
        }
    }

    // 遍历每一个字段，判断字段类型是否为引用类型,是则判断字段中的关联表信息中的表名，是否存在映射关系Map中，存在则替换表名
    private void replaceMappingTableCodeInModel(Map<String, String> tableCodeMap, Model originModel) {
        // A table missing from the mapping gets a null name.
        Set<String> originTableCodes = tableCodeMap.keySet();
        originModel.setName(tableCodeMap.get(originModel.getName()));
        List<ModelField> fields = originModel.getFields();
        fields.forEach(f -> {
            // Quote fields pointing at a mapped table are redirected. Unmapped references are left
            // alone.
            if (FieldTypeEnum.QUOTE.getCode().equals(f.getType()) && null != f.getAssociatedInfo()) {
                String associateTableCode = f.getAssociatedInfo().getTableName();
                if (originTableCodes.contains(associateTableCode)) {
                    f.getAssociatedInfo().setTableName(tableCodeMap.get(associateTableCode));
                }
            } else if (FieldTypeEnum.COLLECTION.getCode().equals(f.getType())) {
                f.setFieldId(tableCodeMap.get(f.getFieldId()));
                if (null != f.getAssociatedInfo())
                    f.getAssociatedInfo().setTableName(f.getFieldId());
            }
        });
        List<Model> childModel = originModel.getChildren();
        if (CollUtil.isNotEmpty(childModel)) {
            childModel.forEach(model -> {
                replaceMappingTableCodeInModel(tableCodeMap, model);
            });
        }


    }

    private String handleOverLengthTableCode(String code) {
        // Codes longer than 50 characters are cut. Ones ending in "_d" keep the first 47
        // characters of the part before "_d", dropping the suffix. Others keep 49. For example, a
        // 51-character code gives 49 characters, while a 50-character code is unchanged.
        if (code.length() > 50) {
            if(code.endsWith("_d")){
                String stem = code.substring(0, code.lastIndexOf("_d"));
                return stem.substring(0, 47);
            }else {
                return code.substring(0, 49);
            }

        }
        return code;
    }


    private Boolean fieldExistInModel(Model model, String field) {
        // A null model or an empty field list counts as not having the field.
        if (model == null) {
            return false;
        }
        List<ModelField> fields = model.getFields();
        if (CollectionUtils.isEmpty(fields)) {
            return false;
        }
        for (ModelField modelField : fields) {
            String fieldId = modelField.getFieldId();
            if (field.equals(fieldId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void copyPageDesign(ApplicationCopyMappingDto applicationCopyMappingDto){
        // Copies every page design under the business code, with its sub pages, UI elements,
        // activities, relations and rules, into the target given by the mapping.
        Criteria businessCodeCriterial = Criteria.where("businessCode").is(applicationCopyMappingDto.getBusinessCode());
        Query businessCodeQuery = new Query(businessCodeCriterial);
        List<PageDesign> pageDesigns= pageDesignDao.find(businessCodeQuery);
        if (CollUtil.isNotEmpty(pageDesigns)) {
            for (PageDesign pageDesign: pageDesigns) {
                String pageDesignCode = pageDesign.getCode();
                // Ids and audit fields are cleared so inserts create new documents without the
                // source's creator and dates.
                pageDesign.setObjectId(null);
                pageDesign.setCreateBy(null);
                pageDesign.setCreateDate(null);
                pageDesign.setEditBy(null);
                pageDesign.setEditDate(null);
                //清空 pageUIElement 中的 objectId
                List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
                if (CollUtil.isNotEmpty(pageUIElement)) {
                    for (PageUIElement uiElement : pageUIElement) {
                        uiElement.setObjectId(null);
                    }
                }
                // The page design is serialized with the DTO's Gson and each mapping entry is
                // applied as a regex replaceAll over the whole JSON. Entries apply in map order,
                // so a later entry can rewrite text produced by an earlier one.
                String value = applicationCopyMappingDto.getGson().toJson(pageDesign);
                for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                    value = value.replaceAll(entry.getKey(), entry.getValue());
                }
                pageDesign = applicationCopyMappingDto.getGson().fromJson(value, PageDesign.class);
                pageDesignDao.insert(pageDesign);

                // copy Sub Page
                pageDesignSubPageHandler.copySubPage(pageDesignCode, pageDesign, pageDesign.getCode());

                //copy pageUIElements
                List<PageUIElement> pageUIElements = pageUIElementDao.queryPageUIElementsByActivityId(pageDesignCode);
                if (CollUtil.isNotEmpty(pageUIElements)) {
                    pageUIElements.forEach(x->{
                        x.setObjectId(null);
                        x.setCreateBy(null);
                        x.setCreateDate(null);
                        String pageUIElementValue = applicationCopyMappingDto.getGson().toJson(x);
                        for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                            pageUIElementValue = pageUIElementValue.replaceAll(entry.getKey(), entry.getValue());
                        }
                        x = applicationCopyMappingDto.getGson().fromJson(pageUIElementValue, PageUIElement.class);
                        pageUIElementDao.insertPageUIElement(x);
                    });
                }

                // Activities and their application relations in the source application are copied
                // with the same mapping.
                List<Neo4jActivity> neo4jActivities = neo4jActivityService.findActivityByCodes(Collections.singletonList(pageDesignCode));
                if (CollUtil.isNotEmpty(neo4jActivities)) {
                    //复制 activity 及其关系
                    neo4jActivities.forEach((x)->{
                        String code = x.getCode();
                        //复制activity
                        x.setId(null);
                        x.setCreateBy(null);
                        x.setCreateDate(null);
                        x.setEditBy(null);
                        x.setEditDate(null);
                        String neo4jActivityValue = applicationCopyMappingDto.getGson().toJson(x);
                        for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                            neo4jActivityValue = neo4jActivityValue.replaceAll(entry.getKey(), entry.getValue());
                        }
                        x = applicationCopyMappingDto.getGson().fromJson(neo4jActivityValue, Neo4jActivity.class);
                        neo4jActivityService.upsert(x);
                        //复制 ApplicationRelation
                        List<ApplicationRelation> applicationRelations = applicationRelationService.queryByApplicationAndCode(applicationCopyMappingDto.getSourceAppCode(), code);
                        if (CollUtil.isNotEmpty(applicationRelations)) {
                            applicationRelations.forEach(applicationRelation->{
                                applicationRelation.setObjectId(null);
                                applicationRelation.setCreateBy(null);
                                applicationRelation.setCreateDate(null);
                                applicationRelation.setEditDate(null);
                                applicationRelation.setEditBy(null);
                                String applicationRelationValue = applicationCopyMappingDto.getGson().toJson(applicationRelation);
                                for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                                    applicationRelationValue = applicationRelationValue.replaceAll(entry.getKey(), entry.getValue());
                                }
                                applicationRelation = applicationCopyMappingDto.getGson().fromJson(applicationRelationValue, ApplicationRelation.class);
                                applicationRelationService.save(applicationRelation);
                            });
                        }
                    });
                }

                List<Rule> ruleList = ruleService.findByDomainId(pageDesignCode);
                if (CollUtil.isNotEmpty(ruleList)) {
                    //复制 rule 并生成新的 key
                    ruleList.forEach(x->{
                        x.setObjectId(null);
                        x.setKey(IdUtil.fastSimpleUUID());
                        x.setCreateBy(null);
                        x.setCreateDate(null);
                        x.setEditBy(null);
                        x.setEditDate(null);
                        String ruleValue = applicationCopyMappingDto.getGson().toJson(x);
                        for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                            ruleValue = ruleValue.replaceAll(entry.getKey(), entry.getValue());
                        }
                        x = applicationCopyMappingDto.getGson().fromJson(ruleValue, Rule.class);
                        ruleService.saveRule(x);
                    });
                }
            }
        }
    }
    /**
     * 处理启用分页设置
     *
     * @param pageDesign 页面设计对象
     */
    private void dealEnablePage(PageDesign pageDesign) {
        // Errors are logged and swallowed, so a page design is always returned even when paging
        // handling fails.
        try {
            // 1. 基础校验
            if (pageDesign.getBusinessCode() != null || pageDesign.getPageDsl() == null) {
                return;
            }

            // 2. 校验 enablePaging 状态
            Dsl pageDsl = pageDesign.getPageDsl();
            if (pageDsl.getEnablePaging() == null) {
                return;
            }

            // 3. 处理 enablePaging = true 的情况
            if (Boolean.TRUE.equals(pageDsl.getEnablePaging())) {
                // True is handled through the browse element, and false is cleared to null. The
                // change stays in memory unless the caller saves it.
                handleEnablePagingTrue(pageDesign, pageDsl);
            }
            // 4. 处理 enablePaging = false 的情况
            else if (Boolean.FALSE.equals(pageDsl.getEnablePaging())) {
                pageDsl.setEnablePaging(null);
            }
        } catch (Exception e) {
            log.error("dealEnablePage exception. error msg is:{}", e.getMessage(), e);
        }
    }

    /**
     * 处理 enablePaging = true 的情况
     *
     * @param pageDesign 页面设计对象
     * @param pageDsl    页面DSL对象
     */
    private void handleEnablePagingTrue(PageDesign pageDesign, Dsl pageDsl) {
        // 1. 检查页面组件
        List<PageUIElement> pageUIElementList = pageDesign.getPageUIElement();
        // Without elements nothing changes and paging stays true.
        if (CollectionUtils.isEmpty(pageUIElementList)) {
            return;
        }

        // 2. 查找 browse-page 组件
        Optional<PageUIElement> optionalElement = pageUIElementList.stream()
                .filter(element -> pageDesign.getCode().equals(element.getActivityId())
                        && "browse-page".equals(element.getPageCode()))
                .findFirst();

        // 3. 处理 browse-page 组件
        if (optionalElement.isPresent()) {
            PageUIElement element = optionalElement.get();
            ElementsDsl elements = element.getElements();
            if (elements != null && elements.getLayout() != null && !elements.getLayout().isEmpty()) {
                // Only the first layout component is checked. When it has no queryInfo,
                // {"pageInfo":{}} is added and the paging flag cleared. When queryInfo already
                // exists, paging stays true.
                AbstractComponent abstractComponent = elements.getLayout().get(0);
                if (abstractComponent == null) {
                    return;
                }
                Object queryInfo = abstractComponent.get("queryInfo");
                if (queryInfo == null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("pageInfo", new HashMap<>());
                    abstractComponent.put("queryInfo", map);
                    pageDsl.setEnablePaging(null);
                }
            }
        }
    }

    /**
     * 根据应用编码查询页面设计
     *
     * @param appCode 应用编码
     * @return 页面设计列表
     */
    @Override
    public List<PageDesign> queryByAppCode(String appCode) {
        Query query = new Query(Criteria.where("application").is(appCode));
        List<PageDesign> pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
        return pageDesignList;
    }

    /**
     * 切换到低代码
     */
    @Override
    public void switchToLowCode(LowCodeRequest request) {
        Query pageDesignImportQuery = new Query(Criteria.where("code").is(request.getCode()));
        // The activity is read from the Mongo "neo4jActivity" collection. A missing activity ends
        // the switch silently.
        Neo4jActivity neo4jActivity = mongoUserRepositoryDecorator.findOne(pageDesignImportQuery, "neo4jActivity", Neo4jActivity.class);
        if(Objects.isNull(neo4jActivity)) {
            return;
        }

        UserPO user = UserHelper.getCurrentUser();
        // A backup copy is inserted with code "<code>_bak", a cleared id and the current user as
        // creator.
        neo4jActivity.setCreateBy(user.getName());
        neo4jActivity.setCreateDate(new Date());
        neo4jActivity.setId(null);
        neo4jActivity.setCode(neo4jActivity.getCode() + "_bak");
        mongoUserRepositoryDecorator.insert(neo4jActivity, "neo4jActivity");

        // update
        Query activityQuery = new Query(Criteria.where("code").is(request.getCode()));
        // The stored activity's extendFields are replaced by the loaded ones with isFormio set to
        // false. Other keys already present are kept.
        Update versionUpdate = new Update();

        if(neo4jActivity.getExtendFields() == null) {
            JSONObject extendFields = new JSONObject();
            extendFields.put("isFormio", Boolean.FALSE);
            versionUpdate.set("extendFields", extendFields);
        } else {
            JSONObject extendFields = neo4jActivity.getExtendFields();
            extendFields.put("isFormio", Boolean.FALSE);
            versionUpdate.set("extendFields", extendFields);
        }
        mongoUserRepositoryDecorator.upsert(activityQuery, versionUpdate, "neo4jActivity");

        // 重新添加索引
        Query pageDesignQuery = new Query(Criteria.where("code").is(request.getCode())
                .and("application").is(request.getApplication()));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(pageDesignQuery, "pageDesign", PageDesign.class);
        // Pages whose add type needs an index get their index element rebuilt.
        if(pageDesign != null && PageDesignAddTypeEnum.needIndexByType(pageDesign.getAddPageDesignType())) {
            pageDesignSecondService.dealIndexPageUIElement(pageDesign, null, false);
        }
    }


    /**
     * 查询页面权限按钮
     *
     * @param code 动作ID
     * @return 页面权限按钮
     */
    @Override
    public List<ButtonPermissionDefinition> queryPageDesignPermissionByCode(String code){
        List<ButtonPermissionDefinition> list = new ArrayList<>();

        Query pageDesignQuery = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(pageDesignQuery, "pageDesign", PageDesign.class);
        // Returns the page design's IAM condition list as stored, which may be null, or an empty
        // list when the page design is missing or abandoned.
        if (!Objects.isNull(pageDesign)) {
            list = pageDesign.getIamCondition();
        }
        return list;
    }

    @Override
    public List<PageDesign> queryPageDesignByModel(QueryPageDesignRequest request) {
        // Matches on application, simple model code and simple model service code.
        Query pageDesignQuery = new Query(Criteria.where("application").is(request.getApplication())
                        .and("simpleModelCode").is(request.getModelCode())
                        .and("simpleModelServiceCode").is(request.getServiceCode()));
        return mongoUserRepositoryDecorator.find("pageDesign", pageDesignQuery, PageDesign.class);
    }

    @Override
    public NavigateModel queryNavigateModel(QueryPageDesignRequest request) {
        Query queryPageDesign = new Query(Criteria.where("code").is(request.getModelCode())
                        .and("serviceCode").is(request.getServiceCode()));
        // Finds the model by code and service, then its first node_no quote-query field. That
        // field's referenced table is the navigation model code.
        PageDesignModel pageDesignModel = mongoUserRepositoryDecorator.findOne(queryPageDesign, "pageDesignModel", PageDesignModel.class);
        if (Objects.isNull(pageDesignModel)) {
            return null;
        }

        Optional<ModelField> modelField = pageDesignModel.getModel()
                .getFields()
                .stream()
                .filter(v -> StringUtils.equals("node_no", v.getFieldId()) && StringUtils.equals(v.getType(), FieldTypeEnum.QUOTE_QUERY.getCode()))
                .findFirst();
        if (!modelField.isPresent()) {
            return null;
        }

        String navigateModelCode = modelField.get().getAssociatedInfo().getTableName();
        Query queryPageDesignModel = new Query(Criteria.where("code").is(navigateModelCode));
        // The navigation model is looked up by code alone, in any service. Null is returned at
        // each missing step.
        PageDesignModel pageDesignNavigateModel = mongoUserRepositoryDecorator.findOne(queryPageDesignModel, "pageDesignModel", PageDesignModel.class);
        if (Objects.isNull(pageDesignNavigateModel)) {
            return null;
        }
        NavigateModel navigateModel = new NavigateModel();

        // Spring's BeanUtils copies the matching properties into the NavigateModel.
        BeanUtils.copyProperties(pageDesignNavigateModel, navigateModel);
        return navigateModel;
    }
}
