/*
 * Keeps per-application synonym and keyword records in MongoDB and mirrors each change into a
 * search index through AssistantRhApiHelper. Callers pass the per-language word lists ("zh_CN",
 * "en_US", "zh_TW") as "/"-joined strings. exchangeStringToList or the merge in
 * addAssistantModelSynonym turns them into HashSets before they are written, and queryList and the
 * export read them back as Lists and join them again. Every Mongo write is followed by an index
 * upsert (executeEsUpdateData) or delete (executeEsDeleteData), whose index name and key field
 * depend on whether the record is of SYNONYM type. Export builds an xlsx from the same filter as
 * the list query, then uploads it and returns a share link.
 */
package com.drarenor.athena.asa.service.model.impl;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.asa.constant.SynonymType;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelSynonymAddDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelSynonymDeleteDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelSynonymQueryDto;
import com.drarenor.athena.asa.controller.model.dto.AssistantModelSynonymUpdateDto;
import com.drarenor.athena.asa.controller.model.dto.ExcelExportSynonymDto;
import com.drarenor.athena.asa.domain.model.AssistantModelSynonym;
import com.drarenor.athena.asa.http.AssistantRhApiHelper;
import com.drarenor.athena.asa.service.model.AssistantModelSynonymService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.utils.QueryUtils;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Spring service that holds no state of its own beyond the three injected collaborators, so every
 * call reads the current records from Mongo.
 */
@Slf4j
@Service
public class AssistantModelSynonymServiceImpl implements AssistantModelSynonymService {

    /**
     * Used for every read, count, insert, update and delete of Application and
     * AssistantModelSynonym documents.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Only exportSynonym uses this, to upload the generated workbook and get a share link for it.
     */
    @Autowired
    private DmcService dmcService;

    /**
     * Receives the JSON bodies built by executeEsUpdateData, executeEsDeleteData and
     * deleteAssistantModelSynonym.
     */
    @Autowired
    private AssistantRhApiHelper assistantRhApiHelper;

