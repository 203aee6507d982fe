/*
 * Turns LLM-produced JSON (rules, components, operations, page buttons) and spreadsheet-derived
 * table definitions into stored model designs, DATA_ENTRY activities, page DSL and validation
 * rules. The context-driven path is convert(GptContext) → convertPage. convertPage loads an
 * already stored model, creates its activity through callAddByPattern and reads the page design
 * stored under the "DataEntry_" prefixed code. It then rebuilds the page DSL and state management
 * according to the category and replaces the page's rules in one batch. The five-argument convert
 * follows the same steps but first builds the model from JSON with gptModel2Model and registers it
 * with addModel. generatePageDesignModel builds a main model and sub models from spreadsheet
 * beans. No mutable state is shared between calls. The classpath templates under template/gpt are
 * read again on each use.
 */
package com.drarenor.athena.ai;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.interaction.GptTaskInvoker;
import com.drarenor.athena.ai.interaction.SceneKey;
import com.drarenor.athena.ai.interaction.SceneTaskKey;
import com.drarenor.athena.ai.interaction.executors.GptContext;
import com.drarenor.athena.ai.interaction.executors.record.RecordStatus;
import com.drarenor.athena.ai.interaction.executors.task.GptConverter;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.ai.ExcelModelBean;
import com.drarenor.athena.domain.ai.GptButton;
import com.drarenor.athena.domain.ai.GptComponent;
import com.drarenor.athena.domain.ai.GptDataEntry;
import com.drarenor.athena.domain.ai.GptOperation;
import com.drarenor.athena.domain.ai.GptPage;
import com.drarenor.athena.domain.ai.GptPageDesign;
import com.drarenor.athena.domain.ai.GptRule;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.ModeUpdateParam;
import com.drarenor.athena.domain.modeldesign.ModelDesignAddParam;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.BaseFieldInfo;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfo;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.CreateApiVo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.ActionIdAutoGenerationDto;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.rules.BatchRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.dataEntry.DslHelper;
import com.drarenor.athena.service.modelDesign.ModelDesignService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.utils.actionMetaData.ActionMetaDataUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bound to the basedata prd-to-code scene through mode(). Its only fields are
 * injected collaborators and the configured serviceCode.
 */
@Slf4j
@Service
public class DataEntryConverter implements GptConverter {

    /**
     * Injected by bean name, so this ActionService implementation is used even when several beans
     * of that type exist.
     */
    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;
    /**
     * Service code passed to every model, activity, action-id and DSL call made here. It falls
     * back to DPBAS when the service_code property is absent.
     */
    @Value("${service_code:DPBAS}")
    private String serviceCode;
    /**
     * Injected lazily: Spring supplies a proxy and resolves the real bean on the first method
     * call.
     */
    @Autowired
    @Lazy
    private PageDesignService pageDesignService;
    @Autowired
    private RuleService ruleService;
    @Autowired
    private DslHelper dslHelper;
    @Autowired
    @Lazy
    private ModelDesignService modelDesignService;
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;
    /**
     * Used only by removeOldData, which deletes documents from named Mongo collections through it.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    private PresetDataService presetDataService;
    /**
     * Receives the START, FAILED and SUCCESS record entries written around convert(GptContext).
     */
    @Autowired
    private GptTaskInvoker invoker;
    /**
     * Read only by the two query-plan DSL variants, which look up a DataView by its code.
     */
    @Resource
    private DataViewMongoDao dataViewMongoDao;
    @Autowired
    @Lazy
    private ActivityConfigsService activityConfigsService;
    /**
     * Builds the GETLIST or GET action id that getQuoteFields needs before it can query action
     * field metadata.
     */
    @Autowired
    private ActionMetaDataUtils actionMetaDataUtils;

    /**
     * Identifies this converter by the prdToCode_basedata scene key.
     */
    @Override
    public SceneKey mode() {
        return SceneKey.prdToCode_basedata;
    }

    /**
     * Writes a START record, then runs convertPage. Any exception is logged, recorded as FAILED
     * with its message and rethrown wrapped in BusinessException. Because the throw leaves the
     * method, a SUCCESS record is written only when convertPage returns normally.
     */
    @Override
    public void convert(GptContext gptContext) {
        invoker.saveRecordLog(this, null, null, gptContext, RecordStatus.START, null);
        try {
            Map<SceneTaskKey, String> keyContentMap = gptContext.getKeyContentMap();

            // Argument mapping: basedata_logic_LLM1 becomes ruleJson, basedata_component becomes
            // componentJson, basedata_operate becomes operationJson and basedata_ctrl becomes the
            // page button JSON. A missing key yields null for that argument.
            convertPage(gptContext.getAppCode(),
                    gptContext.getCategory(),
                    gptContext.getModelCode(),
                    keyContentMap.get(SceneTaskKey.basedata_logic_LLM1),
                    keyContentMap.get(SceneTaskKey.basedata_component),
                    keyContentMap.get(SceneTaskKey.basedata_operate),
                    keyContentMap.get(SceneTaskKey.basedata_ctrl));
        } catch (Exception e) {
            log.error("convert error", e);
            invoker.saveRecordLog(this, null, null, gptContext, RecordStatus.FAILED, e.getMessage());
            throw new BusinessException(e);
        }
        invoker.saveRecordLog(this, null, null, gptContext, RecordStatus.SUCCESS, null);
    }

    /**
     * Ignores the text argument and returns the same fixed code-generation label every time.
     */
    @Override
    public String message(String text) {
        return "代码生成";
    }

    /**
     * Returns the code of a model classified as parent_table. If several match, findAny may return
     * any of them; if none match, a BusinessException is thrown.
     */
    private String getDataEntryCode(String modelJson) {
        GptDataEntry gptDataEntry = JSON.parseObject(modelJson, GptDataEntry.class);

        List<Model> modelList = gptDataEntry.getModelList();
        // 获取主表
        Model parentModel = modelList.stream().filter(model -> "parent_table".equals(model.getClassification()))
                .findAny()
                .orElseThrow(() -> new BusinessException("找不到主表"));
        String code = parentModel.getCode();
        return code;
    }


    /**
     * 删除旧的页面设计、模型、活动及应用关系数据
     */

