/*
 * Records audit log entries for changes to synonyms, standard parameters, data flows, scene
 * triggers and section configs, and serves those logs back as pages or as a zipped Excel download.
 * process is the entry point. It picks a handler by the entity's fully qualified class name. For
 * non-delete calls it first queries storage by objectId to split the list into inserts and
 * updates. Each process* method builds one OperationLog per non-null entity, with simplified- and
 * traditional-Chinese detail text from the get* helpers, and stores the whole list through
 * saveBatch. The two static maps supply the operation prefix text for every detail and the
 * operation column of the export.
 */
package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.drarenor.athena.agiledata.constant.ViewTypeEnum;
import com.drarenor.athena.agiledata.dao.OperationLogDao;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.log.OperationLog;
import com.drarenor.athena.agiledata.domain.log.QueryLogPageReq;
import com.drarenor.athena.agiledata.domain.operationLog.OperationLogEnum;
import com.drarenor.athena.agiledata.domain.operationLog.OperationLogExcelVo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.domain.screen.SectionConfig;
import com.drarenor.athena.agiledata.domain.standardParams.StandardParams;
import com.drarenor.athena.agiledata.service.OperationLogService;
import com.drarenor.athena.agiledata.synonym.domain.Synonym;
import com.drarenor.athena.agiledata.synonym.domain.po.PageVo;
import com.drarenor.athena.agiledata.synonym.enums.DataTypeEnum;
import com.drarenor.athena.agiledata.synonym.service.impl.ExcelUtil;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class OperationLogServiceImpl implements OperationLogService {
    /**
     * Persists and queries log records; saveBatch, getOperationLogs and downloadData all go
     * through it.
     */
    @Autowired
    private OperationLogDao operationLogDao;

    /**
     * Maps an operation key (insert, update, delete) to the prefix of the traditional-Chinese
     * detail text; a key not in the map gives null, which string concatenation then renders as the
     * text "null".
     */
    public static final Map<String, String> TW_OP_MAP;

    /**
     * Same keys for the simplified-Chinese detail prefix; downloadData also uses it to turn a
     * stored operation key into the exported operation column.
     */
    public static final Map<String, String> CN_OP_MAP;

    /**
     * Only the checkInsertOrUpdate* methods use it, to find which incoming objectIds already exist
     * in storage.
     */
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    static {
        // Filled once at class load, so the maps are complete before any instance method reads
        // them.
        TW_OP_MAP = new HashMap<>();
        TW_OP_MAP.put("insert", "新增");
        TW_OP_MAP.put("update", "編輯");
        TW_OP_MAP.put("delete", "刪除");

        CN_OP_MAP = new HashMap<>();
        CN_OP_MAP.put("insert", "新建");
        CN_OP_MAP.put("update", "编辑");
        CN_OP_MAP.put("delete", "删除");
    }

    @Override
    public void saveBatch(List<OperationLog> operationLogs) {
        operationLogDao.insertAll(operationLogs);
    }

    @Override
    public PageVo<OperationLog> getOperationLogs(QueryLogPageReq queryLogPageReq) {
        return operationLogDao.queryPage(queryLogPageReq);
    }

    @Override
    public void processSynonym(List<Synonym> synonyms, String operationType) {
        // The operator label is "nickName(name)" of the current user; it stays empty when no user
        // is bound, and createBy then falls back to the synonym's editBy.
        String userName = "";
        UserPO user = UserHelper.getCurrentUser();
        if (Objects.nonNull(user)) {
            userName = user.getNickName() + "(" + user.getName() + ")";
        }
        // Taken once before the loop so every log in the batch shares the same createDate.
        Date date = new Date();
        String twOpText = TW_OP_MAP.get(operationType);
        List<OperationLog> operationLogs = new ArrayList<>();
        String cnOpText = CN_OP_MAP.get(operationType);
        for (Synonym synonym : synonyms) {
            // A null entry is skipped instead of failing the whole batch.
            if (synonym == null) continue;
            OperationLog operationLog = new OperationLog();
            operationLog.setOperation(operationType);
            operationLog.setModule("synonym");
            operationLog.setDetailTW(twOpText + getSynonymTW(synonym));
            operationLog.setDetailCN(cnOpText + getSynonymCN(synonym));
            // The multilingual map holds one entry under "detail": zh_CN and zh_TW get their
            // matching texts, en_US reuses the simplified text, and the plain detail field also
            // holds the simplified text.
            Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
            MultiLanguageDTO<String> languageDTO = new MultiLanguageDTO<>();
            languageDTO.setZh_CN(operationLog.getDetailCN());
            languageDTO.setZh_TW(operationLog.getDetailTW());
            languageDTO.setEn_US(operationLog.getDetailCN());
            lang.put("detail", languageDTO);
            operationLog.setDetail(operationLog.getDetailCN());
            operationLog.setLang(lang);
            operationLog.setCreateBy(StringUtils.isNotBlank(userName) ? userName : synonym.getEditBy());
            operationLog.setCreateDate(date);
            operationLog.setApplication(synonym.getAppCode());
            // The proper noun is the object name shown for this log.
            operationLog.setOperationObject(synonym.getProperNoun());
            operationLogs.add(operationLog);
        }
        saveBatch(operationLogs);
    }

    @Override
    public void processDataFlow(List<DataFlow> dataFlows, String operationType) {
        String userName = "";
        UserPO user = UserHelper.getCurrentUser();
        if (Objects.nonNull(user)) {
            userName = user.getNickName() + "(" + user.getName() + ")";
        }
        Date date = new Date();
        String twOpText = TW_OP_MAP.get(operationType);
        List<OperationLog> operationLogs = new ArrayList<>();
        String cnOpText = CN_OP_MAP.get(operationType);
        for (DataFlow dataFlow : dataFlows) {
            if (dataFlow == null) continue;
            OperationLog operationLog = new OperationLog();
            operationLog.setOperation(operationType);
            // The module is the data flow's belonging with "_dataFlow" appended, e.g. belonging
            // "report" gives "report_dataFlow"; a null belonging gives "null_dataFlow".
            operationLog.setModule(dataFlow.getBelonging() + "_dataFlow");
            operationLog.setDetailTW(twOpText + getDataFlow(dataFlow, "TW"));
            operationLog.setDetailCN(cnOpText + getDataFlow(dataFlow, "CN"));
            Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
            MultiLanguageDTO<String> languageDTO = new MultiLanguageDTO<>();
            languageDTO.setZh_CN(operationLog.getDetailCN());
            languageDTO.setZh_TW(operationLog.getDetailTW());
            languageDTO.setEn_US(operationLog.getDetailCN());
            lang.put("detail", languageDTO);
            operationLog.setDetail(operationLog.getDetailCN());
            operationLog.setLang(lang);
            operationLog.setCreateBy(StringUtils.isNotBlank(userName) ? userName : dataFlow.getEditBy());
            operationLog.setCreateDate(date);
            operationLog.setApplication(dataFlow.getApplication());
            operationLog.setOperationObject(dataFlow.getDataFlowName());
            operationLogs.add(operationLog);
        }
        saveBatch(operationLogs);
    }

    @Override
    public void processSceneTrigger(List<SceneTrigger> sceneTriggers, String operationType) {
        Date date = new Date();
        String twOpText = TW_OP_MAP.get(operationType);
        List<OperationLog> operationLogs = new ArrayList<>();
        String cnOpText = CN_OP_MAP.get(operationType);
        for (SceneTrigger sceneTrigger : sceneTriggers) {
            if (sceneTrigger == null) continue;
            OperationLog operationLog = new OperationLog();
            operationLog.setOperation(operationType);
            // The module is the trigger's viewType, the same value getSceneTrigger turns into the
            // leading label of the detail.
            operationLog.setModule(sceneTrigger.getViewType());
            operationLog.setDetailTW(twOpText + getSceneTrigger(sceneTrigger, "TW"));
            operationLog.setDetailCN(cnOpText + getSceneTrigger(sceneTrigger, "CN"));
            Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
            MultiLanguageDTO<String> languageDTO = new MultiLanguageDTO<>();
            languageDTO.setZh_CN(operationLog.getDetailCN());
            languageDTO.setZh_TW(operationLog.getDetailTW());
            languageDTO.setEn_US(operationLog.getDetailCN());
            lang.put("detail", languageDTO);
            operationLog.setDetail(operationLog.getDetailCN());
            operationLog.setLang(lang);
            operationLog.setCreateBy(sceneTrigger.getEditBy());
            operationLog.setCreateDate(date);
            operationLog.setApplication(sceneTrigger.getApplication());
            operationLog.setOperationObject(sceneTrigger.getName());
            operationLogs.add(operationLog);
        }
        saveBatch(operationLogs);
    }

    @Override
    public void processStandardParams(List<StandardParams> standardParams, String operationType) {
        // Only this process method returns early on a null or empty list, so no saveBatch call is
        // made for it.
        if(CollectionUtils.isEmpty(standardParams)){
            return;
        }
        UserPO user = UserHelper.getCurrentUser();
        String userName = "";
        if (Objects.nonNull(user)) {
            userName = user.getNickName() + "(" + user.getName() + ")";
        }
        Date date = new Date();
        String twOpText = TW_OP_MAP.get(operationType);
        List<OperationLog> operationLogs = new ArrayList<>();
        String cnOpText = CN_OP_MAP.get(operationType);
        for (StandardParams standardParam : standardParams) {
            if (standardParam == null) continue;
            OperationLog operationLog = new OperationLog();
            operationLog.setOperation(operationType);
            operationLog.setModule("standardParams");
            operationLog.setDetailTW(twOpText + getStandardParams(standardParam, "TW"));
            operationLog.setDetailCN(cnOpText + getStandardParams(standardParam, "CN"));
            Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
            MultiLanguageDTO<String> languageDTO = new MultiLanguageDTO<>();
            languageDTO.setZh_CN(operationLog.getDetailCN());
            languageDTO.setZh_TW(operationLog.getDetailTW());
            languageDTO.setEn_US(operationLog.getDetailCN());
            lang.put("detail", languageDTO);
            operationLog.setDetail(operationLog.getDetailCN());
            operationLog.setLang(lang);
            // createBy is the current user's label even when it is empty; there is no editBy
            // fallback here.
            operationLog.setCreateBy(userName);
            operationLog.setCreateDate(date);
            operationLog.setApplication(standardParam.getApplication());
            operationLog.setOperationObject(standardParam.getName());
            operationLogs.add(operationLog);
        }
        saveBatch(operationLogs);
    }

    /**
     * Splits synonyms by whether their objectId is already stored: ids A, B, C with only A and C
     * stored give update [A, C] and insert [B].
     */
    public Map<String, List<Synonym>> checkInsertOrUpdate(List<Synonym> synonyms) {
        Map<String, List<Synonym>> map = new HashMap<>();
        List<Synonym> insertSynonyms = new ArrayList<>();
        List<Synonym> updateSynonyms = new ArrayList<>();
        // Null or empty input returns a map without "insert" or "update" keys; process then reads
        // null for both and CollectionUtils.isEmpty treats that as empty, so nothing is logged.
        if (CollectionUtils.isEmpty(synonyms)) {
            return map;
        }
        List<String> collect = synonyms.stream().map(Synonym::getObjectId).collect(Collectors.toList());
        // One query with an $in filter on all ids, rather than one lookup per synonym.
        Query query = new Query(Criteria.where("objectId").in(collect));
        List<Synonym> storedSynonyms = mongoMultiVersionsRepositoryDecorator.find(query, Synonym.class);
        // Used only as a set of stored ids; the values are always null.
        Map<String, Synonym> existingObjectIds = new HashMap<>();
        for (Synonym synonym : storedSynonyms) {
            existingObjectIds.put(synonym.getObjectId(), null);
        }

        // Input order is kept within each bucket, and duplicate objectIds in the input all land in
        // the same bucket.
        for (Synonym synonym : synonyms) {
            if (existingObjectIds.containsKey(synonym.getObjectId())) {
                updateSynonyms.add(synonym);
            } else {
                insertSynonyms.add(synonym);
            }
        }
        map.put("insert", insertSynonyms);
        map.put("update", updateSynonyms);
        return map;
    }

    /**
     * Same split as checkInsertOrUpdate, for standard parameters looked up as StandardParams
     * documents.
     */
    public Map<String, List<StandardParams>> checkInsertOrUpdateForStandardParams(List<StandardParams> standardParams) {
        Map<String, List<StandardParams>> map = new HashMap<>();
        List<StandardParams> insertStandardParams = new ArrayList<>();
        List<StandardParams> updateStandardParams = new ArrayList<>();
        if (CollectionUtils.isEmpty(standardParams)) {
            return map;
        }
        List<String> collect = standardParams.stream().map(StandardParams::getObjectId).collect(Collectors.toList());
        Query query = new Query(Criteria.where("objectId").in(collect));
        List<StandardParams> storedStandardParams = mongoMultiVersionsRepositoryDecorator.find(query, StandardParams.class);
        Map<String, StandardParams> existingObjectIds = new HashMap<>();
        for (StandardParams standardParam : storedStandardParams) {
            existingObjectIds.put(standardParam.getObjectId(), null);
        }

        for (StandardParams standardParam : standardParams) {
            if (existingObjectIds.containsKey(standardParam.getObjectId())) {
                updateStandardParams.add(standardParam);
            } else {
                insertStandardParams.add(standardParam);
            }
        }
        map.put("insert", insertStandardParams);
        map.put("update", updateStandardParams);
        return map;
    }

    /**
     * Same split as checkInsertOrUpdate, for data flows looked up as DataFlow documents.
     */
    public Map<String, List<DataFlow>> checkInsertOrUpdateForDataFlows(List<DataFlow> dataFlows) {
        Map<String, List<DataFlow>> map = new HashMap<>();
        List<DataFlow> insertDataFlows = new ArrayList<>();
        List<DataFlow> updateDataFlows = new ArrayList<>();
        if (CollectionUtils.isEmpty(dataFlows)) {
            return map;
        }
        List<String> collect = dataFlows.stream().map(DataFlow::getObjectId).collect(Collectors.toList());
        Query query = new Query(Criteria.where("objectId").in(collect));
        List<DataFlow> storedDataFlows = mongoMultiVersionsRepositoryDecorator.find(query, DataFlow.class);
        Map<String, DataFlow> existingObjectIds = new HashMap<>();
        for (DataFlow dataFlow : storedDataFlows) {
            existingObjectIds.put(dataFlow.getObjectId(), null);
        }

        for (DataFlow dataFlow : dataFlows) {
            if (existingObjectIds.containsKey(dataFlow.getObjectId())) {
                updateDataFlows.add(dataFlow);
            } else {
                insertDataFlows.add(dataFlow);
            }
        }
        map.put("insert", insertDataFlows);
        map.put("update", updateDataFlows);
        return map;
    }

    /**
     * Same split as checkInsertOrUpdate, for scene triggers looked up as SceneTrigger documents.
     */
    public Map<String, List<SceneTrigger>> checkInsertOrUpdateForSceneTriggers(List<SceneTrigger> sceneTriggers) {
        Map<String, List<SceneTrigger>> map = new HashMap<>();
        List<SceneTrigger> insertSceneTriggers = new ArrayList<>();
        List<SceneTrigger> updateSceneTriggers = new ArrayList<>();
        if (CollectionUtils.isEmpty(sceneTriggers)) {
            return map;
        }
        List<String> collect = sceneTriggers.stream().map(SceneTrigger::getObjectId).collect(Collectors.toList());
        Query query = new Query(Criteria.where("objectId").in(collect));
        List<SceneTrigger> storedSceneTriggers = mongoMultiVersionsRepositoryDecorator.find(query, SceneTrigger.class);
        Map<String, SceneTrigger> existingObjectIds = new HashMap<>();
        for (SceneTrigger sceneTrigger : storedSceneTriggers) {
            existingObjectIds.put(sceneTrigger.getObjectId(), null);
        }

        for (SceneTrigger sceneTrigger : sceneTriggers) {
            if (existingObjectIds.containsKey(sceneTrigger.getObjectId())) {
                updateSceneTriggers.add(sceneTrigger);
            } else {
                insertSceneTriggers.add(sceneTrigger);
            }
        }
        map.put("insert", insertSceneTriggers);
        map.put("update", updateSceneTriggers);
        return map;
    }

    @Override
    public void process(List<?> list, Boolean tag, String className) {
        if ("com.drarenor.athena.agiledata.synonym.domain.Synonym".equals(className)) {
            if (tag) {
                processSynonym((List<Synonym>) list, "delete");
            } else {
                // Inserts are logged before updates, so the two batches are saved as separate
                // calls in that order.
                Map<String, List<Synonym>> stringListMap = checkInsertOrUpdate((List<Synonym>) list);
                List<Synonym> insert = stringListMap.get("insert");
                List<Synonym> update = stringListMap.get("update");
                if (!CollectionUtils.isEmpty(insert)) {
                    processSynonym(insert, "insert");
                }
                if (!CollectionUtils.isEmpty(update)) {
                    processSynonym(update, "update");
                }
            }
        } else if ("com.drarenor.athena.agiledata.domain.standardParams.StandardParams".equals(className)) {
            if (tag) {
                processStandardParams((List<StandardParams>) list, "delete");
            } else {
                Map<String, List<StandardParams>> stringListMap = checkInsertOrUpdateForStandardParams((List<StandardParams>) list);
                List<StandardParams> insert = stringListMap.get("insert");
                List<StandardParams> update = stringListMap.get("update");
                if (!CollectionUtils.isEmpty(insert)) {
                    processStandardParams(insert, "insert");
                }
                if (!CollectionUtils.isEmpty(update)) {
                    processStandardParams(update, "update");
                }
            }
        } else if ("com.drarenor.athena.agiledata.domain.dataFlow.DataFlow".equals(className)) {
            if (tag) {
                processDataFlow((List<DataFlow>) list, "delete");
            } else {
                Map<String, List<DataFlow>> stringListMap = checkInsertOrUpdateForDataFlows((List<DataFlow>) list);
                List<DataFlow> insert = stringListMap.get("insert");
                List<DataFlow> update = stringListMap.get("update");
                if (!CollectionUtils.isEmpty(insert)) {
                    processDataFlow(insert, "insert");
                }
                if (!CollectionUtils.isEmpty(update)) {
                    processDataFlow(update, "update");
                }
            }
        } else if ("com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger".equals(className)) {
            if (tag) {
                processSceneTrigger((List<SceneTrigger>) list, "delete");
            } else {
                Map<String, List<SceneTrigger>> stringListMap = checkInsertOrUpdateForSceneTriggers((List<SceneTrigger>) list);
                List<SceneTrigger> insert = stringListMap.get("insert");
                List<SceneTrigger> update = stringListMap.get("update");
                if (!CollectionUtils.isEmpty(insert)) {
                    processSceneTrigger(insert, "insert");
                }
                if (!CollectionUtils.isEmpty(update)) {
                    processSceneTrigger(update, "update");
                }
            }
        }

        // SectionConfig is checked in a separate if and skips the stored-object split, so every
        // non-delete call logs its list as insert.
        if ("com.drarenor.athena.agiledata.domain.screen.SectionConfig".equals(className)) {
            if (tag) {
                processSectionConfig((List<SectionConfig>) list, "delete");
            } else {
                processSectionConfig((List<SectionConfig>) list, "insert");
            }
        }
    }

    @Override
    public void downloadData(HttpServletResponse response, QueryLogPageReq queryLogPageReq) {
        // Unlike getOperationLogs, this fetches all matching logs without paging.
        List<OperationLog> logs = operationLogDao.queryAllLogs(queryLogPageReq);
        List<OperationLogExcelVo> operationLogExcelVos = logs.stream().map(log -> {
            OperationLogExcelVo vo = new OperationLogExcelVo();
            // String.valueOf turns a null createBy into the text "null" instead of failing.
            vo.setCreateBy(String.valueOf(log.getCreateBy()));
            // A null createDate becomes an empty cell; otherwise it is formatted as, e.g.,
            // "2024-01-05 09:30:00".
            vo.setCreateDate(log.getCreateDate() != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(log.getCreateDate()) : "");
            // The stored module key becomes a display label through OperationLogEnum; the
            // operation key goes through CN_OP_MAP, where an unknown key gives null.
            vo.setModule(OperationLogEnum.getChineseByEnglish(log.getModule()));
            vo.setOperationObject(log.getOperationObject());
            vo.setOperation(CN_OP_MAP.get(log.getOperation()));
            vo.setDetail(log.getDetail());
            return vo;
        }).collect(Collectors.toList());

        //创建完后删除
        File excelFile = null;
        File zipFile = null;
        try {
            // Created in the system temp directory with a generated unique name, so concurrent
            // exports do not clash.
            excelFile = File.createTempFile("operation_log_", ".xlsx");
            ExcelUtil.writeExcelToFile(operationLogExcelVos, excelFile, OperationLogExcelVo.class);
            // ZipUtil writes the archive as a separate file next to the Excel file; both are
            // removed in finally.
            zipFile = ZipUtil.zip(excelFile);

            try (FileInputStream inputStream = new FileInputStream(zipFile);
                 OutputStream toClient = response.getOutputStream()) {

                // available() on a freshly opened FileInputStream is taken as the zip's byte count
                // for Content-Length.
                int length = inputStream.available();
                response.setContentLength(length);
                // Headers must be set before the first write, which can commit the response.
                setResponseHeader(response, "操作日志.zip");

                // Copies in 1 KB chunks so the zip is never held in memory at once.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    toClient.write(buffer, 0, bytesRead);
                }
                toClient.flush();
            } catch (IOException e) {
                // Errors are logged, not rethrown; an error status is set while the response is
                // not yet committed.
                log.error("导出zip文件异常", e);
                if (!response.isCommitted()) {
                    response.reset();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } catch (IOException e) {
            // This catch covers temp-file creation, Excel writing and zipping, which all fail
            // before anything is sent to the client.
            log.error("生成Excel文件失败", e);
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            // Runs on success and on every failure path, removing both temporary files.
            FileUtil.del(excelFile);
            FileUtil.del(zipFile);
        }
    }

    /**
     * Same steps as processSynonym for section configs, with module "sectionConfig" and detail
     * from getSectionConfigCN and getSectionConfigTW.
     */
    private void processSectionConfig(List<SectionConfig> sectionConfigs, String operationType) {
        String userName = "";
        UserPO user = UserHelper.getCurrentUser();
        if (Objects.nonNull(user)) {
            userName = user.getNickName() + "(" + user.getName() + ")";
        }
        Date date = new Date();
        String twOpText = TW_OP_MAP.get(operationType);
        List<OperationLog> operationLogs = new ArrayList<>();
        String cnOpText = CN_OP_MAP.get(operationType);
        for (SectionConfig sectionConfig : sectionConfigs) {
            if (sectionConfig == null) continue;
            OperationLog operationLog = new OperationLog();
            operationLog.setOperation(operationType);
            operationLog.setModule("sectionConfig");
            operationLog.setDetailTW(twOpText + getSectionConfigTW(sectionConfig));
            operationLog.setDetailCN(cnOpText + getSectionConfigCN(sectionConfig));
            Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
            MultiLanguageDTO<String> languageDTO = new MultiLanguageDTO<>();
            languageDTO.setZh_CN(operationLog.getDetailCN());
            languageDTO.setZh_TW(operationLog.getDetailTW());
            languageDTO.setEn_US(operationLog.getDetailCN());
            lang.put("detail", languageDTO);
            operationLog.setDetail(operationLog.getDetailCN());
            operationLog.setLang(lang);
            operationLog.setCreateBy(StringUtils.isNotBlank(userName) ? userName : sectionConfig.getEditBy());
            operationLog.setCreateDate(date);
            operationLog.setApplication(sectionConfig.getApplication());
            operationLog.setOperationObject(sectionConfig.getName());
            operationLogs.add(operationLog);
        }
        saveBatch(operationLogs);
    }

    /**
     * Takes the name from the zh_CN value of the lang map's "name" entry; a missing map or entry
     * gives a fallback sentence with only the code, and an empty name is appended as an empty
     * string.
     */
    private String getSectionConfigCN(SectionConfig sectionConfig) {
        if (sectionConfig == null) return null;
        Map<String, MultiLanguageDTO> lang = sectionConfig.getLang();
        if (lang == null) return "版块呈现配置，编号：" + sectionConfig.getCode() + "，名称为空";
        MultiLanguageDTO languageDTO = lang.get("name");
        if (languageDTO == null) return "版块呈现配置，编号：" + sectionConfig.getCode() + "，名称为空";
        StringBuilder sb = new StringBuilder();
        String zhCn = (String)languageDTO.getZh_CN();
        if(StringUtils.isEmpty(zhCn)){
            zhCn = "";
        }
        sb.append("版块呈现配置,编号：").append(sectionConfig.getCode())
                .append(",名称：").append(zhCn);
        return sb.toString();
    }

    /**
     * Traditional-Chinese counterpart of getSectionConfigCN; it reads the zh_TW value of the
     * "name" entry.
     */
    private String getSectionConfigTW(SectionConfig sectionConfig) {
        if (sectionConfig == null) return null;
        Map<String, MultiLanguageDTO> lang = sectionConfig.getLang();
        if (lang == null) return "版塊呈現配置，編號：" + sectionConfig.getCode() + ",名稱爲空";
        MultiLanguageDTO languageDTO = lang.get("name");
        if (languageDTO == null) return "版塊呈現配置，編號：" + sectionConfig.getCode() + ",名稱爲空";
        StringBuilder sb = new StringBuilder();
        String zhCn = (String)languageDTO.getZh_TW();
        if(StringUtils.isEmpty(zhCn)){
            zhCn = "";
        }
        sb.append("版塊呈現配置，編號：").append(sectionConfig.getCode())
                .append(",名稱：").append(zhCn);
        return sb.toString();
    }


    /**
     * Joins labelled values for proper noun, synonyms, description and entity type name; an empty
     * synonym string or description is replaced by a placeholder, while the proper noun and entity
     * type are appended as they are.
     */
    private String getSynonymCN(Synonym synonym) {
        if (synonym == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("专有名词")
                .append(synonym.getProperNoun())
                .append(",")
                .append("同义词")
                .append(StringUtils.isEmpty(synonym.getZh_CN_Str()) ? "为空" : synonym.getZh_CN_Str())
                .append(",")
                .append("描述")
                .append(StringUtils.isEmpty(synonym.getDescription()) ? "为空" : synonym.getDescription())
                .append(",")
                .append("实体类型")
                .append(synonym.getEntityTypeName());
        return sb.toString();
    }

    /**
     * Traditional-Chinese counterpart of getSynonymCN, with the same fields and the same
     * placeholder rule for empty synonyms and description.
     */
    private String getSynonymTW(Synonym synonym) {
        if (synonym == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("專有名詞")
                .append(synonym.getProperNoun())
                .append(",")
                .append("同義詞")
                .append(StringUtils.isEmpty(synonym.getZh_CN_Str()) ? "爲空" : synonym.getZh_CN_Str())
                .append(",")
                .append("描述")
                .append(StringUtils.isEmpty(synonym.getDescription()) ? "爲空" : synonym.getDescription())
                .append(",")
                .append("實體類型")
                .append(synonym.getEntityTypeName());
        return sb.toString();
    }

    /**
     * The name defaults to dataFlowName. For "CN" or "TW" a non-null zh_CN or zh_TW entry in lang
     * replaces it through toString; any other language code keeps the default. The labels around
     * the name are the same for both languages.
     */
    private String getDataFlow(DataFlow dataFlow, String language) {
        if (dataFlow == null) return null;
        String name = dataFlow.getDataFlowName();
        if (dataFlow.getLang() != null && "CN".equals(language) && dataFlow.getLang().get("zh_CN") != null) {
            name = dataFlow.getLang().get("zh_CN").toString();
        }
        if (dataFlow.getLang() != null && "TW".equals(language) && dataFlow.getLang().get("zh_TW") != null) {
            name = dataFlow.getLang().get("zh_TW").toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("数据流")
                .append("，")
                .append("编号：")
                .append(dataFlow.getCode())
                .append(",")
                .append("名称：")
                .append(name);
        return sb.toString();
    }

    /**
     * Picks the name the same way as getDataFlow, then replaces an empty result with a
     * placeholder: "CN" gets one wording, and any other language code gets the traditional one.
     */
    private String getSceneTrigger(SceneTrigger sceneTrigger, String language) {
        if (sceneTrigger == null) return null;
        String name = sceneTrigger.getName();
        if (sceneTrigger.getLang() != null && "CN".equals(language) && sceneTrigger.getLang().get("zh_CN") != null) {
            name = sceneTrigger.getLang().get("zh_CN").toString();
        }
        if (sceneTrigger.getLang() != null && "TW".equals(language) && sceneTrigger.getLang().get("zh_TW") != null) {
            name = sceneTrigger.getLang().get("zh_TW").toString();
        }
        if(StringUtils.isEmpty(name)){
            if("CN".equals(language)){
                name = "为空";
            } else{
                name = "爲空";
            }
        }
        StringBuilder sb = new StringBuilder();
        // The leading label comes from ViewTypeEnum for the trigger's viewType, so each view type
        // reads differently in the log.
        sb.append(ViewTypeEnum.getDesc(sceneTrigger.getViewType()))
                .append("，")
                .append("编号：")
                .append(sceneTrigger.getCode())
                .append(",")
                .append("名称：")
                .append(name);
        return sb.toString();
    }

    /**
     * Lists the field name, the description (the name, replaced by the lang entry for the
     * requested language if present) and a type label from DataTypeEnum for the data type code.
     */
    private String getStandardParams(StandardParams standardParam, String language) {
        if (standardParam == null) return null;
        String name = standardParam.getName();
        if (standardParam.getLang() != null && "CN".equals(language) && standardParam.getLang().get("zh_CN") != null) {
            name = standardParam.getLang().get("zh_CN").toString();
        }
        if (standardParam.getLang() != null && "TW".equals(language) && standardParam.getLang().get("zh_TW") != null) {
            name = standardParam.getLang().get("zh_TW").toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("标准参数")
                .append("，")
                .append("字段：")
                .append(standardParam.getData_name())
                .append(",")
                .append("说明：")
                .append(name)
                .append(",")
                .append("类型：")
                .append(DataTypeEnum.getNameByCode(standardParam.getData_type()));
        return sb.toString();
    }


    /**
     * 设置返回前端的头部信息
     *
     * @param response 返回对象
     * @param fileName 文件名
     */
    private void setResponseHeader(HttpServletResponse response, String fileName) {
        // Any exception while setting headers is printed and swallowed, so the download goes on
        // with whatever headers were already set.
        try {
            try {
                // URLEncoder uses form encoding, which turns spaces into '+'; replacing them with
                // %20 gives percent-encoding that browsers decode as spaces. If encoding fails,
                // the raw name is kept.
                fileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Lets browser scripts on another origin read Content-Disposition and take the file
            // name from it.
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            response.setContentType("application/octet-stream;charset=UTF-8");//二进制传输数据
            // The same encoded name goes into both the plain filename parameter and the filename*
            // form, which declares UTF-8 so clients that support it decode the Chinese characters.
            response.setHeader("Content-Disposition", "attachment;filename=" + fileName + ";filename*=UTF-8''" + fileName);//设置文件名
            response.addHeader("Pargam", "no-cache");
            response.addHeader("Cache-Control", "no-cache");
            // Also exposes the encoded name in a custom fileName header.
            response.addHeader("fileName", fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