    @Override
    public void addAssistantModelSynonym(AssistantModelSynonymAddDto assistantModelSynonymAddDto) {
        String applicationCode = assistantModelSynonymAddDto.getApplication();
        Query query = QueryUtils.findByCode(applicationCode);
        Application application = mongoPrimaryRepositoryDecorator.findOne(query, Application.class);
        // Rejects an unknown application code before anything is written.
        if (Objects.isNull(application)) {
            throw new BusinessException("应用不存在");
        }
        // findOne returns at most one record for this application/type/proper-noun triple, and
        // that record decides between the merge path and the insert path below.
        Query queryProperNoun = QueryUtils.findByAppCodeAndTypeAndProperNoun(applicationCode, assistantModelSynonymAddDto.getSynonymType(), assistantModelSynonymAddDto.getProperNoun());
        AssistantModelSynonym oldModelSynonym = mongoPrimaryRepositoryDecorator.findOne(queryProperNoun, AssistantModelSynonym.class);
        // Both branches set esLang to the lang map that was just written. The index call after the
        // branches also takes the DTO's description, type and proper noun exactly as given, even
        // on the merge path.
        Map<String, Map<String, Object>> esLang;
        if (Objects.nonNull(oldModelSynonym)) {
            String synonymWord = oldModelSynonym.getSynonymWord();
            Map<String, Map<String, Object>> lang = oldModelSynonym.getLang();
            // The stored lang is rebuilt from scratch, with the stored properNoun plus the
            // synonymWord and description chosen below. The whole "lang" field is then replaced,
            // so any other stored lang key is dropped.
            Map<String, Map<String, Object>> newLang = new HashMap<>();
            newLang.put("properNoun", lang.get("properNoun"));
            String applySynonymWord = assistantModelSynonymAddDto.getSynonymWord();
            // A blank incoming synonymWord leaves both the plain field and the stored lang word
            // lists as they were.
            if (StringUtils.isNotBlank(applySynonymWord)) {
                // The stored record has words but the DTO gives no per-language map, so the stored
                // lists are kept and the incoming plain string is ignored.
                if (StringUtils.isNotBlank(synonymWord) && Objects.isNull(assistantModelSynonymAddDto.getLang().get("synonymWord"))) {
                    newLang.put("synonymWord", lang.get("synonymWord"));
                } else if (StringUtils.isNotBlank(synonymWord)) {
                    String applySynonymWordCN = (String) assistantModelSynonymAddDto.getLang().get("synonymWord").get("zh_CN");
                    String applySynonymWordEN = (String) assistantModelSynonymAddDto.getLang().get("synonymWord").get("en_US");
                    String applySynonymWordTW = (String) assistantModelSynonymAddDto.getLang().get("synonymWord").get("zh_TW");
                    Set<String> synonymWordSet = Arrays.stream(synonymWord.split("/")).collect(Collectors.toSet());
                    // Lang values read back from Mongo are Lists, so they are copied into sets for
                    // the union.
                    Set<String> synonymWordCNSet = new HashSet<>((List<String>) lang.get("synonymWord").get("zh_CN"));
                    Set<String> synonymWordENSet = new HashSet<>((List<String>) lang.get("synonymWord").get("en_US"));
                    Set<String> synonymWordTWSet = new HashSet<>((List<String>) lang.get("synonymWord").get("zh_TW"));
                    Set<String> applySynonymWordSet = Arrays.stream(applySynonymWord.split("/")).collect(Collectors.toSet());
                    Set<String> applySynonymWordCNSet = Arrays.stream(applySynonymWordCN.split("/")).collect(Collectors.toSet());
                    Set<String> applySynonymWordENSet = Arrays.stream(applySynonymWordEN.split("/")).collect(Collectors.toSet());
                    Set<String> applySynonymWordTWSet = Arrays.stream(applySynonymWordTW.split("/")).collect(Collectors.toSet());
                    synonymWordSet.addAll(applySynonymWordSet);
                    synonymWordCNSet.addAll(applySynonymWordCNSet);
                    synonymWordENSet.addAll(applySynonymWordENSet);
                    synonymWordTWSet.addAll(applySynonymWordTWSet);
                    // The plain field is rejoined from a HashSet, so word order after a merge is
                    // not kept. "a/b" merged with "c" may come back as "c/a/b".
                    oldModelSynonym.setSynonymWord(String.join("/", synonymWordSet));
                    Map<String, Object> synonymWordMap = new HashMap<>();
                    // The map holds HashSets, not Lists, which is the form executeEsUpdateData
                    // reads directly.
                    synonymWordMap.put("zh_CN", synonymWordCNSet);
                    synonymWordMap.put("en_US", synonymWordENSet);
                    synonymWordMap.put("zh_TW", synonymWordTWSet);
                    newLang.put("synonymWord", synonymWordMap);
                } else {
                    // The stored plain field is blank, so the incoming words replace it. If the
                    // DTO has no per-language map, nothing is set here and the rewritten lang ends
                    // up with no synonymWord entry.
                    Map<String, Object> synonymWordMap = assistantModelSynonymAddDto.getLang().get("synonymWord");
                    if (Objects.nonNull(synonymWordMap)) {
                        Map<String, Object> newSynonymWordMap = exchangeStringToList(synonymWordMap);
                        newLang.put("synonymWord", newSynonymWordMap);
                        oldModelSynonym.setSynonymWord(assistantModelSynonymAddDto.getSynonymWord());
                    }
                }
            } else {
                // This reuses the stored Lists, so executeEsUpdateData takes its copying branch
                // for this map.
                newLang.put("synonymWord", oldModelSynonym.getLang().get("synonymWord"));
            }
            //描述
            Update update = new Update();
            // Unlike the words, the description is overwritten, not merged.
            if (StringUtils.isNotBlank(assistantModelSynonymAddDto.getDescription())) {
                update.set("description", assistantModelSynonymAddDto.getDescription());
                // A non-blank description updates the plain field and the multilingual description
                // from the DTO, keeping the stored lang when the DTO carries none.
                Map<String, Object> applyDescriptionLang = assistantModelSynonymAddDto.getLang().get("description");
                newLang.put("description", Objects.nonNull(applyDescriptionLang) ? applyDescriptionLang : lang.get("description"));
            } else {
                // A blank description clears the plain field and all three language texts to empty
                // strings.
                update.set("description", "");
                newLang.put("description", JSON.parseObject("{\"zh_CN\": \"\", \"en_US\": \"\", \"zh_TW\": \"\"}"));
            }
            // The update targets the found record by its code, so only that one document changes.
            Query querySynonymCode = QueryUtils.findBySynonymCode(oldModelSynonym.getSynonymCode());
            // This is either the merged or replaced string from the branches above or the
            // unchanged stored value.
            update.set("synonymWord", oldModelSynonym.getSynonymWord());
            update.set("lang", newLang);
            mongoPrimaryRepositoryDecorator.updateFirst(querySynonymCode, update, AssistantModelSynonym.class);
            esLang = newLang;
        } else {
            // No record matches, so a new one is inserted under a fresh random UUID code.
            AssistantModelSynonym newSynonym = new AssistantModelSynonym();
            newSynonym.setSynonymCode(UUID.randomUUID().toString());
            newSynonym.setApplication(applicationCode);
            newSynonym.setSynonymType(assistantModelSynonymAddDto.getSynonymType());
            newSynonym.setProperNoun(assistantModelSynonymAddDto.getProperNoun());
            newSynonym.setSynonymWord(assistantModelSynonymAddDto.getSynonymWord());
            newSynonym.setDescription(assistantModelSynonymAddDto.getDescription());
            // The DTO's lang map object itself becomes the record's lang, so the synonymWord
            // replacement below also changes the DTO's map.
            newSynonym.setLang(assistantModelSynonymAddDto.getLang());
            Map<String, Object> synonymWordMap = assistantModelSynonymAddDto.getLang().get("synonymWord");
            if (Objects.nonNull(synonymWordMap)) {
                Map<String, Object> newSynonymWordMap = exchangeStringToList(synonymWordMap);
                newSynonym.getLang().remove("synonymWord");
                newSynonym.getLang().put("synonymWord", newSynonymWordMap);
            }
            mongoPrimaryRepositoryDecorator.save(newSynonym);
            esLang = newSynonym.getLang();
        }
        //执行es入库
        executeEsUpdateData(applicationCode, assistantModelSynonymAddDto.getDescription(), assistantModelSynonymAddDto.getSynonymType(), assistantModelSynonymAddDto.getProperNoun(), esLang);
    }

