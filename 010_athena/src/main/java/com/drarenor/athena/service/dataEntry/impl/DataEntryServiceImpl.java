/*
 * Answers data-entry queries about model tables kept as page design models: it finds one table's
 * field schema by name, exports the model's creation SQL obtained from ESP as a download, and
 * lists the tables a model can reference, with multilingual names. A schema lookup goes through
 * queryByTableName and getChildrenModel, which search root models and then their nested children,
 * and assembleResult then marks business keys and drops collection fields. The export loads the
 * saved model, rewrites MULTIPLE and FILE field types to JSON across every level, sends it to ESP
 * and writes the returned statements. Table listing flattens each model tree depth-first with
 * getChildren.
 */
package com.drarenor.athena.service.dataEntry.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.QuoteTable;
import com.drarenor.athena.domain.modeldesign.model.ModelTableQueryRequest;
import com.drarenor.athena.domain.modeldesign.model.RelateTableQueryRequest;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.TablesObtainInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.repository.MongoRepository;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.dataEntry.DataEntryService;
import com.drarenor.athena.service.esp.ESPService;
import com.drarenor.athena.service.tenant.TenantService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Log4j2
@Service
public class DataEntryServiceImpl implements DataEntryService {
    private static final String HOST_PROD = "athena-lcdp";

    private static final String HOST_VERSION = "1.0";

    private static final String HOST_ID = "adp";

    private static final String SERVICE_NAME = "dap.commons.eai.metadata.get";

    /**
     * Database and collection names that tableNamesFromPageDesign passes to mongoRepository.find
     * on each call.
     */
    private static final String DB_NAME = "athenadesginer";

    private static final String COLLECTION_NAME = "pageDesignModel";

    private static final String CATEGORY_ALL = "all";

    /**
     * Category value that makes getModelTableNames keep only models whose isSystem flag is TRUE.
     */
    private static final String CATEGORY_SYSTEM = "system";

    @Autowired
    private TenantService tenantService;

    /**
     * The "mongoDynamicRepository" bean, which takes the database and collection names as
     * arguments of each find.
     */
    @Autowired
    @Qualifier("mongoDynamicRepository")
    private MongoRepository mongoRepository;

    @Autowired
    private ESPService espService;

    /**
     * Injected lazily, so Spring hands over a proxy and resolves the DAO bean on first use.
     */
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    /**
     * Returns the named table's fields with unique-index members flagged as business keys. If
     * appCode, token, locale or tableName is empty, the result is the immutable
     * Collections.emptyList(). If no table matches, it is a new mutable empty list. serviceCode is
     * not checked and is passed through as given.
     */
    @Override
    public List<ModelField> querySchemaByTableName(ModelTableQueryRequest modelTableQueryRequest,
                                                   String token, String locale) throws Exception {
        //非空校验
        if (!StringUtils.isEmpty(modelTableQueryRequest.getAppCode())
                && !StringUtils.isEmpty(token)
                && !StringUtils.isEmpty(locale)
                && !StringUtils.isEmpty(modelTableQueryRequest.getTableName())) {

            //根据表名去获取schema的类型
            Model model = queryByTableName(modelTableQueryRequest.getAppCode(), modelTableQueryRequest.getTableName(), modelTableQueryRequest.getServiceCode());
            if (Objects.nonNull(model)) {
                // assembleResult sets flags on the model's own field objects and returns those
                // same objects, not copies.
                return assembleResult(model);
            }
            return new ArrayList<>();
        }
        return Collections.emptyList();
    }

