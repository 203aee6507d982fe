/*
 * Finds records to copy and writes copies of selected records into a target application.
 * searchNeedCopyData reads a JSON link structure from preset data, queries MongoDB for the records
 * of each primary table, and then walks the configured associations recursively, so each result is
 * a tree of CopyDataResDto entries. Duplicates are removed by comparing the class name plus the
 * value of a configured getter. Query criteria are built either from field/op/value items or from
 * "path=field" expressions, which collectValue resolves against the parent record. refToCopy
 * copies data states with their feature sets under fresh codes first, then copies tasks, whose
 * related actions get new ids before the task itself is rewritten and saved.
 */
package com.drarenor.athena.service.copy.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dao.mongodao.data.DataFeatureSetMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataStateMongoDao;
import com.drarenor.athena.dto.CopyDataResDto;
import com.drarenor.athena.dto.CopyDataStructureDto;
import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.dto.copy.CopyDataInfo;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.businessData.appDataImportExport.ActionImportExportDataDeal;
import com.drarenor.athena.service.businessData.appDataImportExport.ProcessImportExportDeal;
import com.drarenor.athena.service.businessData.appDataImportExport.TaskImportExportDataDeal;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.copy.CopyDataService;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.presetData.PresetDataService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * A Spring service that keeps no per-request state; the only shared mutable member is the static
 * random generator used for action id suffixes.
 */
@Slf4j
@Service
public class CopyDataServiceImpl implements CopyDataService {

    @Autowired
    private PresetDataService presetDataService;

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private TaskImportExportDataDeal taskImportExportDataDeal;
    @Autowired
    private ProcessImportExportDeal processImportExportDeal;
    @Autowired
    private ActionImportExportDataDeal actionImportExportDataDeal;
    @Autowired
    private DataStateMongoDao dataStateMongoDao;
    @Autowired
    private DataFeatureSetMongoDao dataFeatureSetMongoDao;
    @Autowired
    private DataService dataService;

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    /**
     * Shared by all calls to generateNewActionId, so a new generator is not created for every
     * action id.
     */
    private static final Random RANDOM = new Random();


    /**
     * Returns one list per primary table that has a matching link, in the order of primaryTables;
     * each inner list holds one tree per primary record found.
     */
    @Override
    public List<List<CopyDataResDto>> searchNeedCopyData(String key, Map<String, Object> fieldValue) throws ClassNotFoundException, NoSuchMethodException {

        PresetData presetData = presetDataService.getPresetDataObject(key);
        // Fails fast with the key in the message when no preset data is stored under that key,
        // before any JSON is parsed.
        Assert.notNull(presetData, key + " not exist");
        CopyDataStructureDto copyDataStructureDto = JSONObject.parseObject(presetData.getValue(), CopyDataStructureDto.class);
        List<CopyDataStructureDto.Link> links = copyDataStructureDto.getLinks();
        // Links are indexed by source table name, so when two links share a source table, the one
        // listed later replaces the earlier one.
        Map<String, CopyDataStructureDto.Link> tableMap = new HashMap<>();
        for (CopyDataStructureDto.Link link : links) {
            tableMap.put(link.getSourceTable(), link);
        }
        List<CopyDataStructureDto.Node> primaryTables = copyDataStructureDto.getPrimaryTables();
        List<List<CopyDataResDto>> res = new ArrayList<>();
        for (CopyDataStructureDto.Node primaryTable : primaryTables) {

            // A primary table without a link adds no entry, so the result can be shorter than
            // primaryTables and positions need not line up with it.
            if (tableMap.containsKey(primaryTable.getTableName())) {
                // 根据主数据查询
                CopyDataStructureDto.Link tableLink = tableMap.get(primaryTable.getTableName());
                res.add(searchData(fieldValue, tableLink));
            } else {
                log.warn(primaryTable.getTableName() + " links中不存在");
            }
        }
        return res;
    }