    /**
     * Builds a single-entry upsert request for one record. SYNONYM records go to
     * "clu_ie_app_words", keyed by standard_name with a synonyms list. Every other type goes to
     * "clu_ie_keywords", keyed by intent with a keyword list.
     */
    private void executeEsUpdateData(String applicationCode, String description, String synonymType, String properNoun, Map<String, Map<String, Object>> esLang) {
        JSONObject requestParam = new JSONObject();
        if (SynonymType.SYNONYM.getType().equals(synonymType)) {
            requestParam.put("index_name", "clu_ie_app_words");
        } else {
            requestParam.put("index_name", "clu_ie_keywords");
        }
        List<JSONObject> updateDatas = new ArrayList<>();
        JSONObject updateData = new JSONObject();
        updateData.put("assistant_id", applicationCode);
        Set<String> totalLangSet = new HashSet<>();
        // With no synonymWord entry, an empty word set is still sent, so the entry is written with
        // no words.
        if (Objects.nonNull(esLang.get("synonymWord"))) {
            Set<String> zhTW;
            Set<String> enUS;
            Set<String> zhCN;
            // Only zh_CN is checked, so all three languages must share one representation. The
            // merge path and exchangeStringToList produce HashSets. Lang maps read back from
            // Mongo, such as the stored one that addAssistantModelSynonym reuses, still hold Lists
            // and take the copying branch.
            if (esLang.get("synonymWord").get("zh_CN") instanceof HashSet) {
                zhTW = (Set<String>) esLang.get("synonymWord").get("zh_TW");
                enUS = (Set<String>) esLang.get("synonymWord").get("en_US");
                zhCN = (Set<String>) esLang.get("synonymWord").get("zh_CN");
            } else {
                zhTW = new HashSet<>((List<String>) esLang.get("synonymWord").get("zh_TW"));
                enUS = new HashSet<>((List<String>) esLang.get("synonymWord").get("en_US"));
                zhCN = new HashSet<>((List<String>) esLang.get("synonymWord").get("zh_CN"));
            }
            // The three languages are flattened into one deduplicated set. For example, zh_CN {a,
            // b}, en_US {x} and zh_TW {a} send {a, b, x}.
            totalLangSet.addAll(zhTW);
            totalLangSet.addAll(enUS);
            totalLangSet.addAll(zhCN);
        }
        if (SynonymType.SYNONYM.getType().equals(synonymType)) {
            updateData.put("standard_name", properNoun);
            updateData.put("synonyms", totalLangSet);
        } else {
            updateData.put("intent", properNoun);
            updateData.put("keyword", totalLangSet);
        }
        updateData.put("description", description);
        // The entity_type label follows the same SYNONYM-or-other split as the index name.
        updateData.put("entity_type", SynonymType.SYNONYM.getType().equals(synonymType) ? "维度" : "目标");
        updateDatas.add(updateData);
        requestParam.put("upsert_data", updateDatas);
        assistantRhApiHelper.writeEsUpdateData(requestParam);
    }

    @Override
    public void modifyAssistantModelSynonym(AssistantModelSynonymUpdateDto updateDto) {
        String synonymCode = updateDto.getSynonymCode();
        Query query = QueryUtils.findBySynonymCode(synonymCode);
        AssistantModelSynonym assistantModelSynonym = mongoPrimaryRepositoryDecorator.findOne(query, AssistantModelSynonym.class);
        // An unknown synonym code fails before any write.
        if (Objects.isNull(assistantModelSynonym)) {
            throw new BusinessException("同义词不存在");
        }
        Update update = new Update();
        // These are set exactly as given, so a null or blank DTO value replaces the stored one.
        update.set("synonymWord", updateDto.getSynonymWord());
        update.set("description", updateDto.getDescription());
        // The DTO's lang map must be non-null. A missing synonymWord map is allowed, and then lang
        // is written without word lists.
        Map<String, Object> synonymWordMap = updateDto.getLang().get("synonymWord");
        if (Objects.nonNull(synonymWordMap)) {
            Map<String, Object> newSynonymWordMap = exchangeStringToList(synonymWordMap);
            // The DTO's own lang map is rewritten in place. The ES call below reads this
            // same map, so it gets the split sets and not the raw "/" strings.
            updateDto.getLang().remove("synonymWord");
            updateDto.getLang().put("synonymWord", newSynonymWordMap);
        }
        // The whole stored "lang" field is replaced, so any key absent from the DTO's map, such as
        // properNoun, is no longer stored.
        update.set("lang", updateDto.getLang());
        mongoPrimaryRepositoryDecorator.updateFirst(query, update, AssistantModelSynonym.class);
        executeEsUpdateData(assistantModelSynonym.getApplication(), updateDto.getDescription(), assistantModelSynonym.getSynonymType(), assistantModelSynonym.getProperNoun(), updateDto.getLang());
    }

