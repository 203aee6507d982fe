/*
 * Manages dropdown dictionaries in two stores: legacy Dictionary documents held in MongoDB through
 * a multi-version repository decorator, and StandardDictionaryPO rows read and written through
 * MyBatis-Plus mappers. When the "isPrivatization" preset is not "true", several lookups are
 * answered by a remote data-center API instead of the local table. Most operations first resolve
 * the caller's tenant id, user name or team id from an IAM token, taken either from a parameter or
 * from the current thread. Inner-ISV callers work across the inner ISV team ids, and other tenants
 * are limited to their own tenant_id. Writes move each row's standard flag ("Y"/"N") and audit
 * status ("1", "2", "3") between values, and runtime reads turn a row's values JSON into
 * RuntimeDictionaryDto entries sorted by code and localized.
 */
package com.drarenor.athena.service.dictionary.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarenor.app.resource.DWResourceBundleUtils;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.datastandard.DictionaryAddOrUpdateParam;
import com.drarenor.athena.domain.datastandard.StandardDictionaryVO;
import com.drarenor.athena.domain.dictionary.Dictionary;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.dictionary.ConditionPageableQueryDto;
import com.drarenor.athena.dto.dictionary.KeyValueDto;
import com.drarenor.athena.dto.dictionary.RuntimeDictionaryDto;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.dataCenter.DataCenterApiHelper;
import com.drarenor.athena.http.dataCenter.dto.DictManagementDto;
import com.drarenor.athena.http.dataCenter.dto.DictManagementReqDto;
import com.drarenor.athena.http.dataCenter.dto.PaginationResDto;
import com.drarenor.athena.http.dataCenter.dto.SystemInfoDto;
import com.drarenor.athena.http.dataCenter.dto.SystemInfoReqDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.datastandard.WordDictionaryManagePO;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;
import com.drarenor.athena.mysql.repository.WordDictionaryManageMapper;
import com.drarenor.athena.service.datastandard.DataStandardHelper;
import com.drarenor.athena.service.dictionary.DictionaryService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.LanguageUtil;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SqlSpecialCharUtil;
import com.drarenor.athena.utils.StandardValeUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean whose only fields are the injected collaborators below, so it holds no
 * per-request state of its own.
 */
@Service
@Slf4j
public class DictionaryServiceImpl implements DictionaryService {

    /**
     * Repository decorator for the legacy Dictionary documents in the "dictionary" collection; the
     * V1 methods and migrate read from it.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * MyBatis-Plus mapper for standard dictionary rows, queried by the columns dictionary_key,
     * tenant_id, team_id, enum_key, standard and audit_status.
     */
    @Autowired
    private StandardDictionaryMapper standardDictionaryMapper;

    /**
     * Turns a token into a JSON object whose "tenantId" and "name" entries scope queries and fill
     * the createBy/editBy fields.
     */
    @Autowired
    TenantService tenantService;

    /**
     * Read only by removeReferencedIds, which looks up word dictionary rows whose
     * relate_dictionary_id points at a standard dictionary.
     */
    @Autowired
    private WordDictionaryManageMapper wordDictionaryManageMapper;
    /**
     * Supplies the caller's tenant team id, which decides inner-ISV scoping, and the IAM tenant
     * info used by cloudDownGround.
     */
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;
    /**
     * Remote client for the data center's dictionary management and system info queries, used when
     * the local table is not the source.
     */
    @Autowired
    private DataCenterApiHelper dataCenterApiHelper;

    /**
     * Source of the "isPrivatization" flag and of the "downToTheGroundDealStandard" JSON
     * configuration.
     */
    @Autowired
    private PresetDataService presetDataService;

