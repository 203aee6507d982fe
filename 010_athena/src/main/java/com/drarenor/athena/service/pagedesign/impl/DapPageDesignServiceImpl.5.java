package com.drarenor.athena.service.pagedesign.impl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.compile.PageDesignCompileService;
import com.drarenor.athena.compile.impl.ApplicationCompile;
import com.drarenor.athena.constant.modelDriven.ButtonEnum;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.form.FormField;
import com.drarenor.athena.domain.form.FormSchema;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelChild;
import com.drarenor.athena.domain.pagedesign.CheckTableRelatedReq;
import com.drarenor.athena.domain.pagedesign.ChildModelAddDto;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignData;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.SinglePublishHelper;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class DapPageDesignServiceImpl implements PageDesignService {

    @Autowired
    private PageDesignCompileService pageDesignCompileService;
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private ApplicationCompile applicationCompile;
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
    /**
     * The property has no default, so the context fails to start without it.
     */
    @Value("${git-clone-path}")
    private String gitClonePathPrefix;
    @Autowired
    private SinglePublishHelper singlePublishHelper;
    @Autowired
    private PresetDataService presetDataService;
    /**
     * Injected as a lazy proxy, so the DAO bean is only resolved on first use.
     */
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;
    @Autowired
    private ApiService apiService;

    @Override
    public JSONObject queryFormFieldsByTableName(String tableName, String language, String tableType) {
        // A blank type is treated as "master". "child" searches the child schemas. Any other type
        // matches neither branch and ends in the "does not exist" exception.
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
                JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(formNameMultiLanguage));
                // The name is looked up by using the language string as a JSON key. A language
                // with no entry gives a null formName rather than an error.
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
                // The query only proves that some child has this table name, so the matching child
                // is picked out again here. If none matches, control falls through to the final
                // exception.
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
        // Reached when no page matched the query or the table type was not recognised.
        throw new BusinessException("The form does not exist!");
    }
    /**
     * Check whether the form is published based on the formId
     */
    @Override
    public String queryFormPublishStatus(String formId) {
        Query query = new Query(Criteria.where("form.formId").is(formId));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        // The status rests only on whether the deploy service returns an activity for the page
        // code. A null reply means "unPublished"; anything else means "published".
        JSONObject jsonObject = deployServiceApiHelper.queryActivity(pageDesign.getCode());
        if(jsonObject == null) {
            return "unPublished";
        }
        return "published";
    }

    private List<PageDesignData> getPageDesignKmData(PageDesign pageDesign, Application application){
        List<HashMap<String, Object>> initMongoList = new ArrayList<>();
        HashMap<String, Object> param1 = new HashMap<>();
        param1.put("dbName", "knowledgegraphSystem");
        // Only these collections are read back from the compiled output. The same goes for the
        // datamap list below.
        param1.put("collectionName", ListUtil.toList("activityConfigs", "applicationRelation","application"));
        initMongoList.add(param1);
        HashMap<String, Object> param4 = new HashMap<>();
        param4.put("dbName", "datamap");
        param4.put("collectionName", ListUtil.toList("activity", "dataDescription", "dataGroup",
                "dataState", "flowGraph", "pageView", "project", "task"));
        initMongoList.add(param4);
        // Each call compiles into its own random subdirectory under the clone prefix, so
        // concurrent calls do not share files.
        String uuidPath = IdUtil.fastSimpleUUID();
        String gitClonePath = gitClonePathPrefix + File.separator + uuidPath + File.separator;

        String currentBranch = UserHelper.getCurrentUser().getCurrentBranch();

        CompileDto compileDto = CompileDto.builder()
                .application(pageDesign.getApplication())
                .branch(currentBranch) // The corresponding branch is assigned directly here.
                .gitClonePath(gitClonePath)
                .build();

        // The order matters. The page data is compiled first, then the application, and only then
        // are the Mongo and Neo4j results read back from the same clone path.
        pageDesignCompileService.pageDesignDataCompile(compileDto, pageDesign, new HashMap<>());//Construct the latest mongodb of the page
        applicationCompile.doCompile(compileDto, application); //Compile the application
        List<PageDesignData> pageDesignDataList = new ArrayList<>();
        List<PageDesignData> mongoData = singlePublishHelper.getMongoData(gitClonePath, initMongoList);
        pageDesignDataList.addAll(mongoData);
        List<PageDesignData> neo4jData = singlePublishHelper.getNeo4jData(gitClonePath, application.getCode());
        pageDesignDataList.addAll(neo4jData);
        // The temporary clone path is removed after reading. A failed delete is only logged, and
        // the collected data is still returned.
        File delFile = SafeFileUtils.createFile(gitClonePath);
        if (delFile.exists()) {
            boolean delete = delFile.delete();
            if(!delete){
                log.error("Failed to delete file: {}", delFile.getName());
            }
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
        String mainTableCode = code;
        // Only a code that starts with the prefix is trimmed. Splitting on the prefix always
        // yields an empty first piece, so the loop takes the first non-empty piece. For example,
        // "DataEntry_order" splits to ["", "order"] and gives "order". A code of exactly
        // "DataEntry_" splits to an empty array and is kept unchanged.
        if (code.startsWith("DataEntry_")){
            String [] split = code.split("DataEntry_");
            for (int i = 0; i < split.length; i++) {
                if (StrUtil.isNotEmpty(split[i])){
                    mainTableCode = split[i];
                    break;
                }
            }
        }
        // Both trimmed and untrimmed codes end here, so every result goes through the same length
        // handling.
        return handleOverLengthTableCode(mainTableCode);
    }

    /**
     * After the page is associated with the model, regenerate the dsl action
     */
    @Override
    @OperationRecordCommit
    public PageDesign generateDslAction(PageDesign pageDesign) {
        if (null == pageDesign) throw new BusinessException("Failed to query model data!");
        String type = pageDesign.getType();
        Dsl pageDsl = new Dsl();
        Dsl detailDsl = new Dsl();
        PageDesignModel pageDesignModel;
        // Pages of work type "api" build their model from the action id. All others look it up by
        // simple model code and service code.
        if("api".equals(pageDesign.getWorkType())){
            pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
        }else{
            pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode());
        }
        Model model = pageDesignModel.getModel();
        // The model's service code replaces the page's before generation, because every action
        // built below reads pageDesign.getServiceCode().
        pageDesign.setServiceCode(pageDesignModel.getServiceCode());
        //Reuse the previously selected data source
        if(Objects.nonNull(pageDesign.getPageDsl())){
            pageDsl = pageDesign.getPageDsl();
        }
        generatePageDslAction(pageDsl, type, pageDesignModel, pageDesign, null);
        // The detail data source name is the model name plus "_detail". For example, model "order"
        // gives "order_detail".
        generateDetailDslAction(pageDesign, pageDesignModel, type, detailDsl, model, model.getName() + "_detail");
        pageDesign.setPageDsl(pageDsl);
        pageDesign.setDetailDsl(detailDsl);
        // The page is saved before the update record is queued, so the record holds the saved
        // state.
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
        // Only the DSL named by dsType is regenerated, and the other is left as it was. Any other
        // dsType only updates the service code.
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
        pageDesign.setServiceCode(pageDesignModel.getServiceCode());

        // Unlike the variant above, this one starts from a new Dsl, so earlier settings in the
        // regenerated DSL are not reused.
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
        // Detail actions are only produced for double-document page types. For any other type the
        // given DSL is left untouched.
        if ("DOUBLE-DOCUMENT-FORM".equals(type) || "TREEDATA-DOUBLE-DOCUMENT-FORM".equals(type)
                || "DOUBLE-DOCUMENT".equals(type) || "TREEDATA-DOUBLE-DOCUMENT".equals(type)
                || "DOUBLE-DOCUMENT-MULTI".equals(type) || "TREEDATA-DOUBLE-DOCUMENT-MULTI".equals(type)) {
            List<TmAction> submitActions = new ArrayList<>();
            Map<String, Object> titleMapPresetDataObj = presetDataService.getTitleMapPresetDataObjByKey("BASIC-DATA_DOUBLE_EDIE");
            // Transaction models get submit-review and withdraw actions first. The resulting order
            // is review, withdraw, delete, save.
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

            // For basic data models the hidden flag is cleared on the delete action and on the
            // update step inside combine-save, so those buttons are shown.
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
                // Only the first basic-data-delete action has its parameters rebuilt.
                TmAction detailTmAction = detailSubmitActions.stream().filter(sa ->
                                "basic-data-delete".equals(sa.getActionType()) )
                        .findFirst().orElse(null);
                if(detailTmAction != null){
                    List<ActionParameterMapping> actionParam = getActionParameter(model.getName(), model.getIndex(), "deleteAction");
                    detailTmAction.setActionParams(actionParam);
                }
            }

        }

        // The page is saved and recorded whatever its type, even when no action was changed.
        mongoUserRepositoryDecorator.save(pageDesign);
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(),
                "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));
    }
    /*Combine into child model dto*/
    @Override
    public Model combinDefaultFields(ChildModelAddDto childModelAddDto) {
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
        // The new code must also not already be a child table of another model in the service.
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
        // System fields come from preset configuration keyed by this table id.
        List<ModelField> systemFields = presetDataService.getModelDrivenFieldsConfig(tableId);
        // The model is only built and returned here, not saved. The primary key is the table id
        // plus "_id": "order_item" gives "order_item_id".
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




}