    /**
     * Turns a per-language map of "/"-joined strings into per-language HashSets. The result always
     * has exactly the keys zh_CN, en_US and zh_TW, and any other input key is ignored.
     */
    @NotNull
    private Map<String, Object> exchangeStringToList(Map<String, Object> synonymWordMap) {
        Map<String, Object> newSynonymWordMap = new HashMap<>();
        // Splits on "/" into a HashSet, so "a/b/a" becomes {a, b}. An empty string gives {""}, and
        // a missing language key becomes the one word "null" through String.valueOf. The HashSet
        // type is what executeEsUpdateData tests for.
        newSynonymWordMap.put("zh_CN", Sets.newHashSet(String.valueOf(synonymWordMap.get("zh_CN")).split("/")));
        newSynonymWordMap.put("en_US", Sets.newHashSet(String.valueOf(synonymWordMap.get("en_US")).split("/")));
        newSynonymWordMap.put("zh_TW", Sets.newHashSet(String.valueOf(synonymWordMap.get("zh_TW")).split("/")));
        return newSynonymWordMap;
    }


    @Override
    public void deleteAssistantModelSynonym(AssistantModelSynonymDeleteDto assistantModelSynonymDeleteDto) {
        List<String> synonymCodes = assistantModelSynonymDeleteDto.getSynonymCode();
        Query query = QueryUtils.findBySynonymCodes(synonymCodes);
        // The records are read before they are deleted, because their application and proper noun
        // are needed to build the index delete request.
        List<AssistantModelSynonym> assistantModelSynonymList = mongoPrimaryRepositoryDecorator.find(query, AssistantModelSynonym.class);
        mongoPrimaryRepositoryDecorator.delete(query, AssistantModelSynonym.class);
        //执行es数据删除
        if (CollectionUtils.isNotEmpty(assistantModelSynonymList)) {
            //一定是同一种类型
            AssistantModelSynonym modelSynonym = assistantModelSynonymList.get(0);
            //es数据删除
            JSONObject requestParam = new JSONObject();
            // The first record's type picks both the index and the key field for every record in
            // the batch.
            if (SynonymType.SYNONYM.getType().equals(modelSynonym.getSynonymType())) {
                requestParam.put("index_name", "clu_ie_app_words");
            } else {
                requestParam.put("index_name", "clu_ie_keywords");
            }
            List<JSONObject> deleteDatas = new ArrayList<>();
            for (AssistantModelSynonym assistantModelSynonym : assistantModelSynonymList) {
                JSONObject deleteData = new JSONObject();
                // Each entry uses its own record's application, so the codes may span applications
                // but not types.
                deleteData.put("assistant_id", assistantModelSynonym.getApplication());
                if (SynonymType.SYNONYM.getType().equals(modelSynonym.getSynonymType())) {
                    deleteData.put("standard_name", assistantModelSynonym.getProperNoun());
                } else {
                    deleteData.put("intent", assistantModelSynonym.getProperNoun());
                }
                deleteDatas.add(deleteData);
            }
            requestParam.put("delete_data", deleteDatas);
            assistantRhApiHelper.writeEsDeleteData(requestParam);
        }
    }