    /**
     * Resolves the tenant from the given token, then loads the single row whose dictionary_key and
     * tenant_id both match. A missing row gives an empty list. Otherwise the values are flattened,
     * sorted ascending by code (Comparator.comparing needs every code to be non-null), and
     * localized in place. If localization throws, the error is logged and the sorted but
     * unlocalized list is still returned.
     */
    @Override
    public List<RuntimeDictionaryDto> getDictByKey(String key, String locale,String token){
        JSONObject responseObj = tenantService.getTenantInfoByToken(token);
        String tenantId = responseObj.getString("tenantId");
        StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("dictionary_key", key).eq("tenant_id", tenantId));
        if (standardDictionaryPO == null) {
            return new ArrayList<>();
        }
        List<RuntimeDictionaryDto> dictionaries = tileDictionaryToRuntimeV2(standardDictionaryPO);
        List<RuntimeDictionaryDto> re = dictionaries.stream().sorted(Comparator.comparing(RuntimeDictionaryDto::getCode)).collect(Collectors.toList());
        try {
            LanguageUtil.processLocaleLanguage(re,locale);
        }catch (Exception e){
            log.error(e.toString());
        }
        return re;
    }

    @Override
    @OperationRecordCommit
    public void addDictionary(Dictionary dictionary) {
        Dictionary dict =  mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(dictionary.getKey()), "dictionary", Dictionary.class);
        if(dict!=null){
            throw new BusinessException(String.format("key:%s already exists, saving failed", dictionary.getKey()));
        }
        mongoMultiVersionsRepositoryDecorator.insert(dictionary);
        //填充内容
        RecordCommitLocal.add(new OperationRecordWrapper("common","dictionary",JSON.parseObject(JSON.toJSONString(dictionary)),"create"));
    }

    /**
     * Looks the document up by key and fails when none exists. Before saving, it copies the stored
     * document's objectId onto the incoming object, so the save targets the document found by key
     * and not a fresh one. An "update" operation record with the new content follows.
     */
    @Override
    @OperationRecordCommit
    public void modifyDictionary(Dictionary dictionary) {
        Dictionary dict = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(dictionary.getKey()), "dictionary", Dictionary.class);
        if (dict == null) {
            throw new BusinessException(String.format("key:%s not found, update failed", dictionary.getKey()));
        }
        dictionary.setObjectId(dict.getObjectId());
        mongoMultiVersionsRepositoryDecorator.save(dictionary);
        //填充内容
        RecordCommitLocal.add(new OperationRecordWrapper("common","dictionary",JSON.parseObject(JSON.toJSONString(dictionary)),"update"));

    }

    /**
     * Returns every legacy dictionary document, unfiltered and unsorted.
     */
    @Override
    public List<Dictionary> queryDictionary() {
        List<Dictionary> dictionary = mongoMultiVersionsRepositoryDecorator.findAll(Dictionary.class);
        return dictionary;
    }

    /**
     * Returns every legacy document with this key, sorted by code ascending. The locale comes from
     * DWResourceBundleUtils' current locale, not from a parameter, and a localization failure is
     * only logged.
     */
    @Override
    public List<Dictionary> queryDictionaryByKey(String key){
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        log.info("getDictByKey locale:{}",locale);
        Query query = new Query();
        query.addCriteria(Criteria.where("key").is(key));
        query.with(Sort.by(Sort.Order.asc("code")));
        List<Dictionary> dicts = mongoMultiVersionsRepositoryDecorator.find(query, Dictionary.class);
        try {
            LanguageUtil.processLocaleLanguage(dicts,locale);
        }catch (Exception e){
            log.error(e.toString());
        }
        return dicts;
    }

    /**
     * Reads the local table by primary key regardless of the privatization preset, and returns
     * null when no row has that id.
     */
    @Override
    public StandardDictionaryPO queryDictionaryById(Long dictionaryId){
        StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectById(dictionaryId);
        return standardDictionaryPO;
    }
    /**
     * Picks the source for a batch id lookup. Boolean.valueOf is true only for "true" in any
     * letter case, so a null or any other preset value sends the call to queryByIds and the data
     * center. With privatization on, selectBatchIds returns only the rows it finds, so unknown ids
     * are simply absent from the result.
     */
    @Override
    public List<StandardDictionaryPO> queryDictionaryByIds(List<Long> dictionaryIds){
        // 检查是否为私有化部署
        PresetData presetDataObject = presetDataService.getPresetDataObject("isPrivatization");
        boolean privatization = Boolean.valueOf(presetDataObject.getValue());
        // 配置为私有化部署，查询出标准字典PO列表
        if (privatization) {
            List<StandardDictionaryPO> standardDictionaryPOList = standardDictionaryMapper.selectBatchIds(dictionaryIds);
            return standardDictionaryPOList;
        }
        // 否则调用数据中心获取标准字典列表
        List<StandardDictionaryPO> standardDictionaryPOList = queryByIds(dictionaryIds);
        return standardDictionaryPOList;
    }

    /**
     * Pages through legacy documents sorted by key ascending. pageIndex is 1-based for callers,
     * while Spring's PageRequest is 0-based, hence the minus one; a pageIndex of 0 or below makes
     * PageRequest.of throw. An empty condition applies no filter.
     */
    @Override
    public Pagination queryDictionaryPageable(ConditionPageableQueryDto conditionPageableQueryDto) {
        Integer pageIndex = conditionPageableQueryDto.getPageIndex();
        Integer pageSize = conditionPageableQueryDto.getPageSize();
        String condition = conditionPageableQueryDto.getCondition();
        Query query = new Query();
        if (StringUtils.isNotEmpty(condition)) {
            Criteria criteria = new Criteria();
            if (StringUtils.isNotEmpty(condition)) {
                // Pattern.quote makes the user text match literally, and the ".*" wrappers turn it
                // into a contains test. For example "a.b" becomes ".*\Qa.b\E.*", which matches
                // "xa.by" but not "axb". The "i" option makes the match case-insensitive.
                condition = ".*" + Pattern.quote(condition) + ".*";
                // A document matches when the text appears in its key, its description, or the
                // value or desc of any of its values.
                criteria.orOperator(Criteria.where("key").regex(condition,"i"), Criteria.where("description").regex(condition,"i"), Criteria.where("values.value").regex(condition,"i"), Criteria.where("values.desc").regex(condition,"i"));
                query.addCriteria(criteria);
            }
        }
        Pageable pageable;
        pageable = PageRequest.of(pageIndex-1
                , pageSize
                , Sort.by(Sort.Direction.ASC, "key"));
        Page<Dictionary> dictionaryPage = mongoMultiVersionsRepositoryDecorator.findWithPage(pageable, query, Dictionary.class);
        List<Dictionary> dictionaryList = dictionaryPage.stream().collect(Collectors.toList());
        // curPageNum echoes the caller's 1-based index, while the totals come from the repository
        // page.
        Pagination pagination = Pagination.builder()
                .curPageNum(pageIndex)
                .totalPageNum(dictionaryPage.getTotalPages())
                .limit(pageSize)
                .total(dictionaryPage.getTotalElements())
                .data(dictionaryList)
                .build();
        return pagination;
    }

    /**
     * Loads the document first so the "delete" operation record can carry its full content, and
     * throws when nothing has this key. The remove then deletes every document matching the key.
     */
    @Override
    @OperationRecordCommit
    public void deleteDictionary(String key) {
        Dictionary dbData = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(key), "dictionary", Dictionary.class);
        if(null==dbData){
            throw new BusinessException("Data does not exist!");
        }
        mongoMultiVersionsRepositoryDecorator.remove(QueryUtils.findByKey(key), "dictionary", Dictionary.class);
        //填充内容
        RecordCommitLocal.add(new OperationRecordWrapper("common","dictionary",JSON.parseObject(JSON.toJSONString(dbData)),"delete"));
    }

    /**
     * 获取字典的描述信息
     */
    @Override
    public List<KeyValueDto> getSimpleDictionaryInfo(String locale) {
        // Builds one "key(v1/v2/...)" label per legacy dictionary, ordered by key. Each value
        // shows its lang["value"][locale] text when present and non-empty, otherwise its raw
        // value. For example, key "color" with values Red (translated for the locale) and "B" (no
        // translation) gives "color(Red/B)". Each value's lang map must be non-null for the
        // lookup.
        List<KeyValueDto> keyValue = new ArrayList<>();

        Query query = new Query();
        query.with(Sort.by(Sort.Order.asc("key")));
        List<Dictionary> dictionaries = mongoMultiVersionsRepositoryDecorator.find("dictionary", query, Dictionary.class);
        dictionaries.forEach(dict -> {
            String key = dict.getKey();
            StringBuilder desc = new StringBuilder().append(key).append("(");

            List<DictionaryValue> values = dict.getValues();
            if (CollUtil.isNotEmpty(values)) {
                values.forEach(value -> {
                    Map<String, Map<String, String>> lang = value.getLang();
                    if (null!=lang.get("value") && StringUtils.isNotEmpty(lang.get("value").get(locale))) {
                        desc.append(lang.get("value").get(locale)).append("/");
                    } else {
                        desc.append(value.getValue()).append("/");
                    }
                });
            }

            String descStr = desc.toString();
            // Drops the single trailing slash left by the loop. A dictionary with no values has
            // nothing to drop and yields "key()".
            String descValue = (descStr.endsWith("/") ? descStr.substring(0, descStr.length() - 1) : descStr) + ")";

            keyValue.add(new KeyValueDto().setKey(key).setValue(descValue));
        });
        return keyValue;
    }

    /**
     * 扁平化字典
     */
    @Override
    public List<RuntimeDictionaryDto> tileDictionaryToRuntime(Dictionary dictionary) {
        // Produces one runtime entry per distinct code, and the first value carrying a code wins.
        // For codes A, B, A the result holds A (first occurrence) and B. The codeList.contains
        // check is a linear scan, so the work grows with the square of the value count, and a null
        // code is also kept only once.
        List<RuntimeDictionaryDto> runtimeDictionary = new ArrayList<>();
        List<DictionaryValue> values = dictionary.getValues();

        // With no values the caller still gets one entry, carrying only the application and key,
        // so the returned list is never empty.
        if (CollUtil.isEmpty(values)) {
            runtimeDictionary.add(new RuntimeDictionaryDto().setApplication(dictionary.getApplication()).setKey(dictionary.getKey()));
            return runtimeDictionary;
        }

        /*
         * 根据Code去重
         */
        List<String> codeList = new ArrayList<>();

        for (DictionaryValue value : values) {
            if (codeList.contains(value.getCode())) {
                continue;
            } else {
                codeList.add(value.getCode());
            }

            RuntimeDictionaryDto temp = new RuntimeDictionaryDto();
            // BeanUtils.copyProperties copies every property whose name and type match between
            // DictionaryValue and RuntimeDictionaryDto. Application and key are then set from the
            // parent dictionary.
            BeanUtils.copyProperties(value, temp);
            temp.setApplication(dictionary.getApplication());
            temp.setKey(dictionary.getKey());
            runtimeDictionary.add(temp);
        }

        return runtimeDictionary;
    }

    /**
     * Creates a batch of standard rows for the token's tenant. The team id comes from the current
     * thread's IAM token, not from the token parameter. If any submitted key already exists in the
     * caller's scope, the whole batch is rejected before anything is written. The rows are
     * inserted together and then read back by enum_key.
     */
    @Override
    public List<StandardDictionaryPO> addDictionaryV2(List<DictionaryAddOrUpdateParam> dictionaryAddList, String token) {
        JSONObject responseObj = tenantService.getTenantInfoByToken(token);
        String tenantId = responseObj.getString("tenantId");
        String name = responseObj.getString("name");

        List<String> keys = dictionaryAddList.stream().map(e->e.getKey()).collect(Collectors.toList());
        //查询是否存在
        QueryWrapper<StandardDictionaryPO> queryWrapper = new QueryWrapper<>();
        String tenantTeamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());
        List<StandardDictionaryPO> standardDictionaryList ;
        // Inner-ISV callers check for clashes across all inner ISV team ids, other callers only
        // within their own tenant_id.
        boolean innerIsv = DataStandardHelper.isInnerIsv(tenantTeamId);
        if (innerIsv) {
            standardDictionaryList = standardDictionaryMapper.selectList(queryWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId()).in("dictionary_key",keys));
        } else {
            standardDictionaryList = standardDictionaryMapper.selectList(queryWrapper.eq("tenant_id", tenantId).in("dictionary_key",keys));
        }
        // One existing key is enough to abort; the error message does not list which keys clashed.
        if (!CollectionUtils.isEmpty(standardDictionaryList) && standardDictionaryList.size()>0){
            List<String> repeatKeys = standardDictionaryList.stream().map(e->e.getKey()).collect(Collectors.toList());
            StringBuilder sb = new StringBuilder();
            for (String temp: repeatKeys){
                sb.append(temp+",");
            }
            throw new BusinessException("编号已存在，请重新输入");
        }

        List<StandardDictionaryPO> standardDictionaryPOs = new ArrayList<>();
        for (DictionaryAddOrUpdateParam dictionaryAddOrUpdateParam : dictionaryAddList){
            StandardDictionaryPO standardDictionaryPO = new StandardDictionaryPO();
            String standard = dictionaryAddOrUpdateParam.getStandard();
            // The key read here is stored with every literal space character removed ("order type"
            // becomes "ordertype"); tabs and other whitespace are kept.
            String key = dictionaryAddOrUpdateParam.getKey();
            //去掉key里的空格
            key = key.replaceAll(" ","");
            standardDictionaryPO.setKey(key);
            standardDictionaryPO.setDescription(dictionaryAddOrUpdateParam.getDescription());
            standardDictionaryPO.setValues(JSON.toJSONString(dictionaryAddOrUpdateParam.getValues()));
            standardDictionaryPO.setStandard(standard);
            standardDictionaryPO.setLang(JSON.toJSONString(dictionaryAddOrUpdateParam.getLang()));
            standardDictionaryPO.setApplication(dictionaryAddOrUpdateParam.getApplication());
            standardDictionaryPO.setTenantId(tenantId);
            standardDictionaryPO.setTeamId(tenantTeamId);
            // enumKey is derived from the cleaned key and the tenant by StandardValeUtils. It is
            // the column used below to read the saved rows back.
            standardDictionaryPO.setEnumKey(StandardValeUtils.getEnumKeyByTenant(key,tenantId));
            standardDictionaryPO.setCreateTime(DateUtil.date());
            standardDictionaryPO.setCreateBy(name);
            standardDictionaryPO.setEditBy(name);
            standardDictionaryPO.setEditTime(DateUtil.date());
            // Only an explicit "N" gives audit status "1"; "Y", null or any other value gives "2".
            if ("N".equals(standard)) {
                standardDictionaryPO.setAuditStatus("1");
            } else {
                standardDictionaryPO.setAuditStatus("2");
            }
            standardDictionaryPOs.add(standardDictionaryPO);
        }

        // A DuplicateKeyException raised by the database during the batch insert is logged and
        // reported with the same message as the pre-check clash.
        try {
            standardDictionaryMapper.addBatch(standardDictionaryPOs);
        } catch (DuplicateKeyException e) {
            log.error("save standard dictionary error",e);
            throw new BusinessException("编号已存在，请重新输入");
        }
        // Re-reads the inserted rows by their enum keys, so callers get the stored rows, including
        // any columns the database filled in, rather than the in-memory objects. The operation
        // record is built from these rows as well.
        List<String> enumKeys = standardDictionaryPOs.stream().map(StandardDictionaryPO::getEnumKey).collect(Collectors.toList());
        //获取保存过的记录
        QueryWrapper queryWrapperResult = new QueryWrapper();
        queryWrapperResult.in("enum_key",enumKeys);
        List<StandardDictionaryPO> standardDictionaryPOSResult = standardDictionaryMapper.selectList(queryWrapperResult);

        //填充内容
        RecordCommitLocal.add(new OperationRecordWrapper("common","dictionary", JSON.toJSONString(standardDictionaryPOSResult),"create"));

        return standardDictionaryPOSResult;
    }

    /**
     * Marks every row whose enum_key is in the list as standard "Y" with audit status "2", the
     * status addDictionaryV2 gives non-"N" rows. The editor is the current user's nickname from
     * UserHelper, and each row is updated separately by id. Keys that match no row are ignored.
     */
    @Override
    public void changeToStandard(List<String> keys) {
        QueryWrapper<StandardDictionaryPO> queryWrapper = new QueryWrapper<>();
        List<StandardDictionaryPO> dictionaryList = standardDictionaryMapper.selectList(queryWrapper.in("enum_key", keys));
        for (StandardDictionaryPO standardDictionaryPO : dictionaryList) {
            standardDictionaryPO.setStandard("Y");
            standardDictionaryPO.setAuditStatus("2");
            standardDictionaryPO.setEditTime(new Date());
            standardDictionaryPO.setEditBy(UserHelper.getCurrentUser().getNickName());
            standardDictionaryMapper.updateById(standardDictionaryPO);
        }
    }

    /**
     * Applies an audit decision to the rows with the given enum keys. Only the exact type "pass"
     * sets status "3". Any other type, null included, sets status "1" and turns the row back to
     * non-standard "N". The editor name comes from the current thread's IAM token.
     */
    @Override
    public void audit(String type,List<String> keys) {
        QueryWrapper<StandardDictionaryPO> queryWrapper = new QueryWrapper<>();
        List<StandardDictionaryPO> dictionaryList = standardDictionaryMapper.selectList(queryWrapper.in("enum_key", keys));
        JSONObject responseObj = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        String name = responseObj.getString("name");
        if ("pass".equals(type)) {
            for (StandardDictionaryPO standardDictionaryPO : dictionaryList) {
                standardDictionaryPO.setAuditStatus("3");
                standardDictionaryPO.setEditBy(name);
                standardDictionaryPO.setEditTime(DateUtil.date());
                standardDictionaryMapper.updateById(standardDictionaryPO);
            }
        } else {
            for (StandardDictionaryPO standardDictionaryPO : dictionaryList) {
                standardDictionaryPO.setAuditStatus("1");
                standardDictionaryPO.setStandard("N");
                standardDictionaryPO.setEditBy(name);
                standardDictionaryPO.setEditTime(DateUtil.date());
                standardDictionaryMapper.updateById(standardDictionaryPO);
            }
        }
    }

    /**
     * Edits the row found by the key and tenantId carried in the parameter, not by the token's
     * tenant, and fails when none matches. The audit status is adjusted from the old and new
     * standard flags before the new content is copied over.
     */
    @Override
    public void modifyDictionaryV2(DictionaryAddOrUpdateParam dictionaryAddOrUpdateParam,String token) {
        JSONObject responseObj = tenantService.getTenantInfoByToken(token);
        String name = responseObj.getString("name");
        StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("dictionary_key", dictionaryAddOrUpdateParam.getKey()).eq("tenant_id", dictionaryAddOrUpdateParam.getTenantId()));
        if (standardDictionaryPO == null) {
            throw new BusinessException(String.format("key:%s not found, update failed", dictionaryAddOrUpdateParam.getKey()));
        }

        String newStandard = dictionaryAddOrUpdateParam.getStandard();
        String oldStandard = standardDictionaryPO.getStandard();
        //标准更新时更新审核状态，只有常规状态时才能更改为标准
        if ("Y".equals(oldStandard) && "3".equals(standardDictionaryPO.getAuditStatus())) {
            // Any edit of an approved standard row ("Y" with status "3") sends it back to status
            // "2".
            standardDictionaryPO.setAuditStatus("2");
        }
        //新旧值不等执行下面逻辑
        if (StringUtils.isNotBlank(newStandard) && newStandard.equals("Y") && StringUtils.isNotBlank(oldStandard) && oldStandard.equals("N")) {
            // Switching from "N" to "Y" sets status "2".
            standardDictionaryPO.setAuditStatus("2");
        }

        // Switching from "Y" to "N" sets status "1". The checks run in order, so old "Y"/"3" with
        // new "N" first becomes "2" and then ends as "1", while old "Y"/"3" with new "Y" ends as
        // "2".
        if (StringUtils.isNotBlank(newStandard) && newStandard.equals("N") && StringUtils.isNotBlank(oldStandard) && oldStandard.equals("Y")) {
            standardDictionaryPO.setAuditStatus("1");
        }

        log.info("开始更新的数据,key={}",dictionaryAddOrUpdateParam.getKey());


        // Key and tenant are never changed here. Description, values, standard, lang and
        // application all take the submitted values, even null ones.
        standardDictionaryPO.setDescription(dictionaryAddOrUpdateParam.getDescription());
        standardDictionaryPO.setValues(JSON.toJSONString(dictionaryAddOrUpdateParam.getValues()));
        standardDictionaryPO.setStandard(dictionaryAddOrUpdateParam.getStandard());
        standardDictionaryPO.setLang(JSON.toJSONString(dictionaryAddOrUpdateParam.getLang()));
        standardDictionaryPO.setApplication(dictionaryAddOrUpdateParam.getApplication());
        standardDictionaryPO.setEditBy(name);
        standardDictionaryPO.setEditTime(DateUtil.date());
        standardDictionaryMapper.updateById(standardDictionaryPO);
    }

    /**
     * Returns all standard rows across every tenant, converted to view objects, with no filter or
     * paging.
     */
    @Override
    public List<StandardDictionaryVO> queryDictionaryV2() {
        List<StandardDictionaryPO> standardDictionaryPOS = standardDictionaryMapper.selectList(new QueryWrapper());
        List<StandardDictionaryVO> standardDictionaryVOS = StandardValeUtils.queryResultConvert(standardDictionaryPOS);
        return standardDictionaryVOS;
    }

    /**
     * Looks up the single row for this key within the tenant of the current thread's IAM token;
     * returns null when none exists.
     */
    @Override
    public StandardDictionaryPO getStandardDictionaryPOByKey(String key) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        return standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("dictionary_key", key).eq("tenant_id", tenantId));
    }

    /**
     * Queries the data center for one page of standard dictionaries and wraps the result in a
     * MyBatis-Plus page built from the request's index and size and the remote total count. The
     * current tenant sid and the requested system ids are always sent along.
     */
    @Override
    public IPage<StandardDictionaryVO> queryDictionaryPageableV3(ConditionPageableQueryDto conditionPageableQueryDto) {
        //封装请求字段
        DictManagementReqDto dictManagementReqDto = new DictManagementReqDto();
        dictManagementReqDto.setPageNum(conditionPageableQueryDto.getPageIndex().intValue());
        dictManagementReqDto.setPageSize(conditionPageableQueryDto.getPageSize().intValue());

        // searchFieldName picks which remote filter receives the condition text: "name" goes to
        // name, "key" to enName, "enumKey" to udid, and "id" becomes a one-item id list. Any other
        // field name sends no text filter.
        if ("name".equals(conditionPageableQueryDto.getSearchFieldName())) {
            dictManagementReqDto.setName(conditionPageableQueryDto.getCondition());
        } else if ("key".equals(conditionPageableQueryDto.getSearchFieldName())) {
            dictManagementReqDto.setEnName(conditionPageableQueryDto.getCondition());
        } else if ("enumKey".equals(conditionPageableQueryDto.getSearchFieldName())) {
            dictManagementReqDto.setUdid(conditionPageableQueryDto.getCondition());
        } else if ("id".equals(conditionPageableQueryDto.getSearchFieldName())) {
            dictManagementReqDto.setIdList(Arrays.asList(conditionPageableQueryDto.getCondition()));
        }
        dictManagementReqDto.setSystemIdList(conditionPageableQueryDto.getSystemIdList());
        dictManagementReqDto.setTenantId(CurThreadInfoUtils.getCurTokenTenant().getTenantSid());
        PaginationResDto<List<DictManagementDto>> listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
        // The remote total is narrowed with intValue; the page's records are set further down.
        IPage result = new com.baomidou.mybatisplus.extension.plugins.pagination.Page(conditionPageableQueryDto.getPageIndex().intValue(), conditionPageableQueryDto.getPageSize().intValue(), listPaginationResDto.getTotalCount().intValue());

        List<DictManagementDto> dictManagementDtoList = listPaginationResDto.getLists();
        // Each remote entry becomes a StandardDictionaryPO through convertStandardDictionary, then
        // a view object, and keeps the entry's systemId.
        List<StandardDictionaryVO> res = dictManagementDtoList.stream().map(d -> {
            StandardDictionaryPO standardDictionaryPO = d.convertStandardDictionary();
            StandardDictionaryVO standardDictionaryVO = StandardValeUtils.getStandardDictionaryVO(standardDictionaryPO);
            standardDictionaryVO.setSystemId(d.getSystemId());
            return standardDictionaryVO;
        }).collect(Collectors.toList());

        //补齐接口不获取的systemId
        for (DictManagementDto dictManagementDto : dictManagementDtoList) {
            // For each remote entry, the first view object whose id (narrowed with intValue)
            // equals the entry id receives the entry's systemId, and the inner loop stops there.
            for (StandardDictionaryVO re : res) {
                if (dictManagementDto.getId().equals(re.getId().intValue())) {
                    re.setSystemId(dictManagementDto.getSystemId());
                    break;
                }
            }
        }

        result.setRecords(res);
        return result;
    }

    @Override
    public List<StandardDictionaryPO> queryByIds(List<Long> dictIds) {
        DictManagementReqDto dictManagementReqDto = new DictManagementReqDto();
        // The state and invisible filters are left null, and only the id list restricts the query.
        dictManagementReqDto.setState(null);
        dictManagementReqDto.setInvisible(null);
        dictManagementReqDto.setIdList(dictIds);
        // One request returns up to 9999 rows; matches beyond that are not fetched.
        dictManagementReqDto.setPageSize(9999L);
        PaginationResDto<List<DictManagementDto>> listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
        // A null or empty remote list gives an empty result, never null.
        if (!CollectionUtils.isEmpty(listPaginationResDto.getLists())) {
            List<StandardDictionaryPO> standardDictionaryPOS = listPaginationResDto.getLists().stream().map(DictManagementDto::convertStandardDictionary).collect(Collectors.toList());
            return standardDictionaryPOS;
        }
        return new ArrayList<>();
    }

    @Override
    public List<StandardDictionaryPO> queryByDictKey(String dictKey) {
        // 检查是否为私有化部署
        PresetData presetDataObject = presetDataService.getPresetDataObject("isPrivatization");
        boolean privatization = Boolean.valueOf(presetDataObject.getValue());
        // 配置为私有化部署，查询出标准字典PO列表
        if (privatization) {
            // With privatization on, the key is matched across every tenant, since no tenant_id
            // condition is added.
            List<StandardDictionaryPO> standardDictionaryPOS = standardDictionaryMapper.selectList(new QueryWrapper<StandardDictionaryPO>().eq("dictionary_key", dictKey));
            return standardDictionaryPOS;
        }
        DictManagementReqDto dictManagementReqDto = new DictManagementReqDto();
        dictManagementReqDto.setState(null);
        // Remotely, the dictionary key is sent as the enName filter with the state filter left
        // null, and the first 9999 matches are converted.
        dictManagementReqDto.setEnName(dictKey);
        dictManagementReqDto.setPageSize(9999L);
        PaginationResDto<List<DictManagementDto>> listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
        return listPaginationResDto.getLists().stream().map(DictManagementDto::convertStandardDictionary).collect(Collectors.toList());
    }

    /**
     * 根据字典id或者enumKey查询字典信息
     */
    @Override
    public StandardDictionaryPO queryByIdOreKey(Long dictId, String enumKey) {
        // 检查是否为私有化部署
        PresetData presetDataObject = presetDataService.getPresetDataObject("isPrivatization");
        // The same "isPrivatization" rule as queryDictionaryByIds decides between the local table
        // and the data center.
        boolean privatization = Boolean.valueOf(presetDataObject.getValue());
        // 配置为私有化部署，查询出标准字典PO列表
        if (privatization) {
            // Locally the id wins: enumKey is consulted only when dictId is null.
            if (dictId != null) {
                return standardDictionaryMapper.selectById(dictId);
            }
            return standardDictionaryMapper.selectByEnumKey(enumKey);
        }
        // Remotely, both filters are sent together when both are given, so a match must satisfy
        // both.
        DictManagementReqDto dictManagementReqDto = new DictManagementReqDto();
        dictManagementReqDto.setPageSize(9999L);
        dictManagementReqDto.setState(null);
        if (StringUtils.isNotEmpty(enumKey)) {
            dictManagementReqDto.setUdid(enumKey);
        }
        if (dictId != null) {
            dictManagementReqDto.setIdList(Arrays.asList(dictId));
        }
        PaginationResDto<List<DictManagementDto>> listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
        // When the first query finds nothing, it is repeated once with the ids of every system
        // returned by querySystemInfo, which widens the search beyond the default scope. If no
        // systems come back, the empty first result stands.
        if (CollectionUtils.isEmpty(listPaginationResDto.getLists())) {
            //需要把其他租户的都能查出来 先获取systemIds
            SystemInfoReqDto systemInfoReqDto = SystemInfoReqDto.create();
            PaginationResDto<List<SystemInfoDto>> systemInfos = dataCenterApiHelper.querySystemInfo(systemInfoReqDto);
            if (!CollectionUtils.isEmpty(systemInfos.getLists())) {
                Collection<Integer> systemIds = systemInfos.getLists().stream().map(SystemInfoDto::getId).collect(Collectors.toSet());
                dictManagementReqDto.setSystemIdList(systemIds);
                listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
            }
        }
        // Only the first remote match is converted and returned; with no match the result is null.
        if (!CollectionUtils.isEmpty(listPaginationResDto.getLists())) {
            DictManagementDto dictManagementDto = listPaginationResDto.getLists().get(0);
            return dictManagementDto.convertStandardDictionary();
        }
        return null;
    }

    /**
     * Returns every system from the data center. Each one has belongSelf set by comparing the
     * current token's tenant sid with the system's tenantId, and an empty remote list gives an
     * empty result.
     */
    @Override
    public List<SystemInfoDto> querySystemInfos() {
        List<SystemInfoDto> res = new ArrayList<>();
        SystemInfoReqDto systemInfoReqDto = SystemInfoReqDto.create();
        PaginationResDto<List<SystemInfoDto>> listPaginationResDto = dataCenterApiHelper.querySystemInfo(systemInfoReqDto);
        List<SystemInfoDto> lists = listPaginationResDto.getLists();
        if (!CollectionUtils.isEmpty(lists)) {
            IamTenantInfo curTokenTenant = CurThreadInfoUtils.getCurTokenTenant();
            // belongSelf uses equals, so it is true only when both ids are equal objects of the
            // same type.
            for (SystemInfoDto s : lists) {
                //检查下归属
                s.setBelongSelf(curTokenTenant.getTenantSid().equals(s.getTenantId()));
                res.add(s);
            }
        }
        return res;
    }

    @Override
    public List<StandardDictionaryPO> getCloudStandard() {
        List<StandardDictionaryPO> pos = new ArrayList<>();
        // Fetches every remote standard dictionary in pages of 1000, starting at page 1, and stops
        // at the first empty page. For 2500 rows it requests pages 1, 2 and 3 (500 rows), then
        // page 4 comes back empty, so four calls are made. Everything is collected in memory, and
        // the loop ends only once the remote side returns an empty page.
        int pageSize = 1000;
        int pageNum = 1;
        //分页条件查询标准字典
        DictManagementReqDto dictManagementReqDto = new DictManagementReqDto();
        dictManagementReqDto.setPageNum(pageNum);
        dictManagementReqDto.setPageSize(pageSize);
        PaginationResDto<List<DictManagementDto>> listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
        while(!CollectionUtils.isEmpty(listPaginationResDto.getLists())){
            List<StandardDictionaryPO> res = listPaginationResDto.getLists()
                    .stream()
                    .map(d -> d.convertStandardDictionary())
                    .collect(Collectors.toList());
            pos.addAll(res);
            ++pageNum;
            dictManagementReqDto.setPageNum(pageNum);
            listPaginationResDto = dataCenterApiHelper.queryDictManagement(dictManagementReqDto);
        }
        return pos;
    }

    @Override
    public String cloudDownGround() throws JsonProcessingException {
        // The preset value must be a JSON object of string pairs; its "adpProdToken" entry is sent
        // as the authentication header for the remote call.
        PresetData presetData = presetDataService.getPresetDataObject("downToTheGroundDealStandard");
        Map<String,String> dictionaryConfig = JSONObject.parseObject(presetData.getValue(),new TypeReference<Map<String,String>>(){});

        String adpProdToken = dictionaryConfig.get("adpProdToken");

        //标准化设计器-线上路由地址
        String deployApiUrl = "https://designer.example/athena-designer/dictionary/get/cloud/standard";
        //配置请求头headers
        Map<String, String> headers = new HashMap<>();
        // The request is a JSON POST with no body, and only these two headers are added.
        headers.put("Content-Type", "application/json");
        headers.put("digi-middleware-auth-user",adpProdToken);
        String response = HttpUtil.createPost(deployApiUrl)
                .addHeaders(headers)
                .execute().body();
        JSONObject responseObj = JSON.parseObject(response);
        // Any code other than 0 aborts with a BusinessException whose message is the raw response
        // body.
        Integer responseCode = responseObj.getInteger("code");
        if (responseCode != 0) {
            throw new BusinessException(response);
        }
        JSONArray dictArray = responseObj.getJSONArray("data");
        // An empty or missing data array writes nothing and returns a message string instead of
        // "success".
        if (CollectionUtils.isEmpty(dictArray)){
            return "can not get dict data";
        }
        // Jackson is set to ignore JSON properties that StandardDictionaryPO lacks, so extra
        // remote fields do not fail the mapping.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
        List<StandardDictionaryPO> dicts = objectMapper.readValue(JSONObject.toJSONString(dictArray), new com.fasterxml.jackson.core.type.TypeReference<List<StandardDictionaryPO>>() {});
        String currentIamToken = CurThreadInfoUtils.getIamToken();
        // Every imported row is assigned to the tenant of the current thread's IAM token.
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(currentIamToken);
        List<StandardDictionaryPO> standardDictionaryPOs = new ArrayList<>();
        // Imported rows are stored as approved standards ("Y", status "3") with team id "3", and
        // "commonSync" as creator and editor.
        for (StandardDictionaryPO dictTemp:dicts) {
            dictTemp.setStandard("Y");
            dictTemp.setAuditStatus("3");
            dictTemp.setTenantId(iamTenantInfo.getTenantId());
            dictTemp.setTeamId("3");
            dictTemp.setCreateBy("commonSync");
            dictTemp.setEditBy("commonSync");
            dictTemp.setCreateTime(DateUtil.date());
            dictTemp.setEditTime(DateUtil.date());
            standardDictionaryPOs.add(dictTemp);
        }
        // All rows are inserted in one batch and no exception is caught here, so any insert
        // failure reaches the caller after the remote fetch.
        standardDictionaryMapper.addBatch(standardDictionaryPOs);
        return "success";
    }

    @Override
    public IPage<StandardDictionaryPO> queryDictionaryPageableV2(ConditionPageableQueryDto conditionPageableQueryDto, String token) {
        JSONObject responseObj = tenantService.getTenantInfoByToken(token);
        String tenantId = responseObj.getString("tenantId");
        Integer pageIndex = conditionPageableQueryDto.getPageIndex();
        Integer pageSize = conditionPageableQueryDto.getPageSize();
        String condition = conditionPageableQueryDto.getCondition();
        String sourcePage = conditionPageableQueryDto.getSourcePage();
        String auditStatus = conditionPageableQueryDto.getAuditStatus();
        String standard = conditionPageableQueryDto.getStandard();
        // The condition is passed through SqlSpecialCharUtil before it reaches the mapper queries;
        // an empty condition is passed on unchanged.
        if (StringUtils.isNotEmpty(condition)) {
            condition=SqlSpecialCharUtil.escapeSqlSpecialChar(condition);
        }

        //多态判断
        String tenantTeamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());
        // The team id comes from the current thread's IAM token, while the tenant id above comes
        // from the token parameter.
        boolean innerIsv = DataStandardHelper.isInnerIsv(tenantTeamId);
        IPage result;
        // MyBatis-Plus Page takes the 1-based pageIndex as the current page.
        com.baomidou.mybatisplus.extension.plugins.pagination.Page<StandardDictionaryPO> page = new com.baomidou.mybatisplus.extension.plugins.pagination.Page<>(pageIndex, pageSize);
        // One of four mapper queries is chosen by the source page and the inner-ISV flag. The
        // "modelDriven" queries always pass audit status "3" and ignore the request's auditStatus
        // and standard filters.
        if ("modelDriven".equals(sourcePage)) {
            if (innerIsv) {
                result = standardDictionaryMapper.queryModelDrivenInnerISV(page,DataStandardHelper.getInnerIsvTeamId(),"3",condition);
            } else {
                result = standardDictionaryMapper.queryModelDrivenOuterISV(page,tenantId,DataStandardHelper.getInnerIsvTeamId(),"3",condition);
            }
        } else {
            if (innerIsv) {
                result = standardDictionaryMapper.queryInnerISV(page,DataStandardHelper.getInnerIsvTeamId(),auditStatus,condition,standard);
            } else {
                result = standardDictionaryMapper.queryOuterISV(page,tenantId,DataStandardHelper.getInnerIsvTeamId(),auditStatus,condition,standard);
            }
        }

        //查询出租户自己的状态为未通过待发布的非标准数据不要展示
        List<StandardDictionaryPO> records = result.getRecords();
        // For outer tenants on the model-driven page, rows with status "2" and standard "N" are
        // dropped after paging. The page totals stay as the mapper reported them, so a page can
        // hold fewer rows than pageSize.
        if ("modelDriven".equals(sourcePage) && !innerIsv) {
            List<StandardDictionaryPO> resultRecords = new ArrayList<>();
            if (CollUtil.isNotEmpty(records)) {
                for (StandardDictionaryPO record : records) {
                    String auditStatus1 = record.getAuditStatus();
                    String standard1 = record.getStandard();
                    if (StringUtils.isNotBlank(auditStatus1) && auditStatus1.equals("2") && StringUtils.isNotBlank(standard1) && standard1.equals("N")) {
                        continue;
                    }
                    resultRecords.add(record);
                }
                records = resultRecords;
            }
        }


        // The page's PO records are swapped for view objects on the same raw IPage before it is
        // returned.
        List<StandardDictionaryVO> standardDictionaryVOS = StandardValeUtils.queryResultConvert(records);
        result.setRecords(standardDictionaryVOS);
        return result;
    }

    @Override
    public void deleteDictionaryV2(List<String> keys, String token) {
        JSONObject responseObj = tenantService.getTenantInfoByToken(token);
        String tenantId = responseObj.getString("tenantId");
        // The approved-standard guard is matched on enum_key alone, across all tenants. If any
        // listed key is a "Y"/"3" row anywhere, the whole delete is refused and those rows'
        // dictionary keys are named in the message.
        QueryWrapper<StandardDictionaryPO> queryWrapper = new QueryWrapper<StandardDictionaryPO>()
                .in("enum_key",keys).eq("standard","Y").eq("audit_status","3");
        List<StandardDictionaryPO> dictionaryPOS = standardDictionaryMapper.selectList(queryWrapper);
        if (CollUtil.isNotEmpty(dictionaryPOS)){
            List<String> collect = dictionaryPOS.stream().map(item -> item.getKey()).collect(Collectors.toList());
            throw new BusinessException(String.join(",", collect) + "是审核通过的标准数据，不允许删除！");
        }
        // The delete itself is limited to the inner ISV team ids or to the caller's tenant, so
        // keys outside that scope are left untouched.
        QueryWrapper<StandardDictionaryPO> deleteWrapper = new QueryWrapper<StandardDictionaryPO>().in("enum_key", keys);
        // Here the team id is taken from the token parameter.
        if (DataStandardHelper.isInnerIsv(iamServiceApiHelper.getTenantTeamId(token))) {
            deleteWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId());
        } else {
            deleteWrapper.eq("tenant_id", tenantId);
        }
        standardDictionaryMapper.delete(deleteWrapper);
    }

    /**
     * Same lookup, flattening, code sort and localization steps as getDictByKey, on the row for
     * this key in the token's tenant.
     */
    @Override
    public List<RuntimeDictionaryDto> getDictByKeyV2(String key, String locale,String token){
        JSONObject responseObj = tenantService.getTenantInfoByToken(token);
        String tenantId = responseObj.getString("tenantId");
        StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("dictionary_key", key).eq("tenant_id", tenantId));
        if (standardDictionaryPO == null) {
            return new ArrayList<>();
        }
        List<RuntimeDictionaryDto> dictionaries = tileDictionaryToRuntimeV2(standardDictionaryPO);
        List<RuntimeDictionaryDto> re = dictionaries.stream().sorted(Comparator.comparing(RuntimeDictionaryDto::getCode)).collect(Collectors.toList());
        try {
            LanguageUtil.processLocaleLanguage(re,locale);
        }catch (Exception e){
            log.error(e.toString());
        }
        return re;
    }

    @Override
    public List<RuntimeDictionaryDto> getDictByEnumKeyV2(String enumKey, String locale, String token) {
        //末端接口,兼容前端传递战前缀
        if (enumKey.startsWith("athenaDev-")) {
            // replace removes every occurrence of the prefix, not only the leading one;
            // "athenaDev-abc" becomes "abc".
            enumKey = enumKey.replace("athenaDev-","");
        }
        // The enum_key lookup has no tenant condition and expects at most one matching row; none
        // gives an empty list.
        StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("enum_key", enumKey));
        if (standardDictionaryPO == null) {
            return new ArrayList<>();
        }
        List<RuntimeDictionaryDto> dictionaries = tileDictionaryToRuntimeV2(standardDictionaryPO);
        List<RuntimeDictionaryDto> re = dictionaries.stream().sorted(Comparator.comparing(RuntimeDictionaryDto::getCode)).collect(Collectors.toList());
        try {
            // Value and desc are localized from each entry's own lang map, with the current text
            // passed in as the last argument. If one entry throws, the error is logged and entries
            // already processed keep their new text.
            re.forEach(x ->{
                x.setValue(LanguageUtil.processLocaleLanguageByMap(x.getLang(),locale,"value",x.getValue()));
                x.setDesc(LanguageUtil.processLocaleLanguageByMap(x.getLang(),locale,"desc",x.getDesc()));
            });

        }catch (Exception e){
            log.error(e.toString());
        }
        return re;
    }

    @Override
    public StandardDictionaryPO getDictInfoByEnumKeyV2(String enumKey) {
        //末端接口,兼容前端传递战前缀
        if (enumKey.startsWith("athenaDev-")) {
            // Strips the prefix the same way as getDictByEnumKeyV2, so both accept prefixed and
            // plain enum keys.
            enumKey = enumKey.replace("athenaDev-","");
        }
        // Returns null when no row has this enum_key.
        StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("enum_key", enumKey));
        return standardDictionaryPO;
    }


    @Override
    public List<KeyValueDto> getSimpleDictionaryInfoV2(String locale, String token) {
        List<KeyValueDto> keyValue = new ArrayList<>();

        QueryWrapper queryWrapper = new QueryWrapper();
        // Same label format as getSimpleDictionaryInfo, built from every standard row of all
        // tenants, ordered by dictionary_key.
        queryWrapper.orderByAsc("dictionary_key");
        List<StandardDictionaryPO> standardDictionaryPOS = standardDictionaryMapper.selectList(queryWrapper);
        standardDictionaryPOS.forEach(dict -> {
            String key = dict.getKey();
            StringBuilder desc = new StringBuilder().append(key).append("(");

            // Values are stored as JSON text, so they are parsed into DictionaryValue objects
            // before the labels are built.
            List<DictionaryValue> values = StandardValeUtils.valuesConvert(dict.getValues());
            if (CollUtil.isNotEmpty(values)) {
                values.forEach(value -> {
                    Map<String, Map<String, String>> lang = value.getLang();
                    if (null!=lang.get("value") && StringUtils.isNotEmpty(lang.get("value").get(locale))) {
                        desc.append(lang.get("value").get(locale)).append("/");
                    } else {
                        desc.append(value.getValue()).append("/");
                    }
                });
            }

            String descStr = desc.toString();
            String descValue = (descStr.endsWith("/") ? descStr.substring(0, descStr.length() - 1) : descStr) + ")";

            // The pair's key is the row's enumKey, while the label text still starts with the
            // plain dictionary key.
            keyValue.add(new KeyValueDto().setKey(dict.getEnumKey()).setValue(descValue));
        });
        return keyValue;
    }

    /**
     * 依据ID获取字典详细信息
     */
    @Override
    public StandardDictionaryPO getSimpleDictionaryInfoById(Long dictionaryId) {
        // 检查是否为私有化部署
        PresetData presetDataObject = presetDataService.getPresetDataObject("isPrivatization");
        // Chooses the local table or the data center with the same "isPrivatization" rule as the
        // other lookups.
        boolean privatization = Boolean.valueOf(presetDataObject.getValue());
        // 是私有化部署，从本地数据库读取
        if (privatization) {
            // Locally, a missing row or a row with blank values both yield an empty
            // StandardDictionaryPO, so this method never returns null.
            StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("id", dictionaryId));
            if (null == standardDictionaryPO || StringUtils.isBlank(standardDictionaryPO.getValues())) {
                return new StandardDictionaryPO();
            }
            return standardDictionaryPO;
        }
        // Remotely, the lookup uses the id only; a null from queryByIdOreKey is replaced by an
        // empty object.
        StandardDictionaryPO standardDictionaryPO = this.queryByIdOreKey(dictionaryId, null);
        if (standardDictionaryPO == null) {
            return new StandardDictionaryPO();
        }
        return standardDictionaryPO;
    }

    @Override
    public List<RuntimeDictionaryDto> tileDictionaryToRuntimeV2(StandardDictionaryPO standardDictionaryPO) {
        List<RuntimeDictionaryDto> runtimeDictionary = new ArrayList<>();
        // Same flattening as tileDictionaryToRuntime, but the values come from the row's JSON
        // text. An empty parse gives a single entry holding only application and key.
        List<DictionaryValue> values = StandardValeUtils.valuesConvert(standardDictionaryPO.getValues());

        if (CollUtil.isEmpty(values)) {
            runtimeDictionary.add(new RuntimeDictionaryDto().setApplication(standardDictionaryPO.getApplication()).setKey(standardDictionaryPO.getKey()));
            return runtimeDictionary;
        }

        /*
         * 根据Code去重
         */
        List<String> codeList = new ArrayList<>();

        // Keeps the first value for each code and skips later repeats.
        for (DictionaryValue value : values) {
            if (codeList.contains(value.getCode())) {
                continue;
            } else {
                codeList.add(value.getCode());
            }

            RuntimeDictionaryDto temp = new RuntimeDictionaryDto();
            BeanUtils.copyProperties(value, temp);
            temp.setApplication(standardDictionaryPO.getApplication());
            temp.setKey(standardDictionaryPO.getKey());
            runtimeDictionary.add(temp);
        }

        return runtimeDictionary;
    }

    @Override
    public void updateStandardDictionaryV2(List<Map<String,Object>> keys,String standard,String token) {
        JSONObject responseObj = tenantService.getTenantInfoByToken(token);
        String tenantId = responseObj.getString("tenantId");
        String name = responseObj.getString("name");
        // Sets the standard flag on a batch of rows, each identified by a map holding "key" and
        // "tenantId". A missing map entry turns into the string "null" through String.valueOf.
        boolean innerIsv = DataStandardHelper.isInnerIsv(iamServiceApiHelper.getTenantTeamId(token));
        List<StandardDictionaryPO> standardDictionaryPOs = new ArrayList<>();
        // One selectCount runs per entry, and only for inner-ISV callers, because && skips the
        // query otherwise.
        for (Map<String, Object> key : keys) {
            StandardDictionaryPO standardDictionaryPO = new StandardDictionaryPO();
            standardDictionaryPO.setKey(String.valueOf(key.get("key")));
            String keyTenantId = String.valueOf(key.get("tenantId"));
            // The inner ISV manages its whole team's dictionaries; other tenants only their own.
            boolean teamDictionary = innerIsv && standardDictionaryMapper.selectCount(new QueryWrapper<StandardDictionaryPO>()
                    .eq("dictionary_key", standardDictionaryPO.getKey()).eq("tenant_id", keyTenantId)
                    .in("team_id", DataStandardHelper.getInnerIsvTeamId())) > 0;
            // For example, an inner-ISV caller naming key "k" of tenant T changes T's row when T
            // has "k" under an inner ISV team id; otherwise, and for every outer caller, the
            // caller's own tenant row is targeted.
            standardDictionaryPO.setTenantId(teamDictionary ? keyTenantId : tenantId);
            standardDictionaryPO.setEditBy(name);
            standardDictionaryPO.setEditTime(DateUtil.date());
            standardDictionaryPO.setStandard(standard);
            standardDictionaryPOs.add(standardDictionaryPO);
        }
        // Every entry carries only key, tenant, editor, edit time and standard; the mapper's batch
        // update applies them.
        standardDictionaryMapper.updateBatch(standardDictionaryPOs);
    }

    @Override
    public void migrate(String token) {
        log.info("开始下拉字典执行迁移操作");
        JSONObject responseObj = tenantService.getTenantInfoByToken(token);
        String tenantId = responseObj.getString("tenantId");
        String name = responseObj.getString("name");
        // Copies every legacy Mongo dictionary into the standard table under the token's tenant,
        // marked standard "Y".
        List<Dictionary> dictionarys = mongoMultiVersionsRepositoryDecorator.findAll(Dictionary.class);
        List<StandardDictionaryPO> standardDictionaryPOs = new ArrayList<>();
        for (Dictionary dictionary : dictionarys) {
            StandardDictionaryPO standardDictionaryPO = new StandardDictionaryPO();
            standardDictionaryPO.setKey(dictionary.getKey());
            standardDictionaryPO.setDescription(dictionary.getDescription());
            // Empty values or lang maps are left unset rather than stored as empty JSON.
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dictionary.getValues())) {
                standardDictionaryPO.setValues(JSON.toJSONString(dictionary.getValues()));
            }
            // Unlike addDictionaryV2, no enumKey, teamId or auditStatus is set on migrated rows.
            standardDictionaryPO.setStandard("Y");
            if (MapUtils.isNotEmpty(dictionary.getLang())) {
                standardDictionaryPO.setLang(JSON.toJSONString(dictionary.getLang()));
            }
            standardDictionaryPO.setApplication(dictionary.getApplication());
            standardDictionaryPO.setTenantId(tenantId);
            standardDictionaryPO.setCreateTime(DateUtil.date());
            standardDictionaryPO.setCreateBy(name);
            standardDictionaryPO.setEditBy(name);
            standardDictionaryPO.setEditTime(DateUtil.date());
            standardDictionaryPOs.add(standardDictionaryPO);
        }
        // All migrated rows are inserted in one batch, with no duplicate check beforehand.
        standardDictionaryMapper.addBatch(standardDictionaryPOs);
        log.info("下拉字典执行迁移操作,执行结束");
    }

    /**
     * <p>Description: 标准字典禁用检查</p>
     *
     * @param dictionaryKeysMap 字典id、key、tenantId
     * @return Map<被引用的key，可以禁用的key，非本租户的key>
     */
    @Override
    public Map<String, Object> disableCheck(List<Map<String, String>> dictionaryKeysMap,String token) {
        // Sorts the submitted ids into three groups. For example, id 1 (own tenant, unreferenced),
        // id 2 (own tenant, used by a word dictionary) and id 3 (other tenant) give success
        // [key1], referenced [key2] and nonTenant [key3]. Every map must hold a numeric "id", or
        // Long.valueOf throws.
        String tenantId = tenantService.getTenantByToken(token);
        List<Long> idList = new ArrayList<>();
        List<Long> nonTenant = new ArrayList<>();
        List<Long> total = new ArrayList<>();
        for (Map<String, String> data : dictionaryKeysMap) {
            idList.add(Long.valueOf(data.get("id")));
            total.add(Long.valueOf(data.get("id")));
            // The tenantId in each map is compared with the token's tenant through
            // StringUtils.equals, so a null on both sides counts as the same tenant.
            if (!StringUtils.equals(tenantId, data.get("tenantId"))) nonTenant.add(Long.valueOf(data.get("id")));
        }
        // Only the caller's own ids are checked for references.
        idList.removeAll(nonTenant);
        // removeReferencedIds edits idList in place and returns that same list, holding the
        // unreferenced ids.
        List<Long> ableIds = removeReferencedIds(idList);

        List<String> ables = new ArrayList<>();
        List<String> referenced = new ArrayList<>();
        List<String> nonTenantKeys = new ArrayList<>();
        // Removing both the disable-able ids and the foreign ids from total leaves exactly the
        // caller's ids that are referenced.
        total.removeAll(ableIds);
        total.removeAll(nonTenant);
        // Keys are mapped back through the same input maps, so a repeated id adds its key to a
        // group once per occurrence.
        for (Map<String, String> map : dictionaryKeysMap) {
            if (!CollectionUtils.isEmpty(ableIds) && ableIds.contains(Long.valueOf(map.get("id")))) ables.add(map.get("key"));
            if (!CollectionUtils.isEmpty(total) && total.contains(Long.valueOf(map.get("id")))) referenced.add(map.get("key"));
            if (!CollectionUtils.isEmpty(nonTenant) && nonTenant.contains(Long.valueOf(map.get("id")))) nonTenantKeys.add(map.get("key"));
        }
        Map<String,Object> result=new HashMap<>();
        result.put("referenced",referenced);
        result.put("success",ables);
        result.put("nonTenant",nonTenantKeys);
        return result;
    }

    /**
     * <p>Description: 禁用字典校验引用关系</p>
     */
    private List<Long> removeReferencedIds(List<Long> idList) {
        // An empty input returns a new list without querying the word dictionary table.
        if (CollectionUtils.isEmpty(idList)) return new ArrayList<>();
        List<Long> modelFieldRefIds = new ArrayList<>();
        //检验词典
        List<WordDictionaryManagePO> wordDictionaryReferencedIds =
                wordDictionaryManageMapper.selectList(new QueryWrapper<WordDictionaryManagePO>()
                        .in("relate_dictionary_id", idList));
        // Collects the dictionary ids that any word dictionary row points to through
        // relate_dictionary_id.
        List<Long> wordDicRefIds = new ArrayList<>();
        if (!CollectionUtils.isEmpty(wordDictionaryReferencedIds)) {
            wordDicRefIds = wordDictionaryReferencedIds.stream().map(WordDictionaryManagePO::getRelateDictionaryId).collect(Collectors.toList());
        }
        // The reference lists are merged and deduplicated before being subtracted.
        List<Long> allRef = Stream.of(modelFieldRefIds, wordDicRefIds).flatMap(Collection::stream).distinct().collect(Collectors.toList());
        // removeAll deletes every occurrence of a referenced id from the caller's list.
        idList.removeAll(allRef);
        return idList;
    }

    private QueryWrapper<StandardDictionaryPO> getQueryWrapper(String condition, String tenantId, String sourcePage, String serviceCode) {
        QueryWrapper<StandardDictionaryPO> queryWrapper = new QueryWrapper<>();
        // Outside the model-driven page, inner-ISV callers see rows of the inner ISV team ids.
        // Other callers see approved "Y" rows of those teams or any row of their own tenant,
        // grouped in one parenthesized condition.
        if (!"modelDriven".equals(sourcePage)) {
            String tenantTeamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());
            boolean innerIsv = DataStandardHelper.isInnerIsv(tenantTeamId);
            if (innerIsv) {
                queryWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId());
            } else {
                queryWrapper.and(qw -> qw.eq("standard", "Y").eq("team_id", DataStandardHelper.getInnerIsvTeamId()).or().eq("tenant_id", tenantId));
            }
        }
        if (StringUtils.isNotEmpty(condition)) {
            // A non-empty condition matches through LIKE on the key, the description or the raw
            // values column.
            queryWrapper.and(qw -> qw.like("dictionary_key", condition).or().like("description", condition).or().like("dictionary_values", condition));
        }
        // Newest edits come first.
        queryWrapper.orderByDesc("edit_time");
        return queryWrapper;
    }

    /**
     * Builds a condition for the given tenant's rows whose dictionary_key is one of the listed
     * keys.
     */
    private QueryWrapper<StandardDictionaryPO> getQueryExistWrapper(List<String> keys, String tenantId) {
        QueryWrapper<StandardDictionaryPO> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("tenant_id", tenantId).in("dictionary_key", keys);
        return queryWrapper;
    }
}