    /**
     * Always writes a download, even when every step fails: problems become "--" comment lines in
     * the text, and no exception reaches the caller. The tenant id is resolved from the token
     * first because the ESP call needs it.
     */
    @Override
    public void exportSql(String code, String application, String serviceCode, String token, HttpServletResponse response) {

        String tenantId = tenantService.getTenantByToken(token);

        List<String> sqlList = new ArrayList<>();
        sqlList.add("-- 导出只能导出已保存的数据");
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(code, serviceCode);
        if (pageDesignModel != null && pageDesignModel.getModel() != null) {
            //replace multiple and file field to JSON type
            Model model = pageDesignModel.getModel();
            // Fields of type MULTIPLE or FILE are switched to JSON on the model taken from
            // pageDesignModel before the ESP call, so the SQL that comes back declares JSON
            // columns for them. Fields must be non-null here, since the list is iterated without a
            // check.
            List<ModelField> fields = model.getFields();
            for (ModelField modelField : fields) {
                String fieldType = modelField.getFieldType();
                if (StringUtils.isNotBlank(fieldType) && (fieldType.equals(MysqlDataTypeEnum.MULTIPLE.getCode()) || fieldType.equals(MysqlDataTypeEnum.FILE.getCode()))) {
                    modelField.setFieldType(MysqlDataTypeEnum.JSON.getCode());
                }
            }
            // The recursive walk applies the same MULTIPLE/FILE to JSON rewrite to every
            // descendant model, so child tables are exported with the same column types.
            List<String> childTableNames = new ArrayList<>();
            getChildrenTableName(childTableNames, model);

            try {
                //通过esp获取该模型的建表sql
                String stdResponse = espService.getModelSqlByEsp(pageDesignModel, tenantId, token);
                if (StringUtils.isBlank(stdResponse)) {
                    sqlList.add("-- esp no sql");
                } else {
                    log.info("begin to explain data = {}", stdResponse);
                    sqlList.add("-- 开始解析表数据");
                    // Expects the shape std_data.parameter.bindedSql. A missing std_data or
                    // parameter throws NullPointerException, and a non-string array element throws
                    // ClassCastException; both are caught below.
                    JSONObject responseObj = JSON.parseObject(stdResponse);
                    JSONObject std_data = responseObj.getJSONObject("std_data");
                    JSONObject parameter1 = std_data.getJSONObject("parameter");
                    JSONArray bindedSqls = parameter1.getJSONArray("bindedSql");
                    if (bindedSqls != null) {
                        sqlList.add("-- 以下建模型用的sql");
                        for (Object object : bindedSqls) {
                            String bindedSql = (String) object;
                            // Each statement gets a ";" so the joined lines form a runnable
                            // script. For example, "CREATE TABLE t (...)" becomes "CREATE TABLE t
                            // (...);".
                            sqlList.add(bindedSql + ";");
                        }
                    }
                }
            } catch (Exception e) {
                log.info("espService. have exception ={}", e.getMessage());
                sqlList.add("-- 导出数据异常，请稍后再尝试");
            }
        } else {
            sqlList.add("-- 请先保存模型，再导出模型");
        }

        // Try-with-resources closes the stream after writing. The content type and disposition
        // headers are set before the first write, because headers added once the response is
        // committed are ignored.
        try (OutputStream outputStream = response.getOutputStream()) {
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=\"modelDrivenSqlExport.json\"");
            // Lines are joined with "\n" and encoded as UTF-8, so the Chinese comment lines
            // survive in the download.
            outputStream.write(String.join("\n", sqlList).getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (Exception e) {
            log.error("导出文件失败", e);
        }

    }

    /**
     * Depth-first pre-order walk that appends each descendant's name and rewrites its field types.
     * For A with children B (which has child C) and D, the list gets B, C, D. Each child's field
     * list must be non-null.
     */
    private void getChildrenTableName(List<String> childTableNames, Model model) {
        List<Model> children = model.getChildren();
        if (children != null && children.size() > 0) {
            for (Model tempModel : children) {
                //child table name add to childTableNames
                childTableNames.add(tempModel.getName());
                List<ModelField> fields = tempModel.getFields();
                for (ModelField modelField : fields) {
                    String fieldType = modelField.getFieldType();
                    if (StringUtils.isNotBlank(fieldType) && (fieldType.equals(MysqlDataTypeEnum.MULTIPLE.getCode()) || fieldType.equals(MysqlDataTypeEnum.FILE.getCode()))) {
                        modelField.setFieldType(MysqlDataTypeEnum.JSON.getCode());
                    }
                }

                if (tempModel.getChildren() != null && tempModel.getChildren().size() > 0) {
                    getChildrenTableName(childTableNames, tempModel);
                }
            }
        }
    }

    @Override
    public Dsl initPageDsl(Model model) {
        return null;
    }

    @Override
    public Dsl initDetailDsl(Model model) {
        return null;
    }

    private List<ModelField> tableSchemaFromEsp(String appCode, String token, String locale,
                                                ModelTableQueryRequest modelTableQueryRequest) throws Exception {

        return null;
    }

    //按照给前端的给展示
    private List<ModelField> assembleResult(Model model) {
        if (Objects.isNull(model) || CollectionUtils.isEmpty(model.getFields())) {
            return Collections.emptyList();
        }
        //处理主数据
        List<String> fileNames = new ArrayList<>();
        List<ModelIndex> index = model.getIndex();
        if (CollUtil.isNotEmpty(index)) {
            for (ModelIndex modelIndex : index) {
                if (StringUtils.equalsIgnoreCase(modelIndex.getType(), "unique")) {
                    List<String> member = modelIndex.getMember();
                    for (String businessMain : member) {
                        fileNames.add(businessMain);
                    }
                    break;
                }
            }
        }
        List<ModelField> result = new ArrayList<>();
        model.getFields().forEach(field -> {
            //TODO 此处直接排除子表
            if (!FieldTypeEnum.COLLECTION.getCode().equals(field.getType())) {
                if (fileNames.contains(field.getFieldId())) {
                    field.setBusinessKey(true);
                }
                result.add(field);
            }
        });
        return result;
    }

    //或根据tableName从数据模型定义表中查询外联查询表信息
    private Model queryByTableName(String appCode, String tableName, String serviceCode) {

        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryAllNoNeedGroup(appCode, serviceCode);
        if (CollectionUtils.isEmpty(pageDesignModels)) {
            return null;
        }
        for (PageDesignModel pageDesignModel : pageDesignModels) {
            if (Objects.nonNull(pageDesignModel) && Objects.nonNull(pageDesignModel.getModel())) {
                if (tableName.equals(pageDesignModel.getModel().getName())) {
                    return pageDesignModel.getModel();
                } else if (!CollectionUtils.isEmpty(pageDesignModel.getModel().getChildren())) {
                    Model childrenModel = getChildrenModel(pageDesignModel.getModel().getChildren(), tableName);
                    if (childrenModel != null) {
                        return childrenModel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first model whose name equals tableName. The result is
     * null when no node in the subtree matches, because resultModel only ever holds a null from
     * failed sub-searches.
     */
    private Model getChildrenModel(List<Model> models, String tableName) {
        Model resultModel = null;
        for (Model model : models) {
            if (tableName.equals(model.getName())) {
                return model;
            } else if (!CollectionUtils.isEmpty(model.getChildren())) {
                resultModel = getChildrenModel(model.getChildren(), tableName);
                if (Objects.nonNull(resultModel)) {
                    return resultModel;
                }
            }
        }
        return resultModel;
    }

    @Override
    public Set<String> queryTableNamesByAppCode(String appCode,
                                                String token,
                                                String locale, String category, String serviceCode) throws Exception {
        return null;
    }

    /**
     * The result depends only on the request; token, locale and category are not read here. The
     * list is empty and mutable when the application is empty or no models exist.
     */
    @Override
    public List<QuoteTable> queryAllTableNamesByAppCode(RelateTableQueryRequest relateTableQueryRequest,
                                                        String token,
                                                        String locale, String category) {
        List<QuoteTable> tableNames = new ArrayList<>();
        TablesObtainInfo tablesFromPageDesignModel = getTablesFromPageDesignModel(relateTableQueryRequest);
        if (tablesFromPageDesignModel != null && CollUtil.isNotEmpty(tablesFromPageDesignModel.getSystemQuoteTables())) {
            tableNames.addAll(tablesFromPageDesignModel.getSystemQuoteTables());
            log.info("pageDesignModelTableNames:{}", tablesFromPageDesignModel.getSystemTables());
        }
        log.info("espTables:{}", tableNames);
        return tableNames;
    }

    private Set<String> tableNamesFromEsp(String appCode,
                                          String token,
                                          String locale) throws Exception {


        return null;
    }

    //从数据库中获取所有的表名
    private Set<String> tableNamesFromPageDesign(String appCode, String category, String serviceCode) {
        if (StringUtils.isEmpty(appCode)) {
            return Collections.emptySet();
        }
        Query query;
        // 区分应用中心模型设计器的应用编码
        if (StringUtils.isBlank(serviceCode)) {
            query = new Query(
                    Criteria.where("application").is(appCode)
                            .and("model").exists(true)
                            .and("abandon").ne(1));
        } else {
            query = new Query(
                    Criteria.where("application").is(appCode)
                            .and("serviceCode").is(serviceCode)
                            .and("model").exists(true)
                            .and("abandon").ne(1));

        }
        List<PageDesign> pageDesigns = mongoRepository.find(DB_NAME, COLLECTION_NAME, query, PageDesign.class);
        if (CollectionUtils.isEmpty(pageDesigns)) {
            return Collections.emptySet();
        }
        Set<String> tableNames = new HashSet<>();
        pageDesigns.forEach(pageDesign -> {
            // A root without a model or a name is skipped together with all its children.
            if (Objects.isNull(pageDesign.getModel()) || StringUtils.isEmpty(pageDesign.getModel().getName())) {
                return;
            }
            if (pageDesign.getAbandon() != null && pageDesign.getAbandon() == 1) {
                return;
            }
            //添加本表
            tableNames.add(pageDesign.getModel().getName());
            //所有对象集合
            List<Model> childrens = pageDesign.getModel().getChildren();
            if (!CollectionUtils.isEmpty(childrens)) {
                // category filters only the children; root names are always added.
                getModelTableNames(childrens, tableNames, category);
            }

        });
        return tableNames;
    }

    //从数据库中获取所有的业务表
    private TablesObtainInfo getTablesFromPageDesignModel(RelateTableQueryRequest relateTableQueryRequest) {
        String appCode = relateTableQueryRequest.getApplication();
        String serviceCode = relateTableQueryRequest.getServiceCode();
        if (StringUtils.isEmpty(appCode)) {
            return new TablesObtainInfo();
        }
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryByApplicationAndServiceCodeFromTables(
                serviceCode, appCode, relateTableQueryRequest.getModelId());
        if (CollectionUtils.isEmpty(pageDesignModels)) {
            return new TablesObtainInfo(); // 直接返回一个空
        }
        List<QuoteTable> systemQuoteTables = new ArrayList<>();
        List<String> tables = new ArrayList<>();

        pageDesignModels.forEach(pageDesignModel -> {
            //排除重复的code
            if (tables.contains(pageDesignModel.getCode())) {
                return;
            }
            QuoteTable quoteTable = new QuoteTable();
            quoteTable.setTableCode(pageDesignModel.getCode());
            quoteTable.setTableName(pageDesignModel.getName());
            JSONObject lang = pageDesignModel.getLang();
            // The tableName language entry is added only when lang has a "name" object. Missing
            // zh_CN, zh_TW or en_US keys leave null values.
            if (lang != null && lang.getJSONObject("name") != null) {
                JSONObject nameLang = lang.getJSONObject("name");
                MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
                multiLanguageDTO.setZh_CN(nameLang.getString("zh_CN"));
                multiLanguageDTO.setZh_TW(nameLang.getString("zh_TW"));
                multiLanguageDTO.setEn_US(nameLang.getString("en_US"));
                Map<String, MultiLanguageDTO> langTableName = new HashMap<>();
                langTableName.put("tableName", multiLanguageDTO);
                quoteTable.setLang(langTableName);
            }
            systemQuoteTables.add(quoteTable);

            // getModel() must be non-null for every returned record, since getChildren is called
            // on it without a check.
            Model model = pageDesignModel.getModel();
            List<Model> children = model.getChildren();
            if (CollUtil.isNotEmpty(children)) {
                getChildren(children, systemQuoteTables);
            }
            tables.add(pageDesignModel.getCode());
        });

        TablesObtainInfo tablesObtainInfo = new TablesObtainInfo();
        tablesObtainInfo.setSystemQuoteTables(systemQuoteTables);

        return tablesObtainInfo;
    }

    //递归获取所有的children
    private void getChildren(List<Model> children, List<QuoteTable> systemQuoteTables) {
        if (CollUtil.isNotEmpty(children)) {
            for (Model model : children) {
                QuoteTable quoteTable = new QuoteTable();
                quoteTable.setTableCode(model.getName());
                quoteTable.setTableName(model.getComment());
                Map<String, Map<String, String>> lang = model.getLang();
                if (lang != null && lang.get("name") != null) {
                    Map<String, String> nameLang = lang.get("name");
                    MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
                    multiLanguageDTO.setZh_CN(nameLang.get("zh_CN"));
                    multiLanguageDTO.setZh_TW(nameLang.get("zh_TW"));
                    multiLanguageDTO.setEn_US(nameLang.get("en_US"));
                    Map<String, MultiLanguageDTO> langTableName = new HashMap<>();
                    langTableName.put("tableName", multiLanguageDTO);
                    quoteTable.setLang(langTableName);
                }
                systemQuoteTables.add(quoteTable);
                if (CollUtil.isNotEmpty(model.getChildren())) {
                    getChildren(model.getChildren(), systemQuoteTables);
                }
            }
        }
    }

    /**
     * Collects names and QuoteTables for published models only. An unpublished model is skipped
     * together with its whole subtree, even if its descendants are published. operateTables is
     * passed down but never written.
     */
    private void getModelTableNamesAllType(List<Model> models, Set<String> tableNames, Set<String> operateTables, List<QuoteTable> systemQuoteTables) {
        for (Model model : models) {
            if (!Boolean.TRUE.equals(model.getIsPublished())) {
                continue;
            }
            String name = model.getName();
            tableNames.add(name);
            QuoteTable quoteTable = new QuoteTable();
            quoteTable.setTableCode(model.getName());
            quoteTable.setTableName(model.getComment());
            systemQuoteTables.add(quoteTable);
            List<Model> childrens = model.getChildren();
            if (!CollectionUtils.isEmpty(childrens)) {
                getModelTableNamesAllType(childrens, tableNames, operateTables, systemQuoteTables);
            }

        }
    }

    /**
     * Adds every model name in the subtree without any filter, descending through all children.
     */
    private void getAbandonModelTableNames(List<Model> models, Set<String> resultList) {
        for (Model model : models) {
            String name = model.getName();
            resultList.add(name);
            List<Model> childrens = model.getChildren();
            if (!CollectionUtils.isEmpty(childrens)) {
                getAbandonModelTableNames(childrens, resultList);
            }
        }
    }

    //递归获取所有的表名
    private Set<String> getModelTableNames(List<Model> models, Set<String> resultList, String category) {
        for (Model model : models) {
            //如果是system,则要过滤掉非系统表
            if (CATEGORY_SYSTEM.equals(category)) {
                Boolean isSystem = model.getIsSystem();
                if (!Boolean.TRUE.equals(isSystem)) {
                    continue;
                }
            }
            String name = model.getName();
            resultList.add(name);
            List<Model> childrens = model.getChildren();
            if (!CollectionUtils.isEmpty(childrens)) {
                getModelTableNames(childrens, resultList, category);
            }

        }
        return resultList;
    }
}