    @Override
    public ResultBean queryList(AssistantModelSynonymQueryDto assistantModelSynonymQueryDto) {
        String applicationCode = assistantModelSynonymQueryDto.getApplication();
        //参数校验
        Query queryApplication = QueryUtils.findByCode(applicationCode);
        Application application = mongoPrimaryRepositoryDecorator.findOne(queryApplication, Application.class);
        if (Objects.isNull(application)) {
            // An unknown application code fails before any query runs.
            throw new BusinessException("应用不存在");
        }
        //组装返回数据
        ResultBean<Object> success = ResultBean.success();
        Integer pageIndex = assistantModelSynonymQueryDto.getPageIndex();
        Integer pageSize = assistantModelSynonymQueryDto.getPageSize();
        Criteria criteria = getQuerySynonymListListCriteria(assistantModelSynonymQueryDto);
        Query query = new Query(criteria);
        // The count runs before paging is applied, so totalCount covers every match and not just
        // this page.
        long totalCount = mongoPrimaryRepositoryDecorator.count(query, AssistantModelSynonym.class);
        // pageIndex is 1-based. For example, pageIndex 3 with pageSize 20 becomes page 2, which
        // skips 40 documents. Spring's PageRequest.of rejects a page below zero or a size below
        // one, so pageIndex and pageSize must both be at least 1.
        Pageable pageable = PageRequest.of(pageIndex - 1, pageSize);
        query.with(pageable);
        List<AssistantModelSynonym> assistantModelSynonymList = mongoPrimaryRepositoryDecorator.find(query, AssistantModelSynonym.class);
        // The conversion changes only the returned objects, and nothing is saved back.
        for (AssistantModelSynonym assistantModelSynonym : assistantModelSynonymList) {
            Map<String, Object> synonymWord = assistantModelSynonym.getLang().get("synonymWord");
            if (Objects.nonNull(synonymWord)) {
                Map<String, Object> newSynonymWordMap = new HashMap<>();
                // Records read from Mongo hold these lists as Lists, unlike the HashSets built
                // before writing.
                List<String> zhCnList = (List<String>) synonymWord.get("zh_CN");
                List<String> zhTwList = (List<String>) synonymWord.get("zh_TW");
                List<String> enUsList = (List<String>) synonymWord.get("en_US");
                newSynonymWordMap.put("zh_CN", String.join("/", zhCnList));
                newSynonymWordMap.put("zh_TW", String.join("/", zhTwList));
                newSynonymWordMap.put("en_US", String.join("/", enUsList));
                assistantModelSynonym.getLang().remove("synonymWord");
                assistantModelSynonym.getLang().put("synonymWord", newSynonymWordMap);
            }
        }
        success.setPageIndex(pageIndex);
        success.setPageSize(pageSize);
        success.setTotalCount(totalCount);
        success.setData(assistantModelSynonymList);
        return success;
    }