    /**
     * Runs the primary query for one link, removes duplicates, then expands each primary record
     * through the link's association conditions.
     */
    private List<CopyDataResDto> searchData(Map<String, Object> fieldValue, CopyDataStructureDto.Link tableLink) throws ClassNotFoundException, NoSuchMethodException {

        Class<?> primaryClass = Class.forName(tableLink.getClazzName());
        CopyDataStructureDto.SearchOperation sourceOperation = tableLink.getSourceOperation();
        // The set is keyed on class name plus the unique getter's value, so documents that repeat
        // a unique value keep only the first one added.
        Set<Object> set = createCustomComparatorSet(Class.forName(tableLink.getClazzName()), tableLink.getUniqueFieldMethod());

        // With no expressions, criteria come from the operation items via assembleCriteria; with
        // expressions, complexQuery resolves each path against the caller's field values.
        if (CollectionUtils.isEmpty(sourceOperation.getExpress())) {

            Criteria criteria = new Criteria();
            criteria = assembleCriteria(fieldValue, sourceOperation, criteria);

            Query query = new Query(criteria);
            set.addAll(mongoMultiVersionsRepositoryDecorator.find(query, primaryClass));

        } else {
            Criteria criteria = complexQuery(sourceOperation, fieldValue, new Criteria());
            set.addAll(mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), primaryClass));
        }

        List<CopyDataResDto> copyDataResDtoList = associationSearch(tableLink.getAssociateSearchCondition(), set);
        copyDataResDtoList.forEach((copyDataResDto -> {
            // Only the top-level entries get this "className_getterName" tag; nested entries in
            // associateTable are keyed by the same format instead.
            copyDataResDto.setUniqueFieldInfo(tableLink.getClazzName() + "_" + tableLink.getUniqueFieldMethod());
        }));

        return copyDataResDtoList;
    }

    /**
     * Recursive step: for each parent record it runs every association condition against that
     * parent's own field values and nests the matches under the parent.
     */
    private List<CopyDataResDto> associationSearch(List<CopyDataStructureDto.AssociationSearch> associateCondition, Collection<?> primaryDataList) throws ClassNotFoundException, NoSuchMethodException {
        // An empty parent collection ends the recursion, so a branch stops as soon as a query
        // finds nothing.
        if (primaryDataList.isEmpty()) {
            return new ArrayList<>();
        }
        List<CopyDataResDto> copyDataResDtoList = new ArrayList<>();
        for (Object primaryData : primaryDataList) {
            CopyDataResDto copyDataResDto = new CopyDataResDto(primaryData);
            HashMap<String, Set<CopyDataResDto>> associateTable = new HashMap<>();
            copyDataResDto.setAssociateTable(associateTable);
            copyDataResDtoList.add(copyDataResDto);

            // A JSON round trip turns the entity into a property-name map, so condition values and
            // path expressions can address fields by name regardless of the entity class.
            JSONObject fieldValueMap = JSONObject.parseObject(JSONObject.toJSONString(primaryData));

            for (CopyDataStructureDto.AssociationSearch condition : associateCondition) {

                Class<?> clazz = Class.forName(condition.getClazzName());
                Method method = clazz.getMethod(condition.getUniqueFieldMethod());

                String key = condition.getClazzName() + "_" + condition.getUniqueFieldMethod();

                // Two conditions with the same class and getter share one set under one key, so
                // their results merge and duplicates by getter value are dropped.
                Set<CopyDataResDto> resDtoTreeSet = associateTable.containsKey(key) ? associateTable.get(key) : new TreeSet<>(CopyDataResDto.getComparator(method));
                associateTable.put(key, resDtoTreeSet);

                CopyDataStructureDto.SearchOperation searchOperation = condition.getSearchOperation();
                Set<Object> set = createCustomComparatorSet(clazz, condition.getUniqueFieldMethod());

                if (CollectionUtils.isEmpty(searchOperation.getExpress())) {

                    Criteria subCriteria = assembleCriteria(fieldValueMap, searchOperation, new Criteria());
                    Query subQuery = new Query(subCriteria);
                    set.addAll(mongoMultiVersionsRepositoryDecorator.find(subQuery, clazz));
                } else {
                    Criteria criteria = complexQuery(searchOperation, fieldValueMap, new Criteria());
                    set.addAll(mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), clazz));
                }

                // Recursion depth follows the nesting of associationSearchCondition in the
                // configuration; each level queries the database once per parent and condition.
                List<CopyDataResDto> associationList = associationSearch(condition.getAssociationSearchCondition(), set);
                copyDataResDto.getAssociateTable().get(key).addAll(associationList);
            }
        }

        return copyDataResDtoList;

    }

    /**
     * Picks the builder by searchType, compared case-insensitively: "and" chains conditions on one
     * criteria, and any other value makes them alternatives.
     */
    private Criteria assembleCriteria(Map<String, Object> fieldValue, CopyDataStructureDto.SearchOperation sourceOperation, Criteria criteria) {
        if (sourceOperation.getSearchType().equalsIgnoreCase("and")) {

            if (!CollectionUtils.isEmpty(sourceOperation.getExpress())) {
                complexQuery(sourceOperation, fieldValue, criteria);
            } else {
                criteria = buildAndCriteria(fieldValue, sourceOperation, criteria);
            }

        } else {

            if (!CollectionUtils.isEmpty(sourceOperation.getExpress())) {
                complexQuery(sourceOperation, fieldValue, criteria);
            } else {
                criteria = buildOrCriteria(fieldValue, sourceOperation, criteria);
            }

        }
        return criteria;
    }

    /**
     * Adds one field condition per operation item to the passed criteria, so all items must match,
     * then ANDs in the nested sourceTableOperation if present.
     */
    private Criteria buildAndCriteria(Map<String, Object> fieldValue, CopyDataStructureDto.SearchOperation sourceOperation, Criteria criteria) {
        List<CopyDataStructureDto.Operation> operationItems = sourceOperation.getOperationItems();
        for (CopyDataStructureDto.Operation operationItem : operationItems) {
            // A value wrapped in braces is a literal, e.g. "{task}" yields "task"; any other value
            // is a key looked up in the parent's field map, e.g. "code" yields
            // fieldValue.get("code").
            Object value = judgeIsConstant(operationItem.getValue()) ? getConstant(operationItem.getValue()) : fieldValue.get(operationItem.getValue());
            if (value == null) {
                // A missing value is not matched as null; the field is compared with a fixed
                // marker string instead, and the loop moves on to the next item.
                criteria = criteria.and(operationItem.getFieldName()).is("@#$&%*!null@#$&%*!");
                continue;
            }
            // Only "equals", "in" and "ne" are handled; an item with any other op adds no
            // condition for its field.
            if (operationItem.getOp().equals("equals")) {
                criteria = criteria.and(operationItem.getFieldName()).is(value);
            } else if (operationItem.getOp().equals("in")) {
                // For "in", the resolved value must be a Collection, or the cast throws
                // ClassCastException.
                criteria = criteria.and(operationItem.getFieldName()).in((Collection<?>) value);
            } else if (operationItem.getOp().equals("ne")) {
                criteria = criteria.and(operationItem.getFieldName()).ne(value);
            }
        }
        CopyDataStructureDto.SearchOperation subSourceTableOperation = sourceOperation.getSourceTableOperation();
        if (subSourceTableOperation != null) {
            Criteria subCriteria = assembleCriteria(fieldValue, subSourceTableOperation, new Criteria());
            // The nested operation is built as its own criteria and joined with andOperator, so it
            // must match as well.
            criteria.andOperator(subCriteria);
        }
        return criteria;
    }

    /**
     * Builds one standalone criteria per operation item and joins them with orOperator, so a
     * document matches if any single item matches.
     */
    @NotNull
    private Criteria buildOrCriteria(Map<String, Object> fieldValue, CopyDataStructureDto.SearchOperation sourceTableOperation, Criteria criteria) {
        List<CopyDataStructureDto.Operation> operationItems = sourceTableOperation.getOperationItems();
        List<Criteria> criteriaList = operationItems.stream().map(item -> {
            Object value = judgeIsConstant(item.getValue()) ? getConstant(item.getValue()) : fieldValue.get(item.getValue());
            // Each item gets its own Criteria.where, because an OR needs a separate criteria per
            // alternative rather than one chain.
            Criteria c = Criteria.where(item.getFieldName());
            if (value == null) {
                c = c.is("@#$&%*!null@#$&%*!");
                return c;
            }
            if (item.getOp().equals("equals")) {
                c = c.is(value);
            } else if (item.getOp().equals("in")) {
                c = c.in((Collection<?>) value);
            } else if (item.getOp().equals("ne")) {
                c = c.ne(value);
            }
            return c;
        }).collect(Collectors.toList());

        CopyDataStructureDto.SearchOperation subSourceTableOperation = sourceTableOperation.getSourceTableOperation();
        if (subSourceTableOperation != null) {
            Criteria subCriteria = assembleCriteria(fieldValue, subSourceTableOperation, new Criteria());
            // The nested sourceTableOperation counts as one more alternative, not as an extra
            // filter.
            criteriaList.add(subCriteria);
        }

        Criteria[] criteriaArr = new Criteria[criteriaList.size()];
        criteriaList.toArray(criteriaArr);
        criteria = criteria.orOperator(criteriaArr);
        return criteria;
    }

    /**
     * Resolves each "path=field" expression to the set of values found in the parent data and
     * requires the target field to be in that set, combining expressions by searchType.
     */
    private Criteria complexQuery(CopyDataStructureDto.SearchOperation sourceOperation, Map<String, Object> fieldValue, Criteria criteria) {
        List<String> expressList = sourceOperation.getExpress();
        String searchType = sourceOperation.getSearchType();
        List<Criteria> orCriteriaList = new ArrayList<>();
        for (String express : expressList) {
            // The left side is a path into the parent data and the right side is the queried
            // field, e.g. "items[].id=code" with items [{id:"a"},{id:"b"}] gives code in
            // ["a","b"].
            String[] split = express.split("=");
            List<Object> value = new ArrayList<>();
            collectValue(split[0], fieldValue, value);
            // Nulls collected from missing or null leaves are dropped so they are not sent in the
            // $in list.
            value = value.stream().filter(o -> o != null).collect(Collectors.toList());

            // Unlike assembleCriteria, this compares searchType with case-sensitive equals, so
            // only lowercase "and" chains the expressions; anything else makes each one an
            // alternative.
            if (searchType.equals("and")) {
                criteria = criteria.and(split[1]).in(value);
            } else {
                orCriteriaList.add(Criteria.where(split[1]).in(value));
            }
        }

        CopyDataStructureDto.SearchOperation subSourceTableOperation = sourceOperation.getSourceTableOperation();
        if (subSourceTableOperation != null) {
            Criteria subCriteria = assembleCriteria(fieldValue, subSourceTableOperation, new Criteria());
            if (searchType.equals("and")) {
                criteria = criteria.andOperator(subCriteria);
            } else {
                orCriteriaList.add(subCriteria);
            }
        }
        // orOperator is only applied when there are alternatives, which with searchType "and" is
        // never the case.
        if(!orCriteriaList.isEmpty()){

            criteria = criteria.orOperator((orCriteriaList.stream().toArray(Criteria[]::new)));
        }

        return criteria;
    }

    /**
     * Walks a dotted path through nested maps and lists and appends every leaf value found to the
     * output list; the recursion builds the list and the method returns nothing.
     */
    public static void collectValue(String express, Map<String, Object> fieldValue, List<Object> value) {

        // A null map ends the walk; a missing or null intermediate object serializes to JSON null
        // and parses back to null, so it arrives here and contributes nothing.
        if (fieldValue == null) {
            return;
        }

        // A leading "*" applies the rest of the path to every value of the current map;
        // substring(2) drops the star and the separator after it, e.g. "*.id" continues with "id".
        if (express.startsWith("*")) {
            String lastExpress = express.substring(2);
            for (Object obj : fieldValue.values()) {
                collectValue(lastExpress, JSONObject.parseObject(JSONObject.toJSONString(obj)), value);
            }
        }
        int firstDot = express.indexOf(".");
        if (firstDot > -1) {


            String field = express.substring(0, firstDot);

            String lastExpress = express.substring(firstDot + 1);
            // A segment ending in "[]" marks a list: each element is turned into a map through
            // JSON and the rest of the path is applied to it, e.g. "lines[].sku" gathers the sku
            // from every line.
            if (field.endsWith("]")) {

                // Dropping the last two characters removes the "[]" to get the map key; a missing
                // list ends this branch quietly.
                Object arrObj = fieldValue.get(field.substring(0, field.length() - 2));
                if (arrObj == null) {
                    return;
                }
                for (Object object : (List) arrObj) {
                    collectValue(lastExpress, JSONObject.parseObject(JSONObject.toJSONString(object)), value);
                }
            } else {

                // A plain segment steps into one nested object, e.g. "owner.id" on {owner:{id:7}}
                // collects 7.
                collectValue(lastExpress, JSONObject.parseObject(JSONObject.toJSONString(fieldValue.get(field))), value);
            }

        } else {
            // At the last segment, "[]" is only removed from the key, because list values are
            // flattened element by element below whether or not it is marked.
            Object o = fieldValue.get(express.replace("[]", ""));
            if(o != null){
                // List values are added one element at a time so the caller gets a flat list for
                // an $in query; any other non-null value is added once.
                if(o instanceof List<?> oList){
                    oList.forEach(r -> {

                        value.add(r);
                    });
                }else{

                    value.add(o);
                }
            }
        }
    }

    /**
     * Builds an ordered set whose comparator is the string clazz name + getter result, so identity
     * depends only on the configured unique getter, not on equals or hashCode.
     */
    private Set<Object> createCustomComparatorSet(Class clazz, String uniqueFieldMethod) throws NoSuchMethodException {
        // getMethod needs a public no-argument getter; a wrong name fails here with
        // NoSuchMethodException before any query runs.
        Method method = clazz.getMethod(uniqueFieldMethod);
        Comparator<Object> comparing = Comparator.comparing(f -> {
            try {
                // A null getter result is concatenated as the text "null", so all records with a
                // null unique value count as duplicates of one another.
                return clazz.getName() + method.invoke(f);
            } catch (Exception e) {
                // Reflection errors are rethrown unchecked because Comparator cannot throw checked
                // exceptions; they surface from add or addAll on the set.
                throw new RuntimeException(e);
            }
        });

        // TreeSet.add keeps the element already present when the comparator reports equal, so the
        // first record with a given key wins.
        TreeSet<Object> set = new TreeSet<>(comparing);
        return set;
    }

    private String getConstant(String value) {
        // Strips the surrounding braces, e.g. "{abc}" becomes "abc"; callers only pass values that
        // judgeIsConstant accepted.
        return value.substring(1, value.length() - 1);
    }

    private boolean judgeIsConstant(String str) {
        // A value counts as a literal only when it both starts with "{" and ends with "}";
        // anything else is treated as a field-map key.
        if (str.startsWith("{") && str.endsWith("}")) return true;
        else return false;
    }

    /**
     * Data states are copied before tasks, and each is saved as it is processed, so a failure
     * partway through leaves the earlier copies saved.
     */
    @Override
    public void refToCopy(CopyDataInfo copyDataInfo) {

        List<CopyDataInfo.MapKeyProperty> taskMapKey = copyDataInfo.getTaskMapKey();
        String targetApplication = copyDataInfo.getApplication();
        List<CopyDataInfo.MapKeyProperty> dataStateMapKey = copyDataInfo.getDataStateMapKey();
        if (CollUtil.isNotEmpty(dataStateMapKey)) {
            // Maps each source feature set code to its new code for the whole call, so a feature
            // set used by several data states is copied once and reused.
            Map<String, String> dataFeatureSetCodeMap = new HashMap<>();
            dataStateMapKey.forEach(dataState -> {
                DataState newDataState = JSON.parseObject(JSON.toJSONString(dataState.getNewData()), DataState.class);
                String newDataDescriptionCode = newDataState.getDataCode();
                String sourceCode = dataState.getSourceCode();
                String sourceApplication = dataState.getSourceApplication();
                String sourceAdpVersion = dataState.getSourceAdpVersion();
                // The source data state is looked up by code alone; if it is missing, that entry
                // is skipped and no new data state is saved.
                DataState sourceDataState = dataStateMongoDao.selectByCode(sourceCode);
                if (sourceDataState != null) {
                    List<String> dataFeatureSets = sourceDataState.getDataFeatureSets();
                    List<String> newDataFeatureSets = new ArrayList<>();
                    if (CollUtil.isNotEmpty(dataFeatureSets)) {
                        dataFeatureSets.forEach(dataFeatureSet -> {
                            // Only feature sets not yet copied in this call are read and inserted;
                            // later data states just reuse the mapped code.
                            if (dataFeatureSetCodeMap.get(dataFeatureSet) == null) {
                                DataFeatureSet dfs = dataFeatureSetMongoDao.selectByCodeAndApplication(dataFeatureSet, sourceApplication);
                                // A feature set not found in the source application is left out
                                // of the new data state.
                                if (dfs == null) {
                                    // Because nothing is put in the map here, a later data state
                                    // that references the same code repeats the lookup.
                                    return;
                                }
                                // The new code is a random UUID without hyphens, i.e. 32 hex
                                // characters.
                                String code = UUID.randomUUID().toString().replaceAll("-", "");
                                dataFeatureSetCodeMap.put(dataFeatureSet, code);
                                // Clearing the object id lets insert create a new document instead
                                // of writing over the source feature set.
                                dfs.setObjectId(null);
                                // The copied feature set points to the new data state's code and
                                // belongs to the target application.
                                dfs.setDataCode(newDataDescriptionCode);
                                dfs.setCode(dataFeatureSetCodeMap.get(dataFeatureSet));
                                dfs.setApplication(targetApplication);
                                dataFeatureSetMongoDao.insert(dfs);
                            }
                            newDataFeatureSets.add(dataFeatureSetCodeMap.get(dataFeatureSet));
                        });
                    }
                    // The new data state lists only the new codes, in the source order, without
                    // the feature sets that could not be found.
                    newDataState.setDataFeatureSets(newDataFeatureSets);
                    dataService.saveDataState(newDataState);
                }
            });
        }

        if (CollUtil.isNotEmpty(taskMapKey)) {
            for (CopyDataInfo.MapKeyProperty tmk : taskMapKey) {
                String sourceApplication = tmk.getSourceApplication();
                Task newTask = JSON.parseObject(JSON.toJSONString(tmk.getNewData()), Task.class);
                // The source task and its related data are loaded from the source application;
                // when none is found the entry is skipped.
                TaskBusinessDataDto taskBusinessDataDto = taskImportExportDataDeal.getAbstractBusinessDataOperate().findByCode(tmk.getSourceCode(), sourceApplication);
                if (taskBusinessDataDto == null) {
                    continue;
                }
                Collection<String> allRelationActionIds = taskBusinessDataDto.getAllRelationActionIds();
                Map<String, String> actionIdMap = new HashMap<>();
                // Each related action is copied under a new id into the target application before
                // the task is handled, so the id map is complete when the task is rewritten.
                allRelationActionIds.forEach(actionId -> {
                    String newActionId = generateNewActionId(actionId);
                    Map<String, Object> actionParams = new HashMap<>();
                    actionParams.put("newActionId", newActionId);
                    actionParams.put("targetApplication", targetApplication);
                    actionParams.put("needNewObjectId", true);
                    ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto = actionImportExportDataDeal.dealOneBusinessData(actionId, sourceApplication, actionParams);
                    if (actionMetaDataBusinessDataDto != null) {
                        actionImportExportDataDeal.getAbstractBusinessDataOperate().saveBusinessData(actionMetaDataBusinessDataDto);
                        // Only actions that were found and saved enter the map; ids that produced
                        // no data have no new id recorded.
                        actionIdMap.put(actionId, newActionId);
                    }
                });
                Map<String, Object> params = new HashMap<>();
                // Passes the new code, the target application and the old-to-new action id map to
                // the task handler together.
                params.put("newCode",  newTask.getCode());
                params.put("targetApplication", targetApplication);
                params.put("actionIdMap", actionIdMap);
                taskImportExportDataDeal.businessDataHandle(taskBusinessDataDto, params);
                // After the handler runs, fields from the caller's new task data are copied onto
                // the loaded task before it is saved.
                Task task = taskBusinessDataDto.getTask();
                task.setName(newTask.getName());
                task.setDriveType(newTask.getDriveType());
                task.setVersionNumber(newTask.getVersionNumber());
                // adpType is replaced only when the source task already has a non-empty one, so an
                // empty adpType stays empty.
                if (StrUtil.isNotEmpty(task.getAdpType())) {
                    task.setAdpType(newTask.getAdpType());
                }
                task.setAllowSubLevel(newTask.getAllowSubLevel());
                task.setStateMaps(newTask.getStateMaps());
                task.setLang(newTask.getLang());
                taskImportExportDataDeal.getAbstractBusinessDataOperate().saveBusinessData(taskBusinessDataDto);
            }
        }
    }

    /**
     * Appends "_" and 4 random letters or digits to the old id, e.g. "act01" may become
     * "act01_aZ3k"; with 62 characters there are 62^4 = 14,776,336 possible suffixes, and the
     * result is not checked for uniqueness.
     */
    public static String generateNewActionId(String actionId) {
        String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder stringBuilder = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            int index = RANDOM.nextInt(CHARACTERS.length());
            stringBuilder.append(CHARACTERS.charAt(index));
        }
        return actionId + "_" + stringBuilder;
    }
}
