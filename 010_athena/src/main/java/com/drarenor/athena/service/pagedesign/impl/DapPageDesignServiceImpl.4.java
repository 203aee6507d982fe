package com.drarenor.athena.service.pagedesign.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.RuleGenerator;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ParamBean;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.constant.TbbDataTypeConstant;
import com.drarenor.athena.domain.approve.Approve;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.dsl.component.GirdColumnDef;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.form.FormField;
import com.drarenor.athena.domain.form.FormSchema;
import com.drarenor.athena.domain.form.LaunchProject;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignData;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.FormFieldTypeEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.rules.BatchRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.translate.TranslateService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DapPageDesignServiceImpl implements PageDesignService {
    /**
     * 部署中台api
     */
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
    @Autowired
    protected MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    private TranslateService translateService;
    @Autowired
    private RuleService ruleService;

    private static final List<String> COMPENT_TYPE = Arrays.asList("SELECT","RADIO_GROUP");

    //处理系统字段
    @NotNull
    private List<Map<String, String>> handleSystemField(PageDesignModel pageDesignModel, Model model) {
        List<Map<String, String>> mapList = new ArrayList<>();
        if (fieldExistInModel(model , "owner_emp_name")){
            Map<String, String> map = new HashMap<>();
            map.put("name","人员姓名");
            map.put("path",pageDesignModel.getCode());
            map.put("schema","owner_emp_name");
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
        // The keys read back below must match the ones built in getTranslateRequest (rule key plus
        // ".name", ".errorMessage" or ".description").
        JSONObject translatedJSONObject = translateService.translateBatchToMap(getTranslateRequest(rules));
        // If the translation result is null, no lang maps are set, but the rules are still saved.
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
                    // Only zh_TW comes from the translation. en_US and zh_CN both reuse the source
                    // text.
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
        batchRule.setRules(rules);
        ruleService.batchSaveRule(batchRule);
    }


    /**
     * If no path entry matches the model's name, the given path is returned unchanged.
     */
    private String getApiModelDataName(PageDesignModel pageDesignModel, Model model , String path) {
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
        List<ApiModelInfo.ModelPathInfo> modelFullPathList = pageDesignModel.getModelFullPathList();
        if (!CollectionUtils.isEmpty(modelFullPathList)){
            for (ApiModelInfo.ModelPathInfo modelPathInfo : modelFullPathList) {
                if (pageDesignModel.getCode().equals(modelPathInfo.getModelCode())){
                    return modelPathInfo.getFullPath();
                }
            }
        }
        // If no full path matches, the page design code is used as the main data name.
        return pageDesignModel.getCode();
    }

    /**
     * Empty fields are still sent, with their null or empty value. Rules without content are
     * skipped here and in rulesTranslate alike.
     */
    Map<String,String> getTranslateRequest(List<Rule> rules){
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
        for (Model child : childModels) {
            List<ModelIndex> index = child.getIndex();
            // Each child model must have an index of type "unique", whose members become the
            // business keys. If none exists, Optional.get() throws NoSuchElementException.
            List<String> childBusinessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).get();
            rules.addAll(ruleGenerator.generateRules(model.getName() +"."+ child.getName(), child.getFields(), pageDesign.getApplication(), pageDesign.getCode(), childBusinessKeys, category, true,new ArrayList<>()));
        }
    }

    private void addChildRules(PageDesign pageDesign, Model model, RuleGenerator ruleGenerator, List<Rule> rules, String category, List<Model> childModels , String apiModelMainPath , List<ApiModelInfo.ModelPathInfo> apiMoelChildPaths){
        for (Model child : childModels) {
            List<ModelIndex> index = child.getIndex();
            // 获取对应子模型的名称
            String childName = child.getName();
            if (!CollectionUtils.isEmpty(apiMoelChildPaths)){
                String finalChildName = childName;
                Optional<String> childFulllPathsOptions = apiMoelChildPaths.stream().filter(api -> finalChildName.equals(api.getModelCode()))
                        .map(ApiModelInfo.ModelPathInfo::getFullPath).findFirst();
                if (childFulllPathsOptions.isPresent()){
                    String childFullPath = childFulllPathsOptions.get();
                    // Only the last segment of the child's full path is kept, and it is appended
                    // to apiModelMainPath. For example, "a.b.detail" becomes "detail". A path
                    // without a dot is kept whole, because lastIndexOf gives -1 and the substring
                    // starts at 0.
                    childName = childFullPath.substring(childFullPath.lastIndexOf(".") + 1);
                }
            }
            // Each child model must have an index of type "unique". If none exists, Optional.get()
            // throws NoSuchElementException.
            List<String> childBusinessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).get();
            rules.addAll(ruleGenerator.generateRules(apiModelMainPath + "."+childName, child.getFields(), pageDesign.getApplication(), pageDesign.getCode(), childBusinessKeys, category, true,new ArrayList<>()));
        }
    }

    @Override
    public ResultBean<PageDesign> queryByPage(ParamBean paramBean) {
        Integer pageIndex = paramBean.getPageIndex();
        Integer pageSize = paramBean.getPageSize();
        Query query = new Query();
        // pageIndex is 1-based. For example, pageIndex 3 with pageSize 20 skips 40 documents and
        // returns documents 41 to 60. The total comes from an unfiltered count, so it covers every
        // page design in the collection.
        query.skip((pageIndex - 1) * pageSize).limit(pageSize);
        List<PageDesign> pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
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
        Approve approve = pageDesign.getApprove();
        Form form = pageDesign.getForm();
        FormSchema formSchema = form.getFormSchema();
        if(formSchema == null){
            throw  new BusinessException("Please configure the form first!");
        }
        if(approve != null && "Y".equals(approve.getEnableApprove())){
            // The approve_status field is added to the in-memory form before anything is
            // published. This makes it part of the schema publish, the option mapping and the tbb
            // table definition below. It is required and defaults to "N".
            FormField formField = FormField.builder().fieldId("approve_status").fieldName("签核状态").fieldType(FormFieldTypeEnum.STRING.getValue()).required(true).defaultValue("N").build();
            form.getFormSchema().getFields().add(formField);

        }
        // 获取application信息
        Application application = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(pageDesign.getApplication())), "application", Application.class);
        ApplicationPO applicationPO = new ApplicationPO();
        // The application is copied into an ApplicationPO because the IAM, authorization, policy
        // and tbb calls below take that type.
        BeanUtil.copyProperties(application, applicationPO);
        String appToken = applicationPO.getAppToken();
        // The appToken check happens before any remote call, so a missing token stops publishing
        // with nothing sent to any service.
        if (StrUtil.isBlank(appToken)) {
            throw new BusinessException("The AppToken of this application is empty and cannot be published!");
        }
        // The schema, k/m and authorization calls take tenant ids, while the IAM menu publish
        // takes tenant sids, so both lists are built from the same tenants.
        List<String> tenantIds = targetTenantInfos.stream().map(tenantInfo -> tenantInfo.getTenantId()).collect(Collectors.toList());
        // 表单元数据发布
        Dsl dsl = pageDesign.getDetailDsl();
        // The mapping must be built from the form after approve_status has been added. Otherwise
        // that field's options would never be grouped under its table.
        Map<String, List<String>> compentMapping = handleCompentIdMapping(form);
        JSONObject params = handleDslInfo(dsl,compentMapping);
        handleLaunchProjectInfo(params,pageDesign.getLaunchProject());
        deployServiceApiHelper.pageDesignSchemaPublish(token, appToken, tenantIds, form, params);
        // 中台元数据发布，获取最新的k/m信息
        List<PageDesignData> pageDesignKmDataList = getPageDesignKmData(pageDesign, application);
        JSONObject jsonObject = deployServiceApiHelper.pageDesignKmPublish(pageDesignKmDataList, application, tenantIds);
        // The k/m publish response must carry a "data" array. Its activities feed both the IAM
        // menu publish and the policy grant, so this step must run before them.
        List<JSONObject> activityList = jsonObject.getJSONArray("data").toJavaList(JSONObject.class);
        // IAM动态菜单发布
        List<Long> tenantSids =targetTenantInfos.stream().map(tenantInfo -> tenantInfo.getTenantSid()).collect(Collectors.toList());

        // The request body is the serialized ApplicationPO, and its name is then overwritten with
        // the application's own name.
        JSONObject param = JSON.parseObject(JSON.toJSONString(applicationPO));
        // 单独补充应用名称
        param.put("name", application.getName());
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
        if(!CollectionUtils.isEmpty(formFields)){
            List<String> formIdList = new ArrayList<>();
            for (FormField formField : formFields) {
                formIdList.add(formField.getFieldId());
            }
            // Tables are keyed by userTableName, so a child with the same table name replaces the
            // earlier list. A schema without fields adds no entry.
            map.put(userTableName,formIdList);
        }
    }

    private JSONObject handleDslInfo(Dsl dsl, Map<String, List<String>> map) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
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
        // Options from the main layout and from grid columns are collected first, then grouped per
        // table by field id.
        JSONObject dataI18n = getObjByArray(jsonArray, map);
        jsonObject.put("dataI18n",dataI18n);

        return jsonObject;
    }

    /**
     * 处理表单发布时launchProject的参数信息
     */
    private void handleLaunchProjectInfo(JSONObject params, LaunchProject launchProject){
        if(launchProject != null){
            // The state transfer actions are sent only when status actions are enabled and at
            // least one action is configured.
            if(launchProject.getNeedStatusAction() && !CollectionUtils.isEmpty(launchProject.getStateTransferAction())){
                params.put("launchProject",launchProject.getStateTransferAction());
            }
        }
    }

    private void handleMainField(AbstractComponent layout, JSONArray jsonArray){
        List<Map<String, Object>> groups = layout.getGroup();
        if(CollectionUtils.isEmpty(groups))
            return;
        for (Map<String, Object> group : groups) {
            String type = (String) group.get("type");
            // Only SELECT and RADIO_GROUP controls carry options that need i18n mapping. Every
            // other control type is ignored.
            if(!COMPENT_TYPE.contains(type)) continue;
            List<Map<String, Object>> options = (List<Map<String, Object>>)group.get("options");
            if(options == null) continue;
            String schema = (String) group.get("schema");
            for (Map<String, Object> option : options) {
                JSONObject field = new JSONObject();
                field.put("fieldId",schema);
                field.put("dataValue",option.get("value"));
                Map<String,Object> lang = (Map<String, Object>)option.get("lang");
                // Each option must carry a lang map. Its "title" entry becomes the i18n mapping
                // for that option's value.
                field.put("i18nMapping",lang.get("title"));
                jsonArray.add(field);
            }
        }
    }

    private void handleChildField(AbstractComponent layout, JSONArray jsonArray){
        List<GirdColumnDef> columnDefList = layout.getColumnDefs();
        if(CollectionUtils.isEmpty(columnDefList))
            return;
        // Each column definition is turned into a map so its nested "columns" can be read by key,
        // like the group maps in handleMainField.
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

    /**
     * A fieldId present in several tables is copied into each of them. A table with no matching
     * options still gets an empty array.
     */
    private JSONObject getObjByArray(JSONArray jsonArray, Map<String, List<String>> map){
        JSONObject returnJson = new JSONObject();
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
        // tbb receives a single table entry. The main table's fields go under "schema" and the
        // child tables go under "child".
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
            // Form field types are converted to tbb data types by TbbDataTypeConstant.
            schemaJson.put("dataType", TbbDataTypeConstant.transDateType(formField.getFieldType()));
            schemaJson.put("name", formField.getFieldId());
            schemaArray.add(schemaJson);
        }
        jsonObject.put("schema", schemaArray);
        // 处理子表信息child
        List<FormSchema> childs = form.getFormSchema().getChildren();
        if(!CollectionUtils.isEmpty(childs)){
            JSONArray childArray = new JSONArray();
            for (FormSchema formSchema : childs) {
                JSONObject childJson = new JSONObject();
                childJson.put("tableName", formSchema.getUserTableName());
                List<FormField> formFields = formSchema.getFields();
                // A child table without fields is still sent, but without a "schema" key.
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
        // The page design is looked up by the nested form.formId, not by its own code.
        Query query = new Query(Criteria.where("form.formId").is(formId));
        PageDesign pageDesign =  mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        Form form = pageDesign.getForm();
        FormSchema formSchema = form.getFormSchema();
        if(formSchema == null){
            throw  new BusinessException("The form has no schema configured!");
        }
        return formSchema.getFields();
    }
}