    @NotNull
    private Criteria getQuerySynonymListListCriteria(AssistantModelSynonymQueryDto assistantModelSynonymQueryDto) {
        Criteria criteria = Criteria.where("application").is(assistantModelSynonymQueryDto.getApplication());
        List<Criteria> criterias = new ArrayList<>();
        if (StringUtils.isNotBlank(assistantModelSynonymQueryDto.getDescription())) {
            Criteria descriptionCriteria = new Criteria();
            String description = assistantModelSynonymQueryDto.getDescription();
            // Pattern.quote makes the user text literal. For example, "a.b" matches only the three
            // characters a, dot and b, and "ab" also matches "xABy".
            Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(description) + ".*$", Pattern.CASE_INSENSITIVE);
            descriptionCriteria.orOperator(Criteria.where("lang.description.zh_CN").regex(patternCode),
                    Criteria.where("lang.description.zh_TW").regex(patternCode),
                    Criteria.where("lang.description.en_US").regex(patternCode));
            criterias.add(descriptionCriteria);
        }
        //根据类型处理不同的搜索框
        if (SynonymType.SYNONYM.getType().equals(assistantModelSynonymQueryDto.getSynonymType())) {
            String searchWord = assistantModelSynonymQueryDto.getSearchWord();
            if (StringUtils.isNotBlank(searchWord)) {
                Criteria searchWordCriteria = new Criteria();
                Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(searchWord) + ".*$", Pattern.CASE_INSENSITIVE);
                // Against a stored array such as lang.synonymWord.zh_CN, a Mongo regex matches
                // when any element matches.
                searchWordCriteria.orOperator(Criteria.where("lang.properNoun.zh_CN").regex(patternCode),
                        Criteria.where("lang.properNoun.zh_TW").regex(patternCode),
                        Criteria.where("lang.properNoun.en_US").regex(patternCode),
                        Criteria.where("lang.synonymWord.zh_CN").regex(patternCode),
                        Criteria.where("lang.synonymWord.zh_TW").regex(patternCode),
                        Criteria.where("lang.synonymWord.en_US").regex(patternCode));
                criterias.add(searchWordCriteria);
            }
        } else if (SynonymType.KEYWORD.getType().equals(assistantModelSynonymQueryDto.getSynonymType())) {
            if (StringUtils.isNotBlank(assistantModelSynonymQueryDto.getIntent())) {
                String intent = assistantModelSynonymQueryDto.getIntent();
                Criteria intentCriteria = new Criteria();
                Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(intent) + ".*$", Pattern.CASE_INSENSITIVE);
                intentCriteria.orOperator(Criteria.where("lang.properNoun.zh_CN").regex(patternCode),
                        Criteria.where("lang.properNoun.zh_TW").regex(patternCode),
                        Criteria.where("lang.properNoun.en_US").regex(patternCode));
                criterias.add(intentCriteria);
            }
            if (StringUtils.isNotBlank(assistantModelSynonymQueryDto.getKeyword())) {
                String keyword = assistantModelSynonymQueryDto.getKeyword();
                Criteria keywordCriteria = new Criteria();
                Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(keyword) + ".*$", Pattern.CASE_INSENSITIVE);
                keywordCriteria.orOperator(Criteria.where("lang.synonymWord.zh_CN").regex(patternCode),
                        Criteria.where("lang.synonymWord.zh_TW").regex(patternCode),
                        Criteria.where("lang.synonymWord.en_US").regex(patternCode));
                criterias.add(keywordCriteria);
            }
        }
        // The type match is added unconditionally, so criterias is never empty and andOperator is
        // always applied.
        criterias.add(Criteria.where("synonymType").is(assistantModelSynonymQueryDto.getSynonymType()));
        if (CollectionUtils.isNotEmpty(criterias)) {
            criteria.andOperator(criterias.toArray(new Criteria[0]));
        }
        return criteria;
    }

    @Override
    public String exportSynonym(AssistantModelSynonymQueryDto assistantModelSynonymQueryDto, String locale) {
        String applicationCode = assistantModelSynonymQueryDto.getApplication();
        //参数校验
        Query queryApplication = QueryUtils.findByCode(applicationCode);
        Application application = mongoPrimaryRepositoryDecorator.findOne(queryApplication, Application.class);
        if (Objects.isNull(application)) {
            throw new BusinessException("应用不存在");
        }
        //声明
        String url = null;
        //条件
        Criteria criteria = getQuerySynonymListListCriteria(assistantModelSynonymQueryDto);
        Query query = new Query(criteria);
        // Only the first 9999 matching records are exported, and any beyond that are left out.
        Pageable pageable = PageRequest.of(0, 9999);
        query.with(pageable);
        List<AssistantModelSynonym> assistantModelSynonymList = mongoPrimaryRepositoryDecorator.find(query, AssistantModelSynonym.class);
        if (CollectionUtils.isEmpty(assistantModelSynonymList)) {
            // The message is in Traditional Chinese for "zh_TW" and in Simplified Chinese for any
            // other locale.
            String errorMessage = "zh_TW".equals(locale) ? "導出內容不存在，請重新選擇" : "导出内容不存在，请重新选择";
            throw new BusinessException(errorMessage);
        }
        //数据准备
        File tempFile = null;
        List<ExcelExportSynonymDto> excelExportSynonymDtoList = new ArrayList<>();
        for (AssistantModelSynonym assistantModelSynonym : assistantModelSynonymList) {
            generateExportData(locale, assistantModelSynonym, excelExportSynonymDtoList);
        }
        if (CollectionUtils.isNotEmpty(excelExportSynonymDtoList)) {
            log.info("下载的数据条数:{}", excelExportSynonymDtoList.size());
        }
        try {
            String fileName;
            // The filter fixes the synonym type, so the first record's type stands for the whole
            // export.
            if (assistantModelSynonymList.get(0).getSynonymType().equals(SynonymType.KEYWORD.getType())) {
                fileName = "zh_TW".equals(locale) ? "關鍵詞導出" : "关键词导出";
            } else {
                fileName = "zh_TW".equals(locale) ? "同義詞導出" : "同义词导出";
            }
            String sheetName = "synonym";
            List<List<String>> sheetHeader = new ArrayList<>();
            // The header columns come from the query's type and the locale, three single-cell
            // columns in all.
            setExcelHeader(assistantModelSynonymQueryDto, locale, sheetHeader);
            tempFile = FileUtil.file(File.createTempFile(fileName, ".xlsx"));
            // EasyExcel treats each inner list of sheetHeader as one column's header rows and
            // writes one row per DTO in the list.
            EasyExcelFactory.write(tempFile)
                    .head(sheetHeader)
                    .inMemory(Boolean.TRUE)
                    .sheet(sheetName)
                    .doWrite(excelExportSynonymDtoList);
            // The temp file has to be written completely before the upload, since the upload reads
            // it from disk.
            String fileId = dmcService.uploadFile2Dmc(tempFile);
            url = dmcService.shareFile(fileId);
        } catch (Exception e) {
            log.error("exportCorpus error", e);
        } finally {
            if (tempFile != null) {
                // The temp file is removed once this method is done with it.
                FileUtil.del(tempFile);
            }
        }
        return url;
    }

    @Override
    public void deleteAssistantModelSynonymByApplicationCode(String applicationCode) {
        //先删除ES
        //删除关键词
        Query keyWordQuery = QueryUtils.findAllSynonymByAssistantCode(applicationCode, SynonymType.KEYWORD.getType());
        List<AssistantModelSynonym> keyWordList = mongoPrimaryRepositoryDecorator.find(keyWordQuery, AssistantModelSynonym.class);
        List<String> keyWords = keyWordList.stream().map(AssistantModelSynonym::getProperNoun).collect(Collectors.toList());
        // An empty list sends no index request at all.
        if (CollectionUtils.isNotEmpty(keyWords)) {
            executeEsDeleteData(applicationCode, SynonymType.KEYWORD.getType(), keyWords);
        }
        //删除维度
        Query synonymQuery = QueryUtils.findAllSynonymByAssistantCode(applicationCode, SynonymType.SYNONYM.getType());
        List<AssistantModelSynonym> synonymList = mongoPrimaryRepositoryDecorator.find(synonymQuery, AssistantModelSynonym.class);
        List<String> synonyms = synonymList.stream().map(AssistantModelSynonym::getProperNoun).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(synonyms)) {
            executeEsDeleteData(applicationCode, SynonymType.SYNONYM.getType(), synonyms);
        }
        // The final delete uses an application-only query, separate from the two typed lookups
        // above.
        Query query = QueryUtils.findByApplication(applicationCode);
        mongoPrimaryRepositoryDecorator.delete(query, AssistantModelSynonym.class);
    }

    /**
     * Adds one export row for a record. The locale "zh_TW" takes the zh_TW texts, and any other
     * locale, including "en_US" or null, takes the zh_CN texts.
     */
    private void generateExportData(String locale, AssistantModelSynonym assistantModelSynonym, List<ExcelExportSynonymDto> excelExportSynonymDtoList) {
        Map<String, Map<String, Object>> lang = assistantModelSynonym.getLang();
        Map<String, Object> properNounLang = lang.get("properNoun");
        Map<String, Object> synonymWordLang = lang.get("synonymWord");
        Map<String, Object> descriptionLang = lang.get("description");
        String properNoun, description, synonymWord;
        if ("zh_TW".equals(locale)) {
            // The record must have a lang.properNoun map. A missing language key becomes the text
            // "null" through String.valueOf.
            properNoun = String.valueOf(properNounLang.get("zh_TW"));
            if (Objects.nonNull(descriptionLang)) {
                description = String.valueOf(descriptionLang.get("zh_TW"));
            } else {
                description = "";
            }
            // Missing description or word maps give empty cells. Stored word lists are joined with
            // "/", so ["a","b"] becomes "a/b".
            if (Objects.nonNull(synonymWordLang)) {
                List<String> synonymWordLangList = (List<String>) synonymWordLang.get("zh_TW");
                synonymWord = String.join("/", synonymWordLangList);
            } else {
                synonymWord = "";
            }
        } else {
            properNoun = String.valueOf(properNounLang.get("zh_CN"));
            if (Objects.nonNull(descriptionLang)) {
                description = String.valueOf(descriptionLang.get("zh_CN"));
            } else {
                description = "";
            }
            if (Objects.nonNull(synonymWordLang)) {
                List<String> synonymWordLangList = (List<String>) synonymWordLang.get("zh_CN");
                synonymWord = String.join("/", synonymWordLangList);
            } else {
                synonymWord = "";
            }
        }
        ExcelExportSynonymDto excelExportSynonymDto = new ExcelExportSynonymDto();
        excelExportSynonymDto.setProperNoun(properNoun);
        excelExportSynonymDto.setDescription(description);
        excelExportSynonymDto.setSynonymWord(synonymWord);
        excelExportSynonymDtoList.add(excelExportSynonymDto);
    }

    /**
     * Fills sheetHeader with three columns, proper noun, words and description. Their labels
     * depend on whether the query type is SYNONYM and on whether the locale is "zh_TW", which
     * gives Traditional Chinese, or anything else, which gives Simplified Chinese.
     */
    private void setExcelHeader(AssistantModelSynonymQueryDto assistantModelSynonymQueryDto, String locale, List<List<String>> sheetHeader) {
        if ("zh_TW".equals(locale)) {
            if (SynonymType.SYNONYM.getType().equals(assistantModelSynonymQueryDto.getSynonymType())) {
                sheetHeader.add(Arrays.asList("標準詞"));
                sheetHeader.add(Arrays.asList("同義詞"));
            } else {
                sheetHeader.add(Arrays.asList("意圖"));
                sheetHeader.add(Arrays.asList("關鍵詞"));
            }
            sheetHeader.add(Arrays.asList("描述"));
        } else {
            if (SynonymType.SYNONYM.getType().equals(assistantModelSynonymQueryDto.getSynonymType())) {
                sheetHeader.add(Arrays.asList("标准词"));
                sheetHeader.add(Arrays.asList("同义词"));
            } else {
                sheetHeader.add(Arrays.asList("意图"));
                sheetHeader.add(Arrays.asList("关键词"));
            }
            sheetHeader.add(Arrays.asList("描述"));
        }
    }

    @Override
    public void modifyKeywordProperNoun(String applicationCode, String originalProperNoun, String newProperNoun, Map<String, MultiLanguageDTO> lang) {
        Query queryProperNoun = QueryUtils.findByAppCodeAndTypeAndProperNoun(applicationCode, SynonymType.KEYWORD.getType(), originalProperNoun);
        AssistantModelSynonym oldModelSynonym = mongoPrimaryRepositoryDecorator.findOne(queryProperNoun, AssistantModelSynonym.class);
        if (oldModelSynonym != null) {
            //更新Mongo
            Query querySynonymCode = QueryUtils.findBySynonymCode(oldModelSynonym.getSynonymCode());
            Map<String, Object> properNounLang = new HashMap<>();
            // The three language names come from lang's "name" entry and replace lang.properNoun.
            properNounLang.put("zh_CN", lang.get("name").getZh_CN());
            properNounLang.put("en_US", lang.get("name").getEn_US());
            properNounLang.put("zh_TW", lang.get("name").getZh_TW());
            Update update = new Update();
            update.set("properNoun", newProperNoun);
            // The dotted path replaces only lang.properNoun, so the record's other lang entries
            // stay as stored.
            update.set("lang.properNoun", properNounLang);
            mongoPrimaryRepositoryDecorator.updateFirst(querySynonymCode, update, AssistantModelSynonym.class);
            //删除ES老的意图，再更新ES
            executeEsDeleteData(applicationCode, SynonymType.KEYWORD.getType(), Arrays.asList(originalProperNoun));
            // The in-memory copy is brought in line with what was just written, because it is what
            // the index upsert sends.
            oldModelSynonym.getLang().put("properNoun", properNounLang);
            // Stored Lists are swapped for HashSets in place, so executeEsUpdateData takes its
            // direct branch.
            if (Objects.nonNull(oldModelSynonym.getLang().get("synonymWord"))) {
                Set<String> synonymWordCNSet = new HashSet<>((List<String>) oldModelSynonym.getLang().get("synonymWord").get("zh_CN"));
                Set<String> synonymWordENSet = new HashSet<>((List<String>) oldModelSynonym.getLang().get("synonymWord").get("en_US"));
                Set<String> synonymWordTWSet = new HashSet<>((List<String>) oldModelSynonym.getLang().get("synonymWord").get("zh_TW"));
                oldModelSynonym.getLang().get("synonymWord").put("zh_CN", synonymWordCNSet);
                oldModelSynonym.getLang().get("synonymWord").put("en_US", synonymWordENSet);
                oldModelSynonym.getLang().get("synonymWord").put("zh_TW", synonymWordTWSet);
            }
            // The description comes from the stored record, because this call carries no new
            // description.
            executeEsUpdateData(applicationCode, oldModelSynonym.getDescription(), SynonymType.KEYWORD.getType(), newProperNoun, oldModelSynonym.getLang());
        }
    }

    @Override
    public void deleteKeywordByProperNoum(String applicationCode, String properNoun) {
        Query queryProperNoun = QueryUtils.findByAppCodeAndTypeAndProperNoun(applicationCode, SynonymType.KEYWORD.getType(), properNoun);
        AssistantModelSynonym oldModelSynonym = mongoPrimaryRepositoryDecorator.findOne(queryProperNoun, AssistantModelSynonym.class);
        if (oldModelSynonym != null) {
            //删除Mongo
            Query querySynonymCode = QueryUtils.findBySynonymCode(oldModelSynonym.getSynonymCode());
            // The delete uses the found record's code, so only that one document is removed.
            mongoPrimaryRepositoryDecorator.delete(querySynonymCode, AssistantModelSynonym.class);
            //删除ES中的意图
            executeEsDeleteData(applicationCode, SynonymType.KEYWORD.getType(), Arrays.asList(properNoun));
        }
    }

    /**
     * Sends one delete request with one entry per proper noun, all under the same application
     * code. Index and key field follow the same SYNONYM-or-other split as executeEsUpdateData. An
     * empty list still sends a request, with an empty delete_data.
     */
    private void executeEsDeleteData(String applicationCode, String synonymType, List<String> properNounList) {
        JSONObject requestParam = new JSONObject();
        if (SynonymType.SYNONYM.getType().equals(synonymType)) {
            requestParam.put("index_name", "clu_ie_app_words");
        } else {
            requestParam.put("index_name", "clu_ie_keywords");
        }
        List<JSONObject> deleteDatas = new ArrayList<>();
        for (String properNoun : properNounList) {
            JSONObject deleteData = new JSONObject();
            deleteData.put("assistant_id", applicationCode);
            if (SynonymType.SYNONYM.getType().equals(synonymType)) {
                deleteData.put("standard_name", properNoun);
            } else {
                deleteData.put("intent", properNoun);
            }
            deleteDatas.add(deleteData);
        }
        requestParam.put("delete_data", deleteDatas);
        assistantRhApiHelper.writeEsDeleteData(requestParam);
    }
}