    public void removeOldData(String appCode, String code) {
        // The page design, activity and application relation are matched on the "DataEntry_"
        // prefixed code, while the page design model is matched on the bare code. This follows how
        // convert stores the model under the code and reads the page design under the prefix.
        // appCode is not part of any query, so matches are removed whatever application they
        // belong to.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(
                Criteria.where("code").is("DataEntry_" + code)
        ), "pageDesign", PageDesign.class);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(
                Criteria.where("code").is(code)
        ), "pageDesignModel", PageDesignModel.class);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(
                Criteria.where("code").is("DataEntry_" + code)
        ), "neo4jActivity", Neo4jActivity.class);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(
                Criteria.where("code").is("DataEntry_" + code)
        ), "applicationRelation", ApplicationRelation.class);
    }


    /**
     * Path that also creates the model. GptDataEntry merges the parsed rules, components and
     * operations into one Model, which is converted, registered together with its activity, and
     * then used to fill the prefixed page design and replace its rules. Each of the three array
     * texts must parse to a JSON array, because toJavaList is called directly on the parse result.
     */
    public PageDesign convert(String appCode, String modelJson, String ruleJson, String componentJson, String operationJson) {
        log.info("modelJson:{}", modelJson);
        log.info("ruleJson:{}", ruleJson);
        log.info("componentJson:{}", componentJson);
        log.info("operationJson:{}", operationJson);
        GptDataEntry gptDataEntry = JSON.parseObject(modelJson, GptDataEntry.class);
        List<GptRule> gptRules = JSON.parseArray(ruleJson).toJavaList(GptRule.class);
        List<GptComponent> gptComponents = JSON.parseArray(componentJson).toJavaList(GptComponent.class);
        List<GptOperation> gptOperations = JSON.parseArray(operationJson).toJavaList(GptOperation.class);
        Model gptModel = gptDataEntry.getModel(gptRules, gptComponents, gptOperations);
        String code = gptModel.getCode();
        String category = gptModel.getCategory();
        String name = gptModel.getName();
        gptModel.setCode(code);
        // Top-level conversion: childTable is false, there are no inherited quote fields, and
        // modelName is null, so the stored model is named by its code.
        Model model = gptModel2Model(gptModel, false, null, null);
        // The model is registered first, then its DATA_ENTRY activity is created. The page design
        // queried below is looked up under the prefixed code.
        addModel(serviceCode, appCode, code, name, model);
        callAddByPattern(serviceCode, appCode, category, name, code);

        code = "DataEntry_" + code;
        PageDesign pageDesign = pageDesignService.queryByCode(code, "model");

        // The navigate model is loaded only when the page design enables navigation; otherwise
        // null is passed to DSL generation.
        PageDesignModel pageDesignNavigateModel = null;
        Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        if (supportNavigateFlag) {
            pageDesignNavigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), serviceCode);
        }

        // Here the index list comes from gptModel2Model, which sets exactly one index of type
        // unique (id B001) on every model it builds. The lookup below therefore finds it.
        List<ModelIndex> index = model.getIndex();
        // Requires a unique index on the model, otherwise Optional.get throws
        // NoSuchElementException. tenantsid is dropped from the main table's business keys here,
        // while the child keys below keep it.
        List<String> businessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).get().stream().filter(field -> !"tenantsid".equals(field)).collect(Collectors.toList());
        // The value object passed down to queryActionFieldsInModel in getQuoteFields, with API
        // creation requested.
        CreateApiVo createApiVo = new CreateApiVo();
        createApiVo.setNeedCreateApiFlag(true);
        List<GptPage> page = gptDataEntry.getPage();
        // Rules for the main table and every child table go into one list, which is saved as a
        // single BatchRule after the switch.
        RuleGenerator ruleGenerator = new RuleGenerator();
        List<Rule> rules = new ArrayList<>();
        BatchRule batchRule = new BatchRule();

        // Categories form three groups. Single-document categories only get the list page. Form
        // categories add the detail DSL step. Double-document categories add the detail DSL step
        // and per-child rules. Any other category skips page and rule generation, but the old
        // rules are still deleted and an empty batch is still saved.
        switch (category) {
            //单文档单表
            case "SIGN-DOCUMENT":
            case "TREEDATA-SINGLE-DOCUMENT": {
                // Order matters: the quote-field paths feed page DSL generation. State management
                // is attached before update persists the page design.
                List<String> quoteFields = getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
                convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, page, pageDesignNavigateModel, null);
                convertStateManage(pageDesign);
                // The main-table rules use the child flag false and an empty child-name list.
                rules.addAll(ruleGenerator.generateRules(model.getName(), model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                this.pageDesignService.update(pageDesign,false);
                break;
            }
            //表单单表
            case "DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT-FORM": {
                List<String> quoteFields = getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
                convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, page, pageDesignNavigateModel, null);
                convertStateManage(pageDesign);
                convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, pageDesignNavigateModel);
                rules.addAll(ruleGenerator.generateRules(model.getName(), model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                this.pageDesignService.update(pageDesign,false);
                break;
            }

            //双文档
            case "DOUBLE-DOCUMENT":
            case "DOUBLE-DOCUMENT-MULTI":
            case "TREEDATA-DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI": {
                List<String> quoteFields = getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
                convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, page, pageDesignNavigateModel, null);
                convertStateManage(pageDesign);
                convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, pageDesignNavigateModel);
                List<Model> childModels = model.getChildren();
                // Child names are handed to main-table rule generation. Each child then gets its
                // own rules under the path main.child with the child flag true. For example, main
                // "order" with child "order_line" gets rules for "order.order_line".
                List<String> collect = childModels.stream().map(item -> item.getName()).collect(Collectors.toList());
                rules.addAll(ruleGenerator.generateRules(model.getName(), model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                for (Model child : childModels) {
                    List<ModelIndex> indexList = child.getIndex();
                    // Every child built by gptModel2Model also carries the single unique B001
                    // index, so get() finds it here as well.
                    List<String> childBusinessKeys = indexList.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).get();
                    rules.addAll(ruleGenerator.generateRules(model.getName() + "." + child.getName(), child.getFields(), pageDesign.getApplication(), pageDesign.getCode(), childBusinessKeys, category, true, new ArrayList<>()));
                }
                // The last case in the switch has no break, but nothing follows it, so control
                // simply leaves the switch.
                this.pageDesignService.update(pageDesign,false);
            }
        }
        batchRule.setRules(rules);
        // Rules assigned to "DataEntry" for this page code are deleted before the save, so a
        // repeated run replaces the previous rules instead of adding to them.
        ruleService.deleteByAssignment("DataEntry", pageDesign.getCode());
        ruleService.batchSaveRule(batchRule);

        return pageDesign;
    }

    /**
     * The first bean is the main table and the rest are sub tables; an empty list makes get(0)
     * throw. Before the sub models are generated, each table's business-key fields are appended as
     * quote fields to the sub tables its collection fields point at. The assembled model is
     * registered under the main table code, with its comment as the name, and that code is
     * returned.
     */
    public String generatePageDesignModel(String appCode, List<ExcelModelBean> excelModelBeanList) {
        List<JSONObject> tableCollectionFields = new ArrayList<>();
        for (ExcelModelBean excelModelBean : excelModelBeanList) {
            // 获取每个表的集合字段
            JSONObject jsonObject = new JSONObject();
            List<ModelField> schemas = excelModelBean.getSchemas();
            // Types are matched here against FieldTypeEnum getName() values, while
            // generateModelFields later replaces the sheet types with getCode() values.
            List<ModelField> collectionFields = schemas.stream().filter(schema ->
                    FieldTypeEnum.COLLECTION.getName().equals(schema.getType())
            ).collect(Collectors.toList());
            // A null businessKey counts as false.
            List<ModelField> pkList = schemas.stream().filter(schema ->
                    schema.getBusinessKey() != null && schema.getBusinessKey()
            ).collect(Collectors.toList());
            // The three keys written here (pkList, table, collectionFields) are read back by
            // addQuoteFields, which turns the lists into ModelField lists again through
            // toJavaList.
            jsonObject.put("pkList", pkList);
            jsonObject.put("table", excelModelBean.getTableCode());
            jsonObject.put("collectionFields", collectionFields);
            tableCollectionFields.add(jsonObject);
        }
        // 构造主表模型
        ExcelModelBean mainModelBean = excelModelBeanList.get(0);
        Model mainModel = generateModel(mainModelBean);

        // 构造子表模型
        List<ExcelModelBean> subModels = excelModelBeanList.subList(1, excelModelBeanList.size());
        addQuoteFields(tableCollectionFields, subModels);
        for (ExcelModelBean subModelBean : subModels) {
            Model subModel = generateModel(subModelBean);
            mainModel.addChildren(subModel);
        }
        // mainModel.getComment() is the sheet's table name, set in generateModel.
        addModel(serviceCode, appCode, mainModel.getName(), mainModel.getComment(), mainModel);
        return mainModel.getName();
    }

    /**
     * For each table T and each of T's collection fields, the target is the sub table whose code
     * equals the field's associated table name, or the field id when that name is null. One QUOTE
     * field per business key of T, pointing back at T, is appended to the target's schemas in
     * place. For example, table "order" with key "order_no" and collection field "order_line" adds
     * quote field order_no (associated table "order") to sub table "order_line".
     */
    private void addQuoteFields(List<JSONObject> tableCollectionFields, List<ExcelModelBean> subModels) {
        for (JSONObject tableCollectionField : tableCollectionFields) {
            List<ModelField> pkList = tableCollectionField.getJSONArray("pkList").toJavaList(ModelField.class);
            List<ModelField> collectionFields = tableCollectionField.getJSONArray("collectionFields").toJavaList(ModelField.class);
            String table = tableCollectionField.getString("table");
            for (ModelField collectionField : collectionFields) {
                String associatedTableName = collectionField.getAssociatedTableName() == null
                        ? collectionField.getFieldId() : collectionField.getAssociatedTableName();
                // break stops at the first sub table with a matching code. If two tables with the
                // same key id point at one sub table, that id appears twice there, and
                // generateModelFields then rejects it as a duplicate.
                for (ExcelModelBean subModel : subModels) {
                    if (associatedTableName.equals(subModel.getTableCode())) {
                        List<ModelField> schemas = subModel.getSchemas();
                        for (ModelField modelField : pkList) {
                            ModelField quoteField = new ModelField();
                            quoteField.setFieldId(modelField.getFieldId());
                            quoteField.setFieldName(modelField.getFieldName());
                            quoteField.setType(FieldTypeEnum.QUOTE.getName());
                            quoteField.setAssociatedTableName(table);
                            schemas.add(quoteField);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The system-field template is parsed anew on each call. Its first entry becomes the model's
     * primary key. Name and comment come from the table code and table name, and all three locales
     * carry the same table name. Sub tables are also passed mainTable true, so every model
     * generated here gains the state management field.
     */
    private Model generateModel(ExcelModelBean excelModelBean) {
        // 系统字段
        String sysFieldJson = ResourceUtil.readUtf8Str("template/gpt/field/sysFields.json");
        List<ModelField> sysFields = JSON.parseArray(sysFieldJson, ModelField.class);

        Model model = new Model();
        String tableName = excelModelBean.getTableName();
        List<ModelField> schemas = excelModelBean.getSchemas();
        model.setPk(sysFields.get(0).getFieldId());
        model.setIsPublished(false);
        model.setLang(MapUtil.of("comment", MapUtil.builder("zh_CN", tableName).put("zh_TW", tableName)
                .put("en_US", tableName).build()));
        model.setName(excelModelBean.getTableCode());
        model.setComment(tableName);

        schemas = generateModelFields(schemas, sysFields, true);
        model.setFields(schemas);

        // 构造唯一索引
        ModelIndex modelIndex = addBusinessKeyIndex(model);
        model.setIndex(ListUtil.toList(modelIndex));
        return model;
    }


    /**
     * 生成字段
     */
    private List<ModelField> generateModelFields(List<ModelField> schemas, List<ModelField> sysFields, Boolean mainTable) {
        // Removing through the iterator allows rows with a blank field id to be dropped while the
        // same list is being walked.
        Iterator<ModelField> iterator = schemas.iterator();
        while (iterator.hasNext()) {
            ModelField schema = iterator.next();
            if (StrUtil.isBlank(schema.getFieldId())) {
                iterator.remove();
            } else {
                // A blank column type defaults to the VARCHAR code; any other type is upper-cased,
                // so "int" becomes "INT".
                schema.setFieldType(StrUtil.isBlank(schema.getFieldType()) ?
                        MysqlDataTypeEnum.VARCHAR.getCode() : schema.getFieldType().toUpperCase());
                String type = schema.getType();
                // Every sheet field is made nullable, whatever the sheet says.
                schema.setNotNull(false);
                if (type != null) {
                    // A null type is left as it is. A collection takes its associated table from
                    // the sheet, or from its own field id when that is blank. A reference takes
                    // the associated table name as given, even when null. Any other text,
                    // including simple, maps to the SIMPLE code.
                    switch (type) {
                        case "集合": {
                            schema.setType(FieldTypeEnum.COLLECTION.getCode());
                            String associatedTableName = schema.getAssociatedTableName();
                            AssociatedInfo associatedInfo = new AssociatedInfo();
                            if (StrUtil.isNotBlank(associatedTableName)) {
                                associatedInfo.setTableName(associatedTableName);
                            } else {
                                associatedInfo.setTableName(schema.getFieldId());
                            }
                            schema.setAssociatedInfo(associatedInfo);
                            break;
                        }
                        case "引用": {
                            schema.setType(FieldTypeEnum.QUOTE.getCode());
                            AssociatedInfo associatedInfo = new AssociatedInfo();
                            associatedInfo.setTableName(schema.getAssociatedTableName());
                            schema.setAssociatedInfo(associatedInfo);
                            break;
                        }
                        case "简单":
                        default:
                            schema.setType(FieldTypeEnum.SIMPLE.getCode());
                    }
                }
            }
        }
        // 增加状态管理字段
        if (mainTable) {
            String manageStatusJson = ResourceUtil.readStr("template/gpt/status/manageStatusField.json", Charset.forName("utf-8"));
            ModelField manageStatusField = JSON.parseObject(manageStatusJson, ModelField.class);
            schemas.add(manageStatusField);
        }

        // 首位添加主键，末尾添加其余系统字段
        ModelField pkField = sysFields.get(0);
        schemas.add(0, pkField);
        schemas.addAll(sysFields.subList(1, sysFields.size()));
        //字段重复校验
        List<String> duplicateField = filterDuplicateField(schemas);
        if (CollUtil.isNotEmpty(duplicateField)) {
            throw new BusinessException("字段重复：" + String.join(",", duplicateField));
        }
        // Sort values follow list position as doubles: 0.0, 1.0, 2.0 and so on.
        for (int i = 0; i < schemas.size(); i++) {
            schemas.get(i).setSort((double) i);
        }
        return schemas;
    }

    /**
     * Collects ids that fail to enter the set. An id appearing three times is therefore listed
     * twice, and repeated null ids are reported as well.
     */
    private List<String> filterDuplicateField(List<ModelField> schemas) {
        List<String> duplicateFieldIds = new ArrayList<>();
        List<String> fieldIdList = schemas.stream().map(schema -> schema.getFieldId()).collect(Collectors.toList());
        Set<String> fieldIdSet = new HashSet<>();
        for (String fieldId : fieldIdList) {
            if (!fieldIdSet.add(fieldId)) {
                duplicateFieldIds.add(fieldId);
            }
        }
        return duplicateFieldIds;
    }

    /**
     * Path used by convert(GptContext), where the model already exists. It loads the model by
     * code, uses its comment as the activity name, creates the activity and reads the prefixed
     * page design. It then merges LLM rules, components and operations into the model before
     * building the DSL. Unlike the other convert, it passes the stored PageDesignModel to DSL
     * generation and skips saving when no rules were generated.
     */
    public PageDesign convertPage(String appCode, String category, String modelCode, String ruleJson,
                                  String componentJson, String operationJson, String pageButtonJSON) {
        log.info("modelCode:{}", modelCode);
        log.info("ruleJson:{}", ruleJson);
        log.info("componentJson:{}", componentJson);
        log.info("operationJson:{}", operationJson);
        log.info("pageButtonJSON:{}", pageButtonJSON);
        List<GptRule> gptRules = JSON.parseArray(ruleJson).toJavaList(GptRule.class);
        List<GptComponent> gptComponents = JSON.parseArray(componentJson).toJavaList(GptComponent.class);
        List<GptOperation> gptOperations = JSON.parseArray(operationJson).toJavaList(GptOperation.class);
        List<GptPage> page = JSON.parseArray(pageButtonJSON).toJavaList(GptPage.class);

        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelCode, serviceCode);
        Model model = pageDesignModel.getModel();
        String name = pageDesignModel.getModel().getComment();

        callAddByPattern(serviceCode, appCode, category, name, modelCode);

        PageDesign pageDesign = pageDesignService.queryByCode("DataEntry_" + modelCode, "model");

        PageDesignModel pageDesignNavigateModel = null;
        Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        if (supportNavigateFlag) {
            pageDesignNavigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), serviceCode);
        }

        // Business keys are read from the stored model's index before setPageAttr replaces model
        // below. They therefore reflect the persisted index, not the merged result.
        List<ModelIndex> index = model.getIndex();
        List<String> businessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).get().stream().filter(field -> !"tenantsid".equals(field)).collect(Collectors.toList());
        CreateApiVo createApiVo = new CreateApiVo();
        createApiVo.setNeedCreateApiFlag(true);
        RuleGenerator ruleGenerator = new RuleGenerator();
        List<Rule> rules = new ArrayList<>();
        BatchRule batchRule = new BatchRule();
        // Everything after this point, including child lists and the fields passed to rule
        // generation, uses the model returned by setPageAttr.
        model = GptPageDesign.setPageAttr(model, gptRules, gptComponents, gptOperations);
        switch (category) {
            //单文档单表
            case "SIGN-DOCUMENT":
            case "TREEDATA-SINGLE-DOCUMENT": {
                List<String> quoteFields = getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
                convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, page, pageDesignNavigateModel, pageDesignModel);
                convertStateManage(pageDesign);
                rules.addAll(ruleGenerator.generateRules(model.getName(), model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                this.pageDesignService.update(pageDesign,false);
                break;
            }
            //表单单表
            case "DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT-FORM": {
                List<String> quoteFields = getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
                convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, page, pageDesignNavigateModel, pageDesignModel);
                convertStateManage(pageDesign);
                convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, pageDesignNavigateModel);
                rules.addAll(ruleGenerator.generateRules(model.getName(), model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                this.pageDesignService.update(pageDesign,false);
                break;
            }

            //双文档
            case "DOUBLE-DOCUMENT":
            case "DOUBLE-DOCUMENT-MULTI":
            case "TREEDATA-DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI": {
                List<String> quoteFields = getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
                convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, page, pageDesignNavigateModel, pageDesignModel);
                convertStateManage(pageDesign);
                convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, pageDesignNavigateModel);
                List<Model> childModels = model.getChildren();
                List<String> collect = childModels.stream().map(item -> item.getName()).collect(Collectors.toList());
                rules.addAll(ruleGenerator.generateRules(model.getName(), model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                for (Model child : childModels) {
                    List<ModelIndex> indexList = child.getIndex();
                    // Child business keys keep tenantsid, unlike the main table's keys above.
                    List<String> childBusinessKeys = indexList.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(modelIndex -> modelIndex.getMember()).get();
                    rules.addAll(ruleGenerator.generateRules(model.getName() + "." + child.getName(), child.getFields(), pageDesign.getApplication(), pageDesign.getCode(), childBusinessKeys, category, true, new ArrayList<>()));
                }
                this.pageDesignService.update(pageDesign,false);
            }
        }
        batchRule.setRules(rules);
        ruleService.deleteByAssignment("DataEntry", pageDesign.getCode());
        //没有生成规则时只清空旧规则，不再保存
        if (CollUtil.isNotEmpty(rules)) {
            ruleService.batchSaveRule(batchRule);
        }
        return pageDesign;
    }

    /**
     * Two calls are made. The first adds a model design header with code, service, application,
     * name, zero sub tables and zh_CN/zh_TW name texts. The second updates the design with the
     * full Model, keyed by the same code and application. The language map is serialized and
     * parsed back into a JSONObject to fit setLang.
     */
    private void addModel(String serviceCode, String appCode, String code, String name, Model model) {
        ModelDesignAddParam modelDesignAddParam = new ModelDesignAddParam();
        Map<String, Map<String, String>> lang = new HashMap<>();
        Map<String, String> map = new HashMap<>();
        map.put("zh_CN", name);
        map.put("zh_TW", name);
        lang.put("name", map);
        modelDesignAddParam.setCode(code).setServiceCode(serviceCode).setApplication(appCode).setName(name).setSubTableCounts(0).setLang(JSONObject.parseObject(JSON.toJSONString(lang), JSONObject.class));
        modelDesignService.add(modelDesignAddParam, UserHelper.getCurrentIamToken());
        ModeUpdateParam modeUpdateParam = new ModeUpdateParam();
        modeUpdateParam.setModel(model).setCode(code).setApplication(appCode);
        modelDesignService.modelUpdate(modeUpdateParam);
    }

    /**
     * targetProd is an empty string when there are no custom properties, and null when the key is
     * absent. Single-document categories use a GETLIST action id; all others use GET. The field
     * metadata for that action is then walked for quote fields. Callers pass model.getName() as
     * modelCode.
     */
    public List<String> getQuoteFields(CreateApiVo createApiVo, String serviceCode, Model model, String modelCode, String category) {
        String targetProd = "";
        Map<String, String> customProperties = model.getCustomProperties();
        if (MapUtils.isNotEmpty(customProperties)) {
            targetProd = customProperties.get("targetProd");
        }
        String actionId;
        if ("SIGN-DOCUMENT".equals(category) || "TREEDATA-SINGLE-DOCUMENT".equals(category)) {
            ActionIdAutoGenerationDto actionIdAutoGenerationDto = new ActionIdAutoGenerationDto(serviceCode, modelCode, OperationEnum.GETLIST, "actionId", "tableType", targetProd, null);
            actionId = actionMetaDataUtils.generateActionIdOrServiceName(actionIdAutoGenerationDto, null);
        } else {
            ActionIdAutoGenerationDto actionIdAutoGenerationDto = new ActionIdAutoGenerationDto(serviceCode, modelCode, OperationEnum.GET, "actionId", "tableType", targetProd, null);
            actionId = actionMetaDataUtils.generateActionIdOrServiceName(actionIdAutoGenerationDto, null);
        }
        //解析出引用字段的全路径
        List<String> quoteFields = new ArrayList<>();
        ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = actionService.queryActionFieldsInModel(createApiVo, serviceCode, category, model, actionId);
        findQuoteFields(apiDataFieldMetadataDTO.getField(), quoteFields);
        return quoteFields;
    }

    public Dsl convertDetailDsl(String serviceCode, String category, PageDesign pageDesign, Model model,
                                List<String> quoteFields, PageDesignModel pageDesignNavigateModel) {
        Dsl detailDsl = pageDesign.getDetailDsl();
        return detailDsl;
    }

    /**
     * 工号和部门开窗
     */
    public List<Object> generateEmpAndDeptOpenWindow(PageDesign pageDesign, Model model) {
        // An open-window operation is added only when the model's top-level fields include the
        // owner employee or owner department name field. getOpenwindowPresetData returns null when
        // the preset is missing, and that null is added to the list as is.
        List<Object> operations = new ArrayList<>();
        //工号开窗
        if (fieldExistInModel(model,"owner_emp_name")) {
            JSONObject openwindow_owner_emp_name = getOpenwindowPresetData("openwindow_owner_emp_name", pageDesign.getApplication(), model.getName());
            operations.add(openwindow_owner_emp_name);
        }
        //部门开窗
        if (fieldExistInModel(model,"owner_dept_name")) {
            JSONObject openwindow_owner_dept_name = getOpenwindowPresetData("openwindow_owner_dept_name", pageDesign.getApplication(), model.getName());
            operations.add(openwindow_owner_dept_name);
        }
        return operations;
    }

    /**
     * The stored pageDsl object is kept, but its layout and operations are replaced by those of a
     * freshly generated DSL. When page buttons exist, each generated operation whose type matches
     * a button-derived operation is removed, and the button version is appended at the end. For
     * example, generated types [query, data_export, add] with button ops [data_export] give
     * [query, add, data_export]. Button operations without a matching generated type are not
     * added.
     */
    public Dsl convertPageDsl(String serviceCode, String category, PageDesign pageDesign, Model model,
                              List<String> quoteFields, List<GptPage> pages, PageDesignModel pageDesignNavigateModel,
                              PageDesignModel pageDesignModelMain) {
        Dsl pageDsl = pageDesign.getPageDsl();
        Dsl initPageDsl = dslHelper.generatePageDsl(serviceCode, category, model, quoteFields, pageDesignNavigateModel, pageDesign.getModelType(), pageDesign.getApplication(), pageDesignModelMain, null);

        //设置action
        List<Object> initOperations = initPageDsl.getOperations();
        pageDsl.setLayout(initPageDsl.getLayout());
        if (CollUtil.isNotEmpty(pages)) {
            List<JSONObject> operations = generateTableOperations(pageDesign.getCode().replaceFirst("DataEntry_", ""), pages);
            //生成的计划默认会带有action，如果和更多配置有重复的action只保留更多配置里的
            Iterator<Object> iterator = initOperations.iterator();
            List<JSONObject> duplicateOperations = new ArrayList<>();
            while (iterator.hasNext()) {
                Object operation = iterator.next();
                // Round-tripping through JSON reads the type field whatever runtime class the
                // operation element has.
                JSONObject operationJSON = JSON.parseObject(JSON.toJSONString(operation));
                JSONObject duplicateOperation = operations.stream().filter(item -> item.getString("type").equals(operationJSON.getString("type"))).findAny().orElse(null);
                if (duplicateOperation != null) {
                    iterator.remove();
                    duplicateOperations.add(duplicateOperation);
                }
            }
            initOperations.addAll(duplicateOperations);
            // setDeleteConfirm edits the submit actions of the stored pageDsl, which were not
            // replaced from the generated DSL.
            setDeleteConfirm(pages, pageDsl);
        }
        // Only the exact SIGN-DOCUMENT category gets the employee and department open windows; the
        // TREEDATA single-document category does not.
        if ("SIGN-DOCUMENT".equals(category)) {
            initOperations.addAll(generateEmpAndDeptOpenWindow(pageDesign, model));
        }
        pageDsl.setOperations(initOperations);
        return pageDsl;
    }

    /**
     * Same as convertPageDsl, except that the DataView with the given query plan code supplies a
     * map from dapFullPath to shown field, passed to DSL generation. The first entry wins on a
     * repeated path. The map stays empty when the view or its shown fields are missing. There is
     * no open-window step.
     */
    public Dsl convertPageDslByQueryPlan(String serviceCode, String category, PageDesign pageDesign, Model model,
                              List<String> quoteFields, List<GptPage> pages, PageDesignModel pageDesignNavigateModel,
                              PageDesignModel pageDesignModelMain, String queryPlanCode) {

        Map<String, FieldInfo> queryPlanShowFieldMap = new HashMap<>();
        DataView dataView = dataViewMongoDao.findOne(new Query(
                Criteria.where("code").is(queryPlanCode)
        ));
        if(Objects.nonNull(dataView) && Objects.nonNull(dataView.getViewShowFields()) &&
                CollectionUtil.isNotEmpty(dataView.getViewShowFields().getField())){
            queryPlanShowFieldMap = dataView.getViewShowFields().getField().stream().collect(Collectors.toMap(
                    BaseFieldInfo::getDapFullPath,
                    Function.identity(),
                    (existing, replacement) -> existing));
        }

        Dsl pageDsl = pageDesign.getPageDsl();
        Dsl initPageDsl = dslHelper.generatePageDsl(serviceCode, category, model, quoteFields, pageDesignNavigateModel, pageDesign.getModelType(), pageDesign.getApplication(), pageDesignModelMain, queryPlanShowFieldMap);

        //设置action
        List<Object> initOperations = initPageDsl.getOperations();
        pageDsl.setLayout(initPageDsl.getLayout());
        if (CollUtil.isNotEmpty(pages)) {
            List<JSONObject> operations = generateTableOperations(pageDesign.getCode().replaceFirst("DataEntry_", ""), pages);
            //生成的计划默认会带有action，如果和更多配置有重复的action只保留更多配置里的
            Iterator<Object> iterator = initOperations.iterator();
            List<JSONObject> duplicateOperations = new ArrayList<>();
            while (iterator.hasNext()) {
                Object operation = iterator.next();
                JSONObject operationJSON = JSON.parseObject(JSON.toJSONString(operation));
                JSONObject duplicateOperation = operations.stream().filter(item -> item.getString("type").equals(operationJSON.getString("type"))).findAny().orElse(null);
                if (duplicateOperation != null) {
                    iterator.remove();
                    duplicateOperations.add(duplicateOperation);
                }
            }
            initOperations.addAll(duplicateOperations);
            setDeleteConfirm(pages, pageDsl);
        }
        pageDsl.setOperations(initOperations);
        return pageDsl;
    }


    /**
     * Builds the same query-plan field map, but copies layout and operations straight from the
     * generated DSL. The pages argument is not consulted, so there is no button merging and no
     * delete confirmation.
     */
    public Dsl convertPageDslByQueryPlanV2(String serviceCode, String category, PageDesign pageDesign, Model model,
                              List<String> quoteFields, List<GptPage> pages, PageDesignModel pageDesignNavigateModel,
                              PageDesignModel pageDesignModelMain, String queryPlanCode) {

        Map<String, FieldInfo> queryPlanShowFieldMap = new HashMap<>();
        DataView dataView = dataViewMongoDao.findOne(new Query(
                Criteria.where("code").is(queryPlanCode)
        ));
        if(Objects.nonNull(dataView) && Objects.nonNull(dataView.getViewShowFields()) &&
                CollectionUtil.isNotEmpty(dataView.getViewShowFields().getField())){
            queryPlanShowFieldMap = dataView.getViewShowFields().getField().stream().collect(Collectors.toMap(
                    BaseFieldInfo::getDapFullPath,
                    Function.identity(),
                    (existing, replacement) -> existing));
        }

        Dsl pageDsl = pageDesign.getPageDsl();
        Dsl initPageDsl = dslHelper.generatePageDsl(serviceCode, category, model, quoteFields, pageDesignNavigateModel, pageDesign.getModelType(), pageDesign.getApplication(), pageDesignModelMain, queryPlanShowFieldMap);

        //设置action
        List<Object> initOperations = initPageDsl.getOperations();
        pageDsl.setLayout(initPageDsl.getLayout());
        pageDsl.setOperations(initOperations);
        return pageDsl;
    }

    //仅有删除操作使用的doubleCheck
    private void setDeleteConfirm(List<GptPage> pages, Dsl pageDsl) {
        // A confirmation is set only when the browse page has a basic-data-delete button with
        // non-blank deleteTips. A missing button falls back to an empty GptButton, whose tips are
        // null, so nothing changes. When tips exist, the submit actions must contain a
        // basic-data-delete action, or get() throws NoSuchElementException.
        List<Object> initOperations = new ArrayList<>();
        GptPage browsePage = pages.stream().filter(gptPage -> "browse".equals(gptPage.getPageName())).findAny().orElse(null);
        if (browsePage != null) {
            List<GptButton> buttons = browsePage.getButtons();
            if (CollUtil.isNotEmpty(buttons)) {
                GptButton deleteOperation = buttons.stream().filter(gptButton -> "basic-data-delete".equals(gptButton.getKey())).findAny().orElse(new GptButton());
                String tips = deleteOperation.getDeleteTips();
                if (StrUtil.isNotBlank(tips)) {
                    List<TmAction> submitActions = pageDsl.getSubmitActions();
                    TmAction tmAction = submitActions.stream().filter(item -> "basic-data-delete".equals(item.getActionType())).findAny().get();
                    String confirmStr = ResourceUtil.readStr("template/gpt/submit_actions/confirm.json", Charset.forName("utf-8"));
                    // StrUtil.format fills each {} placeholder in order, so the template receives
                    // the same tips text in up to six places.
                    confirmStr = StrUtil.format(confirmStr, tips, tips, tips, tips, tips, tips);
                    tmAction.setConfirm(JSON.parseObject(confirmStr));
                }
            }
        }
    }

    /**
     * Always generates state management with true and stores it as the page design's extended
     * fields, replacing any earlier value.
     */
    private void convertStateManage(PageDesign pageDesign) {
        StateManagement stateManagement = dslHelper.generateStateManagement(true);
        pageDesign.setExtendedFields(stateManagement);
    }

    /**
     * path is the page code without its "DataEntry_" prefix, so "DataEntry_order" becomes "order".
     * The download_template, upload_file and data_export buttons on the browse page each add one
     * operation, built from a template filled with the path and an {"actionId": api} object. api
     * is taken only from the download-template button, so the import and export operations reuse
     * it and carry a null actionId when that button is absent.
     */
    private List<JSONObject> generateTableOperations(String path, List<GptPage> gptPages) {
        List<JSONObject> operations = new ArrayList<>();
        GptPage browsePage = gptPages.stream().filter(gptPage -> "browse".equals(gptPage.getPageName())).findAny().orElse(null);
        if (browsePage != null) {
            List<GptButton> buttons = browsePage.getButtons();
            if (CollUtil.isNotEmpty(buttons)) {
                GptButton downloadTemplateButton = buttons.stream().filter(gptButton -> "download_template".equals(gptButton.getKey())).findAny().orElse(null);
                String api = null;
                if (downloadTemplateButton != null) {
                    String downloadTemplate = ResourceUtil.readStr("template/gpt/operations/download_template.json", Charset.forName("utf-8"));
                    api = downloadTemplateButton.getApi();
                    downloadTemplate = StrUtil.format(downloadTemplate, path, JSON.toJSONString(MapUtil.builder("actionId", api).build()));
                    operations.add(JSON.parseObject(downloadTemplate));
                }
                GptButton dataImportButton = buttons.stream().filter(gptPage -> "upload_file".equals(gptPage.getKey())).findAny().orElse(null);
                if (dataImportButton != null) {
                    String dataImport = ResourceUtil.readStr("template/gpt/operations/data_import.json", Charset.forName("utf-8"));
                    dataImport = StrUtil.format(dataImport, path, JSON.toJSONString(MapUtil.builder("actionId", api).build()));
                    operations.add(JSON.parseObject(dataImport));
                }
                GptButton dataExportButton = buttons.stream().filter(gptPage -> "data_export".equals(gptPage.getKey())).findAny().orElse(null);
                if (dataExportButton != null) {
                    String dataExport = ResourceUtil.readStr("template/gpt/operations/data_export.json", Charset.forName("utf-8"));
                    dataExport = StrUtil.format(dataExport, path, JSON.toJSONString(MapUtil.builder("actionId", api).build()));
                    operations.add(JSON.parseObject(dataExport));
                }
            }
        }
        return operations;
    }

    /**
     * Depth-first walk. A field flagged as a quote field contributes its full path and its nested
     * fields are not visited; any other field is descended into when it has nested fields. A null
     * fields list throws.
     */
    public void findQuoteFields(List<ApiDataFieldMetadataDTO> fields, List<String> quoteFields) {
        for (ApiDataFieldMetadataDTO field : fields) {
            if (field.getIsQuoteField() != null && field.getIsQuoteField()) {
                quoteFields.add(field.getFullPath());
            } else if (CollUtil.isNotEmpty(field.getField())) {
                findQuoteFields(field.getField(), quoteFields);
            }
        }
    }

    /**
     * Name comes from the code (or from modelName for children). Comment and the three locale
     * texts come from the GPT name. Fields are built with getModelFields. For children, the
     * parent's business keys are inserted as quote fields. Children flagged isSystem become
     * collection fields. The primary key is the first field with isPk true; without one, the key
     * id is null. Children are converted recursively and receive quote copies of this model's
     * business keys.
     */
    private Model gptModel2Model(Model gptModel, Boolean childTable, List<ModelField> quoteFields, String modelName) {
        String name = gptModel.getName();
        String code = gptModel.getCode();
        Model model = new Model();
        model.setIsPublished(false);
        model.setLang(MapUtil.of("comment", MapUtil.builder("zh_CN", name).put("zh_TW", name)
                .put("en_US", name).build()));
        model.setName(modelName == null ? code : modelName);
        model.setCategory(gptModel.getCategory());
        model.setIsSystem(gptModel.getIsSystem());
        model.setComment(name);
        List<ModelField> fields = this.getModelFields(gptModel, childTable);
        //添加引用字段
        if (CollUtil.isNotEmpty(quoteFields)) {
            for (ModelField quoteField : quoteFields) {
                // Each quote field goes five places before the end. For example, with 12 fields
                // the first goes to index 7; the list then has 13, so the next goes to index 8.
                // Their order is kept, ahead of the last five entries.
                fields.add(fields.size() - 5, quoteField);
            }
        }
        List<Model> children = gptModel.getChildren();
        //添加集合字段
        if (CollUtil.isNotEmpty(children)) {
            children.stream().filter(child -> child.getIsSystem() != null && child.getIsSystem()).forEach(child -> {
                ModelField childField = new ModelField();
                childField.setFieldId(child.getCode());
                childField.setFieldName(child.getName());
                childField.setType(FieldTypeEnum.COLLECTION.getCode());
                AssociatedInfo childAssociatedInfo = new AssociatedInfo();
                childAssociatedInfo.setTableName(child.getCode());
                childField.setAssociatedInfo(childAssociatedInfo);
                childField.setIsSystem(true);
                // Collection fields for system children are inserted six places before the end, in
                // the same way.
                fields.add(fields.size() - 6, childField);
            });
        }

        ModelField pkField = fields.stream().filter(field -> field.getIsPk() != null && field.getIsPk()).findFirst().orElse(new ModelField());
        model.setFields(fields);
        model.setPk(pkField.getFieldId());
        // The index is derived from the GPT model's own fields, not from the converted list.
        // tenantsid is appended unless already present, and with no flagged business key the first
        // GPT field is used.
        ModelIndex businessKeyIndex = addBusinessKeyIndex(gptModel);
        model.setIndex(ListUtil.toList(businessKeyIndex));
        //构建引用字段
        List<String> member = businessKeyIndex.getMember();
        // Only converted fields that are index members other than tenantsid are copied. Each copy
        // becomes a not-null QUOTE field associated with this model's code, ready to be inserted
        // into each child.
        List<ModelField> businessKeyFields = fields.stream().filter(field -> !"tenantsid".equals(field.getFieldId()) && member.contains(field.getFieldId())).collect(Collectors.toList());
        List<ModelField> quoteBusinessKeyFields = new ArrayList<>();
        if (CollUtil.isNotEmpty(businessKeyFields)) {
            for (ModelField businessKeyField : businessKeyFields) {
                ModelField field = new ModelField();
                BeanUtil.copyProperties(businessKeyField, field);
                field.setType(FieldTypeEnum.QUOTE.getCode());
                field.setNotNull(true);
                AssociatedInfo associatedInfo = new AssociatedInfo();
                associatedInfo.setTableName(code);
                field.setAssociatedInfo(associatedInfo);
                quoteBusinessKeyFields.add(field);
            }
        }
        //添加子表
        if (CollUtil.isNotEmpty(children)) {
            for (Model child : children) {
                // Recursion passes each child only its direct parent's key fields, so a grandchild
                // quotes its own parent, not the root.
                Model childModel = gptModel2Model(child, true, quoteBusinessKeyFields, child.getCode());
                model.addChildren(childModel);
            }
        }
        return model;
    }

    /**
     * The index always has id B001 and type unique, with members in field order. Example: fields
     * [code(key), name, tenantsid] give [code, tenantsid]; with no key flags, [firstFieldId,
     * tenantsid]. An empty field list makes get(0) throw IndexOutOfBoundsException.
     */
    private ModelIndex addBusinessKeyIndex(Model gptModel) {
        ModelIndex index = new ModelIndex();
        index.setId("B001");
        index.setType("unique");
        List<ModelField> gptFields = gptModel.getFields();
        for (ModelField gptField : gptFields) {
            Boolean businessKey = gptField.getBusinessKey();
            if (businessKey != null && businessKey) {
                index.addMember(gptField.getFieldId());
            }
        }
        if (CollUtil.isEmpty(index.getMember())) {
            //默认选择第一个字段作为businessKey
            index.addMember(gptFields.get(0).getFieldId());
        }

        if (!index.getMember().contains("tenantsid")) {
            index.addMember("tenantsid");
        }
        return index;
    }

    /**
     * Builds one converted copy per GPT field, then adds the state management field for main
     * tables, puts the first system field in front and appends the remaining system fields. The
     * template is parsed on each call, so removing its first entry affects only this call.
     */
    private List<ModelField> getModelFields(Model model, Boolean childTable) {
        List<ModelField> modelFields = new ArrayList<>();
        List<ModelField> fields = model.getFields();

        String sysFieldJson = ResourceUtil.readUtf8Str("template/gpt/field/sysFields.json");
        List<ModelField> sysFields = JSON.parseArray(sysFieldJson, ModelField.class);

        Map<Integer, ModelField> addFields = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            ModelField field = fields.get(i);
            List<GptRule> rules = field.getRule();
            Boolean notNull = false;
            if (CollUtil.isNotEmpty(rules)) {
                // Any rule keyed "required" makes the field not null. Otherwise notNull is set to
                // false, overriding whatever copyProperties brought over.
                notNull = rules.stream().filter(rule -> "required".equals(rule.getKey())).findAny().isPresent();
            }
            String fieldType = field.getFieldType();
            MysqlDataTypeEnum dataTypeEnum = MysqlDataTypeEnum.getEnum(fieldType);
            //未设置长度时取dataType默认长度
            String size = field.getSize();
            // A blank size takes the data type's default size when the enum defines one; for an
            // unknown type or no default, it stays blank.
            if (StrUtil.isBlank(size) && dataTypeEnum != null && dataTypeEnum.getSize() != null) {
                size = dataTypeEnum.getSize().toString();
            }
            //集合字段统一去除长度
            if (FieldTypeEnum.COLLECTION.getCode().equals(field.getType())) {
                // Collection fields lose any size, including one given explicitly.
                size = null;
            }
            ModelField modelField = new ModelField();
            BeanUtil.copyProperties(field, modelField);
            //处理多个组件的情况
            modelField.addComponents(field.getComponents());
            modelField.setNotNull(notNull);
            //未设置type时默认为简单字段
            if (StrUtil.isBlank(modelField.getType())) {
                modelField.setType(FieldTypeEnum.SIMPLE.getCode());
            }
            modelField.setSize(size);

            // Whenever the enum defines a scale, it overrides any copied scale.
            if (null != dataTypeEnum && null != dataTypeEnum.getScale()) {
                // 小数的精度
                modelField.setScale(String.valueOf(dataTypeEnum.getScale()));
            }
            //日期区间组件改为字符串类型，文件上传组件改为JSON类型
            GptComponent component = field.getComponent();
            if (component != null) {
                String type = component.getType();
                // A DATE_RANGE component forces VARCHAR with the VARCHAR default size. A
                // FILE_UPLOAD component forces JSON with no size.
                if ("DATE_RANGE".equals(type)) {
                    modelField.setFieldType(MysqlDataTypeEnum.VARCHAR.getCode());
                    modelField.setSize(String.valueOf(MysqlDataTypeEnum.VARCHAR.getSize()));
                } else if ("FILE_UPLOAD".equals(type)) {
                    modelField.setFieldType("JSON");
                    modelField.setSize(null);
                }
            }
            // The check uses the original fieldType, so a BOOLEAN field becomes TINYINT even after
            // a component rule above has changed its type.
            if (MysqlDataTypeEnum.BOOLEAN.getCode().equals(fieldType)) {
                modelField.setFieldType(MysqlDataTypeEnum.TINYINT.getCode());
            }
            modelFields.add(modelField);
        }
        addFields.forEach((index, field) -> modelFields.add(index, field));
        // 增加状态管理字段
        if (!childTable) {
            String manageStatusJson = ResourceUtil.readStr("template/gpt/status/manageStatusField.json", Charset.forName("utf-8"));
            ModelField manageStatusField = JSON.parseObject(manageStatusJson, ModelField.class);
            modelFields.add(manageStatusField);
        }
        // 首位添加主键，末尾添加其余系统字段
        ModelField pkField = sysFields.remove(0);
        modelFields.add(0, pkField);
        modelFields.addAll(sysFields);
        return modelFields;
    }

    /**
     * The activity uses pattern DATA_ENTRY and source MODEL_DRIVEN, with an empty authority
     * prefix. Both the code and simpleModelCode are the model code, and the name is repeated in
     * three locales. The call is made with the zh_CN locale and the current IAM token.
     */
    private void callAddByPattern(String serviceCode, String appCode, String category, String name, String code) {
        Map<String, Map<String, String>> lang = new HashMap<>();
        Map<String, String> nameLang = new HashMap<>();
        nameLang.put("zh_CN", name);
        nameLang.put("zh_TW", name);
        nameLang.put("en_US", name);
        lang.put("name", nameLang);
        ActivityDto activityDto = new ActivityDto();
        activityDto.setCategory(category);
        activityDto.setCode(code);
        activityDto.setName(name);
        activityDto.setPattern("DATA_ENTRY");
        activityDto.setSourceType("MODEL_DRIVEN");
        activityDto.setApplication(appCode);
        activityDto.setServiceCode(serviceCode);
        activityDto.setAuthorityPrefix("");
        activityDto.setSimpleModelCode(code);
        activityDto.setLang(lang);
        activityConfigsService.addByPatternV2(activityDto, "zh_CN", UserHelper.getCurrentIamToken());
    }

    private JSONObject getOpenwindowPresetData(String key, String application, String table) {
        // Example: application "my-app" and preset actionId "emp_list" give "my_app_emp_list". A
        // missing preset returns null; otherwise the preset must contain
        // openWindowDefine.allAction, and the result's target is set to the table name.
        String prefix = application.replaceAll("-", "_") + "_";
        PresetData presetDataObject = presetDataService.getPresetDataObject(key);
        if (presetDataObject == null) {
            return null;
        }
        String value = presetDataObject.getValue();
        //开窗预置数据实例化成json
        JSONObject openwindowJson = JSONObject.parseObject(value);
        JSONObject openWindowDefine = openwindowJson.getJSONObject("openWindowDefine");
        JSONObject allAction = openWindowDefine.getJSONObject("allAction");
        String actionId = allAction.getString("actionId");
        allAction.put("actionId", prefix + actionId);
        openwindowJson.put("target", table);
        return openwindowJson;
    }

    /**
     * 判断模型结构中是否含有这个字段
     */
    private Boolean fieldExistInModel(Model model,String field) {
        // Only the model's top-level fields are checked; child models are not searched. A null
        // model or an empty field list gives false.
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
}
