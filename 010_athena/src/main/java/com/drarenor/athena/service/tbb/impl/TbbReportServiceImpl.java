/*
 * Serves the tbb binding workflow. It lists a model-driven application's models and their data
 * views, records bindings of a model ("table") or view, answers whether bindings exist, and pushes
 * rebuilt binding payloads through the statement service. bindModelOrView and syncTbb both rely on
 * setBindModelOrViewResponse. That helper gets a DataView (loaded for views, assembled from the
 * model for tables), compiles its paths, turns its fields into BindFieldInfo with dictionary
 * values, and asks the ESP service for sub-query SQL. It writes into the response object it is
 * given and returns only a status, so callers check the code before using that object.
 */
package com.drarenor.athena.service.tbb.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.compile.impl.DataViewCompile;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.dao.mongodao.tbb.BindRelationDao;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewOrder;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewReturnField;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewShowField;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewTable;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfo;
import com.drarenor.athena.domain.modeldesign.dateview.ReturnField;
import com.drarenor.athena.domain.pagedesign.sqlexport.AppInfo;
import com.drarenor.athena.domain.tbb.BindFieldInfo;
import com.drarenor.athena.domain.tbb.BindModelOrViewRequest;
import com.drarenor.athena.domain.tbb.BindModelOrViewResponse;
import com.drarenor.athena.domain.tbb.BindRelation;
import com.drarenor.athena.domain.tbb.CheckBindRelationRequest;
import com.drarenor.athena.domain.tbb.ModelAndView;
import com.drarenor.athena.domain.tbb.ModelViewInfo;
import com.drarenor.athena.domain.tbb.SyncTbbRequest;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.model.ModelAssignmentPO;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;
import com.drarenor.athena.service.dataView.impl.DataViewServiceImpl;
import com.drarenor.athena.service.esp.ESPService;
import com.drarenor.athena.service.tbb.TbbReportService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.ModelUtils;
import com.drarenor.athena.utils.StandardValeUtils;
import com.drarenor.athena.utils.TranslateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class TbbReportServiceImpl implements TbbReportService {

    @Autowired
    private DataViewMongoDao dataViewMongoDao;
    @Autowired
    private PageDesignModelDao pageDesignModelDao;
    @Autowired
    private BindRelationDao bindRelationDao;
    @Autowired
    private TranslateService translateService;
    @Autowired
    private DataViewServiceImpl dataViewServiceImpl;
    @Autowired
    private StandardDictionaryMapper standardDictionaryMapper;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private ESPService espService;
    @Autowired
    private DataViewCompile dataViewCompile;
    @Autowired
    private StatementServiceApiHelper statementServiceApiHelper;
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    @Autowired
    private TranslateUtil translateUtil;

    /**
     * Returns an empty list when no Application has the code, and throws for any app type other
     * than 5, including a null type. For type 5 the models are grouped by serviceCode. Each
     * group's list holds every model as a "table" entry, followed at once by that model's views.
     * Example: models A and B in service s1, with views v1 and v2 built on A, give [A, v1, v2, B].
     */
    @Override
    public List<ModelAndView> queryModelAndView(String appCode) {
        log.info("queryModelAndView branch : {}",CurThreadInfoUtils.getBranchKey());
        Application app = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(appCode)), Application.class);
        if (Objects.isNull(app)) {
            return new ArrayList<>();
        }

        if (!Objects.isNull(app.getAppType()) && app.getAppType() == 5) {
            // Each model is copied into a ModelAssignmentPO only as a carrier for grouping.
            // getModel() is dereferenced, so every returned model must have a non-null model part.
            List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryModelAssignmentPOsByAppCode(appCode);
            List<ModelAssignmentPO> assignments = new ArrayList<>();

            for (PageDesignModel pageDesignModel : pageDesignModels) {
                ModelAssignmentPO modelAssignmentPO = new ModelAssignmentPO();
                modelAssignmentPO.setId(pageDesignModel.getId());
                modelAssignmentPO.setServiceCode(pageDesignModel.getServiceCode());
                modelAssignmentPO.setModelId(pageDesignModel.getCode());
                modelAssignmentPO.setComment(pageDesignModel.getModel().getComment());
                modelAssignmentPO.setLang(pageDesignModel.getLang());
                assignments.add(modelAssignmentPO);
            }
            // 按照serviceCode分组
            Map<String, List<ModelAssignmentPO>> groupedModelAssignments =
                    assignments.stream().collect(Collectors.groupingBy(ModelAssignmentPO::getServiceCode));

            List<ModelAndView> modelInfos = new ArrayList<>();
            if (!CollectionUtils.isEmpty(groupedModelAssignments)) {
                groupedModelAssignments.entrySet().forEach(e -> {
                    ModelAndView model = new ModelAndView();
                    model.setServiceCode(e.getKey());
                    List<ModelViewInfo> modelViewInfos = new ArrayList<>();
                    List<ModelAssignmentPO> models = e.getValue();
                    for (ModelAssignmentPO modelAssignmentPO : models) {
                        ModelViewInfo modelViewInfo = new ModelViewInfo();
                        modelViewInfo.setId(""+modelAssignmentPO.getId());
                        modelViewInfo.setCode(modelAssignmentPO.getModelId());
                        modelViewInfo.setType("table");
                        modelViewInfo.setDesc(modelAssignmentPO.getComment());

                        // The model's translations under "comment" are exposed under "desc", the
                        // same key getViews uses for views. A model with no lang leaves the entry
                        // without lang.
                        JSONObject lang = modelAssignmentPO.getLang();
                        if (Objects.nonNull(lang)) {
                            JSONObject descLang = new JSONObject();
                            descLang.put("desc", lang.getJSONObject("comment"));
                            modelViewInfo.setLang(descLang);
                        }

                        modelViewInfo.setId(String.valueOf(modelAssignmentPO.getId()));
                        modelViewInfos.add(modelViewInfo);
                        // Called after the table entry is added, so a model's views land directly
                        // behind it in the same list.
                        getViews(modelAssignmentPO.getModelId(), e.getKey(), modelViewInfos);
                    }
                    model.setModels(modelViewInfos);
                    modelInfos.add(model);
                });
            }
            return modelInfos;
        }
        throw new BusinessException("This application type is not supported,please create a model-driven application");
    }

    /**
     * Checks run in a fixed order: a relation that already exists fails first. A table must then
     * exist and be published. A view is looked up by code alone, and the model it is built on
     * (modelId, productCode) must exist and be published. Nothing is saved until the payload
     * builds, so any failure leaves no relation behind.
     */
    @Override
    public ResultBean<?> bindModelOrView(BindModelOrViewRequest request, String token) {
        log.info("bindModelOrView branch : {}",CurThreadInfoUtils.getBranchKey());
        log.info("bindModelOrView param: {}", JSON.toJSONString(request));
        BindModelOrViewResponse bindModelOrViewResponse = new BindModelOrViewResponse();
        BindRelation relation = bindRelationDao.findBindRelation(request);
        if (Objects.nonNull(relation)) {
            return ResultBean.fail(-1, "The binding relationship already exists");
        }
        if ("table".equals(request.getType())) {
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(request.getCode(), request.getServiceCode());
            if (Objects.isNull(pageDesignModel)) {
                return ResultBean.fail(-1, "The table does not exist");
            }
            Boolean isPublished = pageDesignModel.getModel().getIsPublished();
            if (!isPublished) {
                return ResultBean.fail(-1, "The table does not publish");
            }
        }else {
            DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(request.getCode())));
            if (Objects.isNull(dataView)){
                return ResultBean.fail(-1, "The view does not exist");
            }
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(dataView.getModelId(), dataView.getProductCode());
            if (Objects.isNull(pageDesignModel)) {
                return ResultBean.fail(-1, "The table does not exist");
            }
            Boolean isPublished = pageDesignModel.getModel().getIsPublished();
            if (!isPublished) {
                return ResultBean.fail(-1, "The table does not publish");
            }
        }

        // serviceCode must be set before the helper runs, because its table branch looks the model
        // up with the response's serviceCode.
        bindModelOrViewResponse.setServiceCode(request.getServiceCode());
        // Passing null for application lets the helper fall back to the view's or model's own
        // application.
        ResultBean<?> resultBean = setBindModelOrViewResponse(null,request.getType(), request.getCode(), token, bindModelOrViewResponse);
        if (resultBean.getCode()!=0){
            return resultBean;
        }
        BindRelation bindRelation = new BindRelation();
        // Properties with matching names are copied from the request. The request id becomes
        // uniqueId, which syncTbb later sends back as the response id.
        BeanUtils.copyProperties(request, bindRelation);
        bindRelation.setUniqueId(request.getId());
        bindRelation.setBindSource("tbb");
        bindRelation.setApplication(request.getApplication());
        bindRelationDao.bindRelation(bindRelation);
        return ResultBean.success(bindModelOrViewResponse);
    }

    /**
     * Fills the given response with appInfo, fields and subQuery and returns ResultBean.success()
     * with no data, or a failure with code -1. For a view, the stored DataView and its show fields
     * are used. For a table, a DataView is assembled in memory from the model's field info. Both
     * paths then share the model lookup, path compilation, field conversion, dictionary lookup and
     * ESP call.
     */
    private ResultBean<?> setBindModelOrViewResponse(String application,String type, String code, String token, BindModelOrViewResponse bindModelOrViewResponse) {
        List<BindFieldInfo> fieldInfos = new ArrayList<>();
        List<FieldInfo> fields = new ArrayList<>();
        DataView dataView = new DataView();
        String applicationTemp = "";
        if (!"table".equals(type)) {
            dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(code)));
            if (Objects.isNull(dataView)){
                return ResultBean.fail(-1, "The view does not exist");
            }
            DataViewShowField viewShowFields = dataView.getViewShowFields();
            if (Objects.isNull(viewShowFields)) {
                return ResultBean.fail(-1, "The view does not have fields");
            }
            if (CollectionUtils.isEmpty(viewShowFields.getField())) {
                return ResultBean.fail(-1, "The view does not have fields");
            }
            fields = viewShowFields.getField();

            // Makes sure tenant_id is among the return fields by appending a SIMPLE tenant_id
            // field when it is absent. This changes the loaded view's list in memory before it
            // goes to the ESP service.
            boolean returnTenantIdExistFlag = false;
            DataViewReturnField viewReturnField = dataView.getReturnFields();
            List<ReturnField> returnFields = viewReturnField.getFields();
            for (ReturnField returnField : returnFields) {
                if (!StringUtils.isEmpty(returnField.getFieldId()) && returnField.getFieldId().equals("tenant_id")) {
                    returnTenantIdExistFlag = true;
                    break;
                }
            }
            if (!returnTenantIdExistFlag) {
                ReturnField tenantIdReturnField = new ReturnField();
                tenantIdReturnField.setType("SIMPLE");
                tenantIdReturnField.setFieldId("tenant_id");
                tenantIdReturnField.setFullPath("tenant_id");
                returnFields.add(tenantIdReturnField);
            }

            // Kept for the end of the method, where it fills in the application when the caller
            // passed none.
            applicationTemp = dataView.getApplication();
        }else {
            // The lookup uses the response's serviceCode, which bindModelOrView and syncTbb both
            // set before calling.
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(code, bindModelOrViewResponse.getServiceCode());
            if (Objects.isNull(pageDesignModel)) {
                return ResultBean.fail(-1, "The table does not exist");
            }
            Map<String, String> transReq = new HashMap<>();
            // Batch translations under "data_name" are fetched for the model and handed to
            // getFieldInfo, so the field info can carry translated names.
            Map<String, Map<String, MultiLanguageDTO>> dataNameLang = translateService.translateBatch(translateUtil.getTranslateRequest(pageDesignModel.getModel(),
                    transReq, pageDesignModel.getServiceCode()), "data_name");
            // fields starts empty here. Whatever getFieldInfo leaves in it becomes the response
            // fields and the source of the return fields.
            dataViewServiceImpl.getFieldInfo(pageDesignModel.getCode(), pageDesignModel.getModel(), fields, "", pageDesignModel.getServiceCode(), dataNameLang, false,application);
            DataViewReturnField dataViewReturnField = dataViewServiceImpl.generateReturnFields(pageDesignModel, fields);
            List<DataViewOrder> orderList = dataViewServiceImpl.createOrderList(code);
            // The assembled view uses the table code as both code and modelId, with the model's
            // serviceCode as productCode. This lets the shared model lookup below find the same
            // model that a stored view would point to.
            DataView dataViewTemple = new DataView();
            dataViewTemple.setApplication(pageDesignModel.getApplication());
            dataViewTemple.setCode(code);
            dataViewTemple.setProductCode(pageDesignModel.getServiceCode());
            dataViewTemple.setOrderList(orderList);
            dataViewTemple.setReturnFields(dataViewReturnField);
            dataViewTemple.setModelId(code);
            List<DataViewTable> tables = dataViewServiceImpl.generateTables(dataViewTemple);
            // dataView starts as a blank DataView in this branch, so after the copy it carries
            // exactly the assembled values plus the generated tables.
            BeanUtils.copyProperties(dataViewTemple, dataView);
            dataView.setTables(tables);

            applicationTemp = pageDesignModel.getApplication();
        }
        // For views this resolves the underlying model, and for tables the model itself. If none
        // is found, the response simply has no appInfo.
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCode(dataView.getModelId(), dataView.getProductCode());
        if(null != pageDesignModel ){
            AppInfo appInfo = new AppInfo();
            appInfo.setProd(pageDesignModel.getServiceCode());

            // targetProd is read only when customProperties is non-empty. A map without that key
            // leaves targetProd null.
            if(MapUtils.isNotEmpty(pageDesignModel.getCustomProperties())){
                appInfo.setTargetProd((String) pageDesignModel.getCustomProperties().get("targetProd"));
            }
            bindModelOrViewResponse.setAppInfo(appInfo);
        }
        // Paths are compiled on the DataView before it is sent to the ESP service below.
        dataViewCompile.pathProcess(dataView);
        fieldInfoToBindFieldInfo(fields, fieldInfos);
        dictionaryProcess(fieldInfos);
        // The tenant resolved from the token is passed to the ESP call.
        String tenantId = tenantService.getTenantByToken(token);
        String returnsql = "";
        // A non-empty application from the caller wins. Otherwise the one taken from the view or
        // model is used.
        if (StringUtils.isEmpty(application)) {
            application = applicationTemp;
        }
        JSONObject subQuerySqlFromEsp = espService.getSubQuerySqlFromEsp(application, dataView, tenantId, token, null, null);
        // A null ESP reply leaves subQuery as an empty string and still counts as success. A reply
        // without std_data or std_data.parameter is a failure.
        if (Objects.nonNull(subQuerySqlFromEsp)) {
            JSONObject stdData = subQuerySqlFromEsp.getJSONObject("std_data");
            if (Objects.isNull(stdData)) {
                return ResultBean.fail(-1, "Fail to get sub query sql");
            }
            JSONObject parameter = stdData.getJSONObject("parameter");
            if (Objects.isNull(parameter)) {
                return ResultBean.fail(-1, "Fail to get sub query sql");
            }
            returnsql = parameter.getString("returnSql");
            // The returned SQL is passed through ModelUtils.removeTenantsidFromSql before it is
            // logged and stored.
            returnsql = ModelUtils.removeTenantsidFromSql(returnsql);
            log.info("result returnSql is --> {}", returnsql);
        }
        bindModelOrViewResponse.setFields(fieldInfos);
        bindModelOrViewResponse.setSubQuery(returnsql);
        return ResultBean.success();
    }

    /**
     * Appends one BindFieldInfo per FieldInfo to the given list. The names are shifted: data_code
     * takes data_name, and data_name takes description. Each field needs a non-null lang map and
     * dapFullPath, because both are dereferenced.
     */
    private void fieldInfoToBindFieldInfo(List<FieldInfo> fields, List<BindFieldInfo> fieldInfos) {
        for(FieldInfo fieldInfo : fields) {
            BindFieldInfo bindFieldInfo = new BindFieldInfo();
            BeanUtils.copyProperties(fieldInfo, bindFieldInfo);
            bindFieldInfo.setData_code(fieldInfo.getData_name());
            bindFieldInfo.setData_name(fieldInfo.getDescription());

            Map<String, MultiLanguageDTO> lang = fieldInfo.getLang();
            // When no data_name translation exists, the alias translation is copied under
            // data_name. This changes the FieldInfo's own map, which is then shared with the
            // BindFieldInfo.
            if (Objects.isNull(lang.get("data_name"))) {
                lang.put("data_name", lang.get("alias"));
            }
            bindFieldInfo.setLang(fieldInfo.getLang());
            // Dots in the path become double underscores. replaceAll takes a regex, hence the
            // escape. Example: "order.customer.name" becomes "order__customer__name".
            bindFieldInfo.setPath(fieldInfo.getDapFullPath().replaceAll("\\.","__"));
            fieldInfos.add(bindFieldInfo);
        }
    }

    /**
     * Looks up dictionaries for all fields in one IN query keyed by dictionary_key = data_code,
     * converts each row's values and attaches them to the matching fields.
     */
    private void dictionaryProcess(List<BindFieldInfo> bindFieldInfos) {
        List<String> dataCodes = bindFieldInfos.stream().map(BindFieldInfo::getData_code).collect(Collectors.toList());
        List<StandardDictionaryPO> dictionaryPOS = standardDictionaryMapper.selectList(new QueryWrapper<StandardDictionaryPO>().in("dictionary_key", dataCodes));
        Map<String, List<DictionaryValue>> valueMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(dictionaryPOS)) {
            for (StandardDictionaryPO standardDictionaryPO : dictionaryPOS) {
                List<DictionaryValue> values = StandardValeUtils.valuesConvert(standardDictionaryPO.getValues());
                // If two rows share a key, the later one replaces the earlier one in the map.
                valueMap.put(standardDictionaryPO.getKey(), values);
            }
        }

        // Fields with no entry, or an empty value list, keep their dictionary untouched.
        for(BindFieldInfo bindFieldInfo : bindFieldInfos) {
            if (!CollectionUtils.isEmpty(valueMap.get(bindFieldInfo.getData_code()))) {
                bindFieldInfo.setDictionary(valueMap.get(bindFieldInfo.getData_code()));
            }
        }
    }

    @Override
    public void unbindModelOrView(BindModelOrViewRequest request) {
        log.info("unbindModelOrView branch : {}",CurThreadInfoUtils.getBranchKey());
        bindRelationDao.deleteBindRelation(request);
    }

    /**
     * Returns false when the table or view is missing. Unlike bindModelOrView, a view must match
     * both code and productCode. Without an entrance, the result is whether the code itself is
     * bound. With an entrance, bindings on any view built on that model also count. Example: model
     * m with views v1 and v2 checks [m, v1, v2].
     */
    @Override
    public boolean checkBindRelation(CheckBindRelationRequest request) {
        if ("table".equals(request.getType())) {
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(request.getCode(), request.getServiceCode());
            if (Objects.isNull(pageDesignModel)) {
                log.error("模型不存在");
                return false;
            }
        }else {
            DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(request.getCode()).and("productCode").is(request.getServiceCode())));
            if (Objects.isNull(dataView)) {
                log.error("视图不存在");
                return false;
            }
        }

        List<String> codes = new ArrayList<>();
        codes.add(request.getCode());
        // This first lookup is needed only for the case without an entrance. The entrance path
        // queries again with the widened list.
        List<BindRelation> bindRelations = bindRelationDao.queryBindViews(request.getServiceCode(), codes);
        if (StringUtils.isEmpty(request.getEntrance())) {
            return !CollectionUtils.isEmpty(bindRelations);
        }
        List<DataView> dataViews = dataViewMongoDao.find(new Query(Criteria.where("productCode").is(request.getServiceCode()).and("modelId").is(request.getCode())));
        if (!CollectionUtils.isEmpty(dataViews)) {
            List<String> viewCodes = dataViews.stream().map(DataView::getCode).collect(Collectors.toList());
            codes.addAll(viewCodes);
        }
        return !CollectionUtils.isEmpty(bindRelationDao.queryBindViews(request.getServiceCode(), codes));
    }

    @Override
    public void syncTbb(CheckBindRelationRequest request, String token) {
        log.info("sync tbb begin");
        String type = request.getType();
        if (!StringUtils.isEmpty(type) && "table".equals(type)) {
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(request.getCode(), request.getServiceCode());
            if (Objects.isNull(pageDesignModel)) {
                log.error("Model does not exist");
                return;
            }
        }else if ("view".equals(type)) {
            DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(request.getCode())));
            if (Objects.isNull(dataView)) {
                log.error("dataView does not exist");
                return;
            }
        }
        List<String> codes = Arrays.asList(request.getCode());
        List<BindRelation> bindRelations = bindRelationDao.queryBindViews(request.getServiceCode(), codes);
        if (CollectionUtils.isEmpty(bindRelations)) {
            log.info("{} has no bind relationship", request.getCode());
            return;
        }
        List<BindModelOrViewResponse> data = new ArrayList<>();
        for (BindRelation bindRelation : bindRelations) {
            // The response is seeded from the stored relation. Its serviceCode is what the
            // helper's table branch uses for the model lookup.
            BindModelOrViewResponse response = new BindModelOrViewResponse();
            response.setDataSourceId(bindRelation.getDataSourceId());
            response.setId(bindRelation.getUniqueId());
            response.setServiceCode(bindRelation.getServiceCode());
            response.setCode(bindRelation.getCode());
            response.setType(bindRelation.getType());
            // The request's application overrides the view's or model's own application when it is
            // non-empty.
            ResultBean<?> resultBean = setBindModelOrViewResponse(request.getApplication(), bindRelation.getType(), bindRelation.getCode(), token, response);
            // A binding that fails to build is logged and left out. The remaining ones are still
            // sent, so the payload can be partial or even empty.
            if (resultBean.getCode() != 0) {
                log.error("{} could not build the sync payload, code: {}", bindRelation.getCode(), resultBean.getCode());
                continue;
            }
            data.add(response);
        }
        SyncTbbRequest syncTbbRequest = new SyncTbbRequest();
        syncTbbRequest.setResource("model");
        syncTbbRequest.setType("update");
        syncTbbRequest.setData(data);
        statementServiceApiHelper.syncTbb(request.getCode(), syncTbbRequest, token);
    }

    /**
     * Adds one "view" entry for each data view of productCode key and the given modelId. Views
     * with no show fields are skipped, matching setBindModelOrViewResponse, which would reject
     * them. A view's "description" translations are exposed under "desc", and its objectId serves
     * as the entry id.
     */
    private void getViews(String modelId, String key, List<ModelViewInfo> modelViewInfos) {
        Criteria criteria = Criteria.where("productCode").is(key).and("modelId").is(modelId);
        Query query = new Query(criteria);
        List<DataView> dataViews = dataViewMongoDao.find(query);

        if (!CollectionUtils.isEmpty(dataViews)) {
            for (DataView dataView : dataViews) {
                DataViewShowField viewShowFields = dataView.getViewShowFields();
                if (Objects.isNull(viewShowFields) || CollectionUtils.isEmpty(viewShowFields.getField())) {
                    continue;
                }
                ModelViewInfo modelViewInfo = new ModelViewInfo();
                modelViewInfo.setCode(dataView.getCode());
                modelViewInfo.setType("view");
                modelViewInfo.setDesc(dataView.getDescription());
                Map<String, MultiLanguageDTO> lang = dataView.getLang();
                if (!CollectionUtils.isEmpty(lang)) {
                    JSONObject descLang = new JSONObject();
                    descLang.put("desc", lang.get("description"));
                    modelViewInfo.setLang(descLang);
                }
                modelViewInfo.setId(dataView.getObjectId());
                modelViewInfos.add(modelViewInfo);
            }
        }
    }
}
