/*
 * Imports spreadsheet rows of dropdown vocabulary entries for a tenant and stores one record per
 * dictionary key. concreteTableImport validates each row with checkParams and groups the passing
 * rows by key into value entries built by getValueMap. It then rejects keys with repeated codes or
 * keys already stored for the tenant, and batch-inserts the rest. Rejected rows are annotated in
 * place with a reason, turned into string rows by getRowData, and written as a failure sheet
 * headed by sheetHeader. The bean registers itself as the "dictionary" import strategy once Spring
 * has injected its fields.
 */
package com.drarenor.athena.service.datastandard.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.repository.BusinessTypeManageMapper;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;
import com.drarenor.athena.service.datastandard.AbstractExcelImport;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.StandardValeUtils;
import com.drarenor.athena.utils.datastandard.AuthQueryUtil;
import com.drarenor.athena.utils.excel.ExcelProUtil;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class StandardDictionaryImport extends AbstractExcelImport implements InitializingBean {

    @Autowired
    private AuthQueryUtil authQueryUtil;

    @Autowired
    private StandardDictionaryMapper standardDictionaryMapper;

    @Autowired
    private TranslateService translateService;

    @Autowired
    private BusinessTypeManageMapper businessTypeManageMapper;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    @Autowired
    private ExcelProUtil excelProUtil;

    /**
     * Header of the failure sheet. Its five columns match the indices getRowData fills, so adding
     * or reordering a header means changing getRowData too.
     */
    private static final List<String> sheetHeader = new ArrayList<>();

    static {
        sheetHeader.add("下拉辞汇编码(dictionary_key)");
        sheetHeader.add("下拉辞汇说明(description)");
        sheetHeader.add("下拉辞汇值(code)");
        sheetHeader.add("下拉辞汇说明(value)");
        sheetHeader.add("顺序(sort)");
    }

    /**
     * Returns total, success, failed and downloadPath. success is total minus failed rows, so 10
     * rows with 3 rejected report success 7. Row maps in sourceList are edited in place with error
     * text, so the exported failure rows show each reason.
     */
    @Override
    public Map<String, Object> concreteTableImport(List<Map<String, Object>> sourceList, String userName, String tenantId, String standard, HttpServletResponse response) {

        //无权限用户只能添加非标数据
        boolean hasAuth = authQueryUtil.authQuery(tenantId, UserHelper.getCurrentUser().getName());
        // Users without authorization may import only with a standard other than "Y". This check
        // runs before any row is read.
        if (!hasAuth && StringUtils.equals(standard, "Y")) {
            throw new BusinessException("未授权用户只能新增非标数据");
        }
        if (CollectionUtils.isEmpty(sourceList)) {
            throw new BusinessException("excel中未读取到数据");
        }
        // Column maximum lengths for the target table, keyed by column name. checkParams reads the
        // dictionary_key and description entries and parses them as numbers.
        List<Map<String, Object>> colums = businessTypeManageMapper.selectColums("t_standard_dictionary", "athena_designer");
        Map<String, Object> columMap = new HashMap<>();
        colums.forEach(map -> columMap.put(String.valueOf(map.get("COLUMN_NAME")), map.get("CHARACTER_MAXIMUM_LENGTH")));

        List<StandardDictionaryPO> pos = new ArrayList<>();
        // Groups are keyed by the raw dictionary_key text, so "A B" and "AB" form separate groups
        // even though both are saved as "AB".
        Map<String, List<Map<String, Object>>> valuesMap = new HashMap<>();//同一下拉辞汇key对应多个下拉辞汇值的情况
        Map<String, String> descriptionMap = new HashMap<>();
        List<Map<String, Object>> faileds = new ArrayList<>();
        for (Map<String, Object> source : sourceList) {
            String dictionaryKey = String.valueOf(source.get("dictionary_key"));
            // checkParams both decides and annotates, and a failing row never reaches the grouping
            // maps.
            if (checkParams(source, columMap)) {
                faileds.add(source);
                continue;
            }
            if (valuesMap.containsKey(dictionaryKey)) {
                List<Map<String, Object>> dictionaryValues = valuesMap.get(String.valueOf(source.get("dictionary_key")));
                Map<String, Object> valueMap = getValueMap(source);
                if (!CollectionUtils.isEmpty(valueMap)) {
                    dictionaryValues.add(valueMap);
                }
                valuesMap.put(String.valueOf(source.get("dictionary_key")), dictionaryValues);
            } else {
                List<Map<String, Object>> dictionaryValues = new ArrayList<>();
                Map<String, Object> valueMap = getValueMap(source);
                if (!CollectionUtils.isEmpty(valueMap)) {
                    dictionaryValues.add(valueMap);
                }
                valuesMap.put(String.valueOf(source.get("dictionary_key")), dictionaryValues);
            }
            //保存每个下拉辞汇key首条数据的描述
            if (!descriptionMap.containsKey(String.valueOf(source.get("dictionary_key")))) {
                descriptionMap.put(String.valueOf(source.get("dictionary_key")), String.valueOf(source.get("description")));
            }
        }
        // The team id is fetched once and set on every record built below.
        String tenantTeamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());
        // One map is reused for every key. Each record is made by serializing it to JSON and
        // parsing into a new StandardDictionaryPO, so later keys overwrite its fields without
        // touching records already built.
        Map<String, Object> sourceNew = new HashMap<>();

        valuesMap.forEach((key, value) -> {
            //判断下拉词汇值中code是否重复
            String saveKey = key.replaceAll(" ","");
            sourceNew.put("dictionary_key", saveKey);
            if (CollectionUtils.isEmpty(value)) {
                return;
            }
            // Counts each code within the key's values and keeps those seen more than once. For
            // rows of key A with codes 1, 1, 2 the result is [1].
            List<Object> repeatCodes = value.stream().collect(Collectors.groupingBy(item -> item.get("code"), Collectors.counting()))
                    .entrySet().stream().filter(e -> e.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(repeatCodes)) {
                // Marks every source row of this key whose code repeats and moves it to the failed
                // list. No record is built for the key at all, so in the example the row with code
                // 2 is not saved either.
                List<Map<String, Object>> repeartSource = sourceList.stream().filter(e -> StringUtils.equals(key, String.valueOf(e.get("dictionary_key"))) && repeatCodes.contains(e.get("code"))).collect(Collectors.toList());
                repeartSource.forEach(map -> map.put("code", map.get("code") + "(code不能重复)"));
                faileds.addAll(repeartSource);
                return;
            }
            if (CollectionUtils.isEmpty(value)) {
                return;
            }
            // The whole value list is stored as one JSON text.
            sourceNew.put("dictionary_values", JSONObject.toJSONString(value));
            sourceNew.put("description", descriptionMap.get(key));
            sourceNew.put("standard", standard);
            // The translation of the key's first description is stored as the record's lang.
            sourceNew.put("lang", translateService.getTranslateLang(descriptionMap.get(key), "description"));
            StandardDictionaryPO standardDictionaryPO = JSONObject.parseObject(JSONObject.toJSONString(sourceNew), StandardDictionaryPO.class);
            standardDictionaryPO.setEditBy(userName);
            standardDictionaryPO.setEditTime(new Date());
            standardDictionaryPO.setCreateBy(userName);
            standardDictionaryPO.setCreateTime(new Date());
            standardDictionaryPO.setTenantId(tenantId);
            standardDictionaryPO.setStandard(standard);
            // Audit status follows the standard flag: "Y" gives "2", "N" gives "1", and any other
            // value leaves it unset.
            if (standard.equals("Y")) {
                standardDictionaryPO.setAuditStatus("2");
            } else if (standard.equals("N")) {
                standardDictionaryPO.setAuditStatus("1");
            }
            standardDictionaryPO.setTeamId(tenantTeamId);
            standardDictionaryPO.setEnumKey(StandardValeUtils.getEnumKeyByTenant(saveKey,tenantId));
            pos.add(standardDictionaryPO);
        });

        Map<String, Object> result = new HashMap<>();
        List<String[]> rowDataList = new ArrayList<>();
        List<StandardDictionaryPO> exists = new ArrayList<>();
        List<Map<String, Object>> existSource = new ArrayList<>();
        try {

            // Every key was rejected. The failure sheet is still written, and success is reported
            // as 0.
            if (CollectionUtils.isEmpty(pos)) {
                getRowData(rowDataList, faileds, sheetHeader.size());
                String downloadPath = excelProUtil.writeFailedRecord(response, sheetHeader, rowDataList);
                result.put("total", sourceList.size());
                result.put("success", 0);
                result.put("failed", faileds.size());
                result.put("downloadPath", downloadPath);
                return result;
            }
            List<String> existKeys = new ArrayList<>();
            List<String> dictionaryKeys = pos.stream().map(StandardDictionaryPO::getKey).collect(Collectors.toList());
            // Loads records that already exist for this tenant under any key being imported,
            // matching PO keys against the dictionary_key column.
            exists = standardDictionaryMapper.selectList(new QueryWrapper<StandardDictionaryPO>()
                    .eq("tenant_id", tenantId)
                    .in("dictionary_key", dictionaryKeys));
            if (!CollectionUtils.isEmpty(exists)) {
                existKeys = exists.stream().map(StandardDictionaryPO::getKey).collect(Collectors.toList());
                List<String> finalExistKeys = existKeys;
                // Source rows whose key, with spaces removed, matches an existing record. These
                // are the same map objects held in sourceList, so the annotation below changes
                // them in place.
                existSource = sourceList.stream().filter(e -> finalExistKeys.contains(e.get("dictionary_key").toString().replaceAll(" ",""))).collect(Collectors.toList());
                List<String> finalExistKeys1 = existKeys;
                pos.removeIf(e -> finalExistKeys1.contains(e.getKey()));
            }
            if (!CollectionUtils.isEmpty(existKeys)) {
                List<String> finalExistKeys = existKeys;
                // Drops failed rows for an existing key before adding existSource, which already
                // holds every source row of that key. This way such a row is listed once, with the
                // existing-key message.
                faileds.removeIf(e -> finalExistKeys.contains(e.get("dictionary_key").toString().replaceAll(" ","")));
                existSource.forEach(map -> map.put("dictionary_key", map.get("dictionary_key") + "(数据库中已存在)"));
                faileds.addAll(existSource);
            }
            // All remaining keys already existed, so nothing is inserted.
            if (CollectionUtils.isEmpty(pos)) {
                getRowData(rowDataList, faileds, sheetHeader.size());
                String downloadPath = excelProUtil.writeFailedRecord(response, sheetHeader, rowDataList);
                result.put("total", sourceList.size());
                result.put("success", 0);
                result.put("failed", faileds.size());
                result.put("downloadPath", downloadPath);
                return result;
            }
            // A single batch insert of the remaining records.
            standardDictionaryMapper.addBatch(pos);
        } catch (DuplicateKeyException e) {
            // A unique-key clash during insert is reported with the message of its cause.
            throw new BusinessException(e.getCause().getMessage());
        } catch (Exception e) {
            // Any other failure in this block, including writing the early failure sheets, becomes
            // one generic business error.
            throw new BusinessException("excel导入下拉词汇异常");
        }

        // The failure sheet is written even when no row failed.
        getRowData(rowDataList, faileds, sheetHeader.size());//获取失败记录
        String downloadPath = excelProUtil.writeFailedRecord(response, sheetHeader, rowDataList);//生成失败记录excel并返回其路径

        result.put("total", sourceList.size());
        result.put("success", sourceList.size() - faileds.size());
        result.put("failed", faileds.size());
        result.put("downloadPath", downloadPath);
        log.info("standard dictionary batch import success");
        return result;
    }

    /**
     * 获取失败记录
     *
     * @param rowDataList 失败记录存储
     * @param faileds     指定表的失败结果集
     * @param size        失败记录列数
     */
    private void getRowData(List<String[]> rowDataList, List<Map<String, Object>> faileds, int size) {
        if (!CollectionUtils.isEmpty(faileds)) {
            for (Map<String, Object> failed : faileds) {
                // size must be at least five, since indices 0 to 4 are always filled. Fields other
                // than the key go through String.valueOf, so a missing one shows as "null".
                String[] rowData = new String[size];
                rowData[0] = (String) failed.get("dictionary_key");
                rowData[1] = String.valueOf(failed.get("description"));
                rowData[2] = String.valueOf(failed.get("code"));
                rowData[3] = String.valueOf(failed.get("value"));
                rowData[4] = String.valueOf(failed.get("sort"));
                rowDataList.add(rowData);
            }
        }
    }

    /**
     * 校验参数
     *
     * @param source   单行数据，校验失败时写入失败原因
     * @param columMap 字段名与最大长度
     * @return 是否校验失败
     */
    private boolean checkParams(Map<String, Object> source, Map<String, Object> columMap) {
        // Missing fields count as empty because null becomes "".
        String dictionaryKey = Objects.toString(source.get("dictionary_key"), "");
        String description = Objects.toString(source.get("description"), "");
        String code = Objects.toString(source.get("code"), "");
        String value = Objects.toString(source.get("value"), "");

        boolean needAddFailed = false;

        // Every check runs even after one fails, so a row can carry one reason per field.
        boolean checkDictionaryKeyEmp = StringUtils.isEmpty(dictionaryKey);
        boolean checkDescriptionEmp = StringUtils.isEmpty(description);
        boolean checkCodeEmp = StringUtils.isEmpty(code);
        boolean checkValueEmp = StringUtils.isEmpty(value);

        if (checkDictionaryKeyEmp) {
            source.put("dictionary_key", "(dictionary_key不能为空)");
            needAddFailed = true;
        }

        // The limit is parsed from the column metadata only when the key is non-empty. The
        // metadata must therefore contain a dictionary_key entry holding a number.
        if (!checkDictionaryKeyEmp && dictionaryKey.length() > Long.parseLong(columMap.get("dictionary_key").toString())) {
            source.put("dictionary_key", dictionaryKey + "(dictionary_key长度最大为:" + columMap.get("dictionary_key") + ")");
            needAddFailed = true;
        }
        // Both messages are built from the original key. When a key is too long and also contains
        // "/", this message replaces the length message.
        if (!checkDictionaryKeyEmp && dictionaryKey.contains("/")) {
            source.put("dictionary_key", dictionaryKey + "(dictionary_key 不能包含系统特殊符号：/)");
            needAddFailed = true;
        }

        if (checkDescriptionEmp) {
            source.put("description", "(description不能为空)");
            needAddFailed = true;
        }

        if (!checkDescriptionEmp && description.length() > Long.parseLong(columMap.get("description").toString())) {
            source.put("description", description + "(description最大长度为:" + columMap.get("description") + ")");
            needAddFailed = true;
        }

        if (checkCodeEmp) {
            source.put("code", "(code不能为空)");
            needAddFailed = true;
        }

        // code and value are both limited by the dictionary_key column length, not by lengths of
        // their own. sort is not validated at all.
        if (!checkCodeEmp && code.length() > Long.parseLong(columMap.get("dictionary_key").toString())) {
            source.put("code", code + "(code最大长度为:" + columMap.get("dictionary_key") + ")");
            needAddFailed = true;
        }

        if (!checkCodeEmp && code.contains("/")) {
            source.put("code", code + "(code 不能包含系统特殊符号:/)");
            needAddFailed = true;
        }

        if (checkValueEmp) {
            source.put("value", "(value不能为空)");
            needAddFailed = true;
        }

        if (!checkValueEmp && value.length() > Long.parseLong(columMap.get("dictionary_key").toString())) {
            source.put("value", value + "(value最大长度为:" + columMap.get("dictionary_key") + ")");
            needAddFailed = true;
        }
        return needAddFailed;
    }

    /**
     * Builds one entry of the stored value list: code, value, a desc equal to value, and a lang
     * map. Both translations are requested from the value text. lang takes the "value" part of the
     * first and the "desc" part of the second. sort is not carried into the entry.
     */
    private Map<String, Object> getValueMap(Map<String, Object> source) {
        Map<String, Object> valueMap = new HashMap<>();
        String code = String.valueOf(source.get("code"));
        String value = String.valueOf(source.get("value"));
        Map<String, Map<String, String>> valueLang = translateService.getTranslateLang(value, "value");
        Map<String, Map<String, String>> descLang = translateService.getTranslateLang(value, "desc");
        Map<String, Object> lang = new HashMap<>();
        lang.put("value", valueLang.get("value"));
        lang.put("desc", descLang.get("desc"));
        valueMap.put("code", code);
        valueMap.put("value", value);
        valueMap.put("desc", value);
        valueMap.put("lang", lang);
        return valueMap;
    }

    @Override
    public void afterPropertiesSet() {
        // Runs after injection, so the factory's "dictionary" strategy is a fully wired bean.
        ExcelImportStrategyFactory.register("dictionary", this);
    }
}
