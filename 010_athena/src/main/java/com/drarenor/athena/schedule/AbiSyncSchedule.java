/*
 * Fills the AbiSyncData collection with report resource ids taken from two sources. abiSync first
 * handles package data: with no earlier "abiSync" run record it pages through the last six months
 * of compiledData and, when recording, the latest compiled version of every application; otherwise
 * it reads compiledData from the last recorded run time onward. For each compiledData record the
 * design data file is downloaded from DMC as a zip and unpacked into its own temporary directory.
 * JSON files under mongo/knowledgegraphSystem/activityConfigs are then parsed for three
 * STATEMENT__resid fields, saved with source "package". When isRecord is true, database rows are
 * then rebuilt from ActivityConfig and the run start time is stored for the next incremental run.
 */
package com.drarenor.athena.schedule;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.config.DMCConfig;
import com.drarenor.athena.domain.dmc.DMCTokenBean;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.CompiledData;
import com.drarenor.athena.mongodb.domain.activity.AbiSyncData;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.CronJobExecutionTime;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationLatestVersion;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.utils.SafeFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Holds no per-run fields; every value a run needs is passed between the private methods as
 * arguments, apart from the injected configuration and collaborators below.
 */
@Component
@Slf4j
public class AbiSyncSchedule {

    @Autowired
    private DmcService dmcService;

    @Autowired
    private MongoUserRepositoryDecorator mongoUserRepositoryDecorator;


    /**
     * Concatenated directly with "AbiSyncSchedule" in analysisCompiledData, so the configured
     * value needs a trailing separator for the temporary directories to land inside it.
     */
    @Value("${appBaseBackendTempPath}")
    private String baseDir;

    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    /**
     * Checked at the start of the four-argument abiSync, so it stops both the cron run and any
     * direct call of that overload.
     */
    @Value("${schedule.open}")
    private boolean scheduleOpen;

    @Autowired
    private DMCConfig dmcConfig;

    @Autowired
    private DMCTokenBean dmcTokenBean;

    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * abi数据同步任务
     */
    @Scheduled(cron = "${jobCron.AbiSyncSchedule}")
    public void abiSync() {
        // Nulls give handleHalfYearData its defaults (page size 1000, starting at page 0, no page
        // limit), and true enables the database pass and the saving of the run time.
        abiSync(null,null,null,true);
    }

    public void abiSync(Integer loopNum, Integer startPageNum, Integer initPageSize,Boolean isRecord) {
        if (!scheduleOpen) {
            log.info("schedule.open=false,定时任务不执行");
            return;
        }
        log.info("abiSync定时任务开始执行");

        // Takes the newest run record by lastExecuteTime; a null result sends handlePackageData
        // down the six-month full scan instead of the incremental query.
        Query query = Query.query(Criteria.where("jobName").is("abiSync"))
                .with(Sort.by(Sort.Order.desc("lastExecuteTime")))
                .limit(1);
        CronJobExecutionTime lastExecute = mongoUserRepositoryDecorator.findOne(query, CronJobExecutionTime.class, "cronJobExecutionTime");

        // Saved only when isRecord is true, so a run with isRecord false does not move the
        // incremental window forward.
        CronJobExecutionTime cronJobExecutionTime = new CronJobExecutionTime();
        cronJobExecutionTime.setJobName("abiSync");
        cronJobExecutionTime.setDescription("abi报表同步定时任务");

        // The timestamp is taken before package data is handled. Records compiled during this
        // run are therefore picked up again by the next incremental query. The
        // designDataFileId check in processSingleCompiledData skips them.
        Date runStartTime = new Date();
        handlePackageData(lastExecute,loopNum,startPageNum,initPageSize,isRecord);
        if (isRecord) {
            handleDatabaseData();
            // The time taken at the start of the run is saved after both passes finish. The next
            // incremental run reads compiledData from that moment onward.
            cronJobExecutionTime.setLastExecuteTime(runStartTime);
            mongoUserRepositoryDecorator.save(cronJobExecutionTime);
        }

        log.info("abiSync定时任务结束执行");
    }

    /**
     * 基于package来源数据记录，插入AbiSyncData表
     *
     * @param lastExecute 最后一次执行记录
     */
    private void handlePackageData(CronJobExecutionTime lastExecute,Integer loopNum,Integer startPageNum,Integer initPageSize,Boolean isRecord) {
        log.info("处理package来源的数据开始");
        // The full scan runs only when no earlier run was recorded; after the first recorded run,
        // every later run takes the incremental branch.
        if (Objects.isNull(lastExecute)) {
            handleHalfYearData(loopNum,startPageNum,initPageSize);
            if (isRecord){
                handleUsedData();
            }
        } else {
            // gte means records stamped exactly at the saved time are read again; the
            // designDataFileId check in processSingleCompiledData keeps them from being stored
            // twice.
            Query query = new Query(Criteria.where("time").gte(lastExecute.getLastExecuteTime()));
            List<CompiledData> compiledDataList = mongoUserRepositoryDecorator.find(query, CompiledData.class);
            //json文件分析
            analysisCompiledData(compiledDataList,325);
        }
        log.info("处理package来源的数据结束");
    }

    /**
     * Walks every application in descending _id order, asks the deploy service for each one's
     * latest compiled version, and analyses the compiledData records matching those
     * application/version pairs.
     */
    private void handleUsedData() {
        log.info("AbiSyncSchedule handleUsedData 开始...");
        int size = 100;
        // Strings in the "time" field are parsed with this pattern; a string that does not match
        // leaves the record's time null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String lastId = null;
        int processedCount = 0;

        while (true) {
            Query queryApplication = new Query();
            // Only code is projected (MongoDB returns _id too by default), which is all the keyset
            // paging and the version lookup need.
            queryApplication.fields().include("code");

            // Keyset paging: each batch asks for ids below the last one seen, so a batch that ends
            // at id X is followed by a query for _id < X and no skip count grows.
            if (lastId != null) {
                ObjectId lastObjectId = new ObjectId(lastId);
                queryApplication.addCriteria(Criteria.where("_id").lt(lastObjectId));
            }

            queryApplication.with(Sort.by("_id").descending());

            queryApplication.limit(size);

            List<Application> applicationList = mongoUserRepositoryDecorator.find("application", queryApplication, Application.class);
            if (CollectionUtils.isEmpty(applicationList)) {
                break;
            }

            // The id must be a valid 24-character hex string, because new ObjectId(String) throws
            // IllegalArgumentException otherwise.
            lastId = applicationList.get(applicationList.size() - 1).getObjectId();
            processedCount += applicationList.size();
            log.info("Processing application batch, total processed: {}", processedCount);

            List<String> appCodeList = applicationList.stream().map(e -> e.getCode()).collect(Collectors.toList());
            // An empty code list ends the whole pass. A batch with an empty version list is
            // skipped and later application batches are still visited.
            if (CollectionUtils.isEmpty(appCodeList)) {
                break;
            }

            List<ApplicationLatestVersion> applicationLatestVersions = deployServiceApiHelper.queryApplicationLatestVersion(appCodeList);
            if (CollectionUtils.isEmpty(applicationLatestVersions)) {
                continue;
            }

            List<Criteria> listCriteria = new ArrayList<>();
            for (ApplicationLatestVersion applicationLatestVersion : applicationLatestVersions) {
                listCriteria.add(
                        Criteria.where("application").is(applicationLatestVersion.getApplication())
                                .and("version").is(applicationLatestVersion.getLatestCompileVersion())
                );
            }
            // Any one (application, version) pair may match; the time condition added next applies
            // on top of the whole OR.
            Criteria criteria = new Criteria().orOperator(listCriteria);

            // 要求 time 字段存在且不为 null
            criteria.and("time").exists(true).ne(null);
            Query query2 = new Query(criteria);

            log.info("AbiSyncSchedule handleUsedData, query:{}", query2);
            // Raw Documents are read and mapped by hand so that "time" may be stored either as a
            // string or as a Date; only application, code, designDataFileId and time are copied.
            List<CompiledData> compiledDataList = mongoUserRepositoryDecorator.find("compiledData", query2, Document.class)
                    .stream().map(doc -> {
                        // 手动构建 CompiledData 对象
                        CompiledData entity = new CompiledData();
                        Object timeValue = doc.get("time");
                        if (timeValue instanceof String) {
                            try {
                                entity.setTime(simpleDateFormat.parse((String) timeValue));
                            } catch (Exception e) {
                                entity.setTime(null);
                            }
                        } else if (timeValue instanceof Date) {
                            entity.setTime((Date) timeValue);
                        }
                        entity.setApplication((String) doc.get("application"));
                        entity.setCode((String) doc.get("code"));
                        entity.setDesignDataFileId((String) doc.get("designDataFileId"));
                        return entity;
                    })
                    .collect(Collectors.toList());
            log.info("AbiSyncSchedule handleUsedData, compiledDataList size:{}", compiledDataList.size());
            //json文件分析
            analysisCompiledData(compiledDataList,325);
        }
    }

    /**
     * Offset paging over compiledData from the last six months, newest _id first. startPageNum is
     * one-based: initPageSize 500 with startPageNum 3 gives pageNumber 2, so the first query skips
     * 1000 and reads 500.
     */
    private void handleHalfYearData(Integer loopNum,Integer startPageNum,Integer initPageSize) {
        // 获取当前时间的半年前
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -6);
        Date halfYearAgo = calendar.getTime();

        int pageSize = initPageSize == null ? 1000 : initPageSize;
        int startPage = startPageNum == null ? 0 : startPageNum - 1;
        int pageNumber = startPage;

        while (true) {
            // pageNumber is zero-based, so loopNum 4 with no start page reads pages 0 to 3.
            if (loopNum != null && pageNumber >= loopNum) {
                // 达到指定循环次数，退出循环
                break;
            }

            log.info("AbiSyncSchedule handleHalfYearData，pageNumber:{}",pageNumber);

            // Records inserted while the loop runs get higher ids and shift later pages, so a
            // record may be read twice; the designDataFileId check stops it from being stored
            // twice.
            Query query = new Query(Criteria.where("time").gte(halfYearAgo))
                    .with(Sort.by(Sort.Direction.DESC,"_id"))
                    .skip((long) pageNumber * pageSize)
                    .limit(pageSize);

            List<CompiledData> compiledDataList = mongoUserRepositoryDecorator.find(query, CompiledData.class);

            if (CollectionUtils.isEmpty(compiledDataList)){
                break;
            }

            log.info("AbiSyncSchedule analysisCompiledData, compiledDataList size:{}，query:{},skip:{},limit:{}", compiledDataList.size(),query,pageNumber*pageSize,pageSize);
            //json文件分析
            analysisCompiledData(compiledDataList, pageNumber * pageSize);

            pageNumber++;
        }
    }

    /**
     * Builds the DMC auth headers once for the whole list, then handles each record in its own
     * random directory.
     */
    private void analysisCompiledData(List<CompiledData> compiledDataList,int allNumber) {
        if (CollectionUtils.isEmpty(compiledDataList)) {
            return;
        }

        String basePath = baseDir + "AbiSyncSchedule" + File.separator;
        String appToken = dmcConfig.getAppToken();

        HttpHeaders headers = new HttpHeaders();
        // The token is read once here and reused for every download in this list.
        headers.add("digi-middleware-auth-user", dmcTokenBean.getToken());
        headers.add("digi-middleware-auth-app", appToken);
        HttpEntity<byte[]> httpEntity = new HttpEntity<>(headers);

        // 用于读取json文件的缓冲区
        StringBuilder jsonBuilder = new StringBuilder();

        for (CompiledData compiledData : compiledDataList) {
            String uniquePath = basePath + UUID.randomUUID() + File.separator;
            File workingDir = new File(uniquePath);
            if (!workingDir.exists()) {
                workingDir.mkdirs();
            }

            try {
                processSingleCompiledData(compiledData, uniquePath, httpEntity, jsonBuilder);
            } catch (Exception e) {
                // A failure in one record is logged and the loop moves on to the next record.
                log.error("处理CompiledData异常, id:{}", compiledData.getObjectId(), e);
            } finally {
                // The directory is removed in the finally block, whether the record succeeded,
                // failed or returned early.
                FileUtil.del(workingDir);
            }
            log.info("allNumber is ={}",allNumber);

            allNumber++;
        }
    }

    private void processSingleCompiledData(CompiledData compiledData, String workingPath, HttpEntity<byte[]> httpEntity, StringBuilder jsonBuilder) {
        String designDataFileId = compiledData.getDesignDataFileId();
        // Records without a design data file have nothing to download and are skipped.
        if (StringUtils.isBlank(designDataFileId)) {
            return;
        }

        // 判断是否存在
        log.info("AbiSyncSchedule processSingleCompiledData, compiledData:{}", JSON.toJSONString(compiledData));
        Query exist = Query.query(Criteria.where("designDataFileId").is(designDataFileId));
        // Any stored row with this designDataFileId means the file was already handled. Only
        // package rows carry the id; database rows are built with null, so they never match here.
        if (mongoUserRepositoryDecorator.exists(exist, AbiSyncData.class, "abiSyncData")) {
            return;
        }

        Date time = compiledData.getTime();
        String application = compiledData.getApplication();

        InputStream inputStream = null;
        try {
            // A null stream ends this record quietly; the caller still removes the working
            // directory.
            inputStream = dmcService.download(designDataFileId, httpEntity);
            if (Objects.isNull(inputStream)) {
                return;
            }

            String downloadZipName = designDataFileId + ".zip";
            String zipFilePath = workingPath + downloadZipName;
            // The zip is written to <workingPath>/<id>.zip and unpacked into <workingPath>/<id>/,
            // both inside the directory that analysisCompiledData deletes.
            FileUtil.writeFromStream(inputStream, zipFilePath);

            String unzipDir = workingPath + designDataFileId + File.separator;
            ZipUtil.unzip(zipFilePath, unzipDir);

            // 处理解压后的文件
            processUnzippedFiles(unzipDir, time, application, designDataFileId, jsonBuilder);

        } catch (Exception e) {
            log.error("处理文件异常, fileId:{}", designDataFileId, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("关闭输入流失败", e);
                }
            }
        }
    }

    private void processUnzippedFiles(String unzipDir, Date time, String application, String designDataFileId, StringBuilder jsonBuilder) {
        // Only this fixed path inside the archive is examined; an archive without it yields no
        // rows.
        File file = SafeFileUtils.createFile(unzipDir + "mongo" + File.separator + "knowledgegraphSystem" + File.separator + "activityConfigs" + File.separator);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }

        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        // Entries are not filtered by name or type; any entry that cannot be read or parsed is
        // caught and logged, and the loop goes on to the next one.
        for (File jsonFile : files) {
            jsonBuilder.delete(0, jsonBuilder.length()); // 清空缓冲区

            log.info("compiledData processUnzippedFiles, filename:{},fileSize:{}", jsonFile.getName(), jsonFile.length());

            // readLine drops line breaks, so the lines are joined with no separator; JSON does not
            // need whitespace between tokens.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(jsonFile.toPath()), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line);
                }

                processJsonData(jsonBuilder.toString(), time, application, designDataFileId);
                jsonBuilder.delete(0, jsonBuilder.length());

            } catch (Exception e) {
                log.error("处理JSON文件异常, filename:{}", jsonFile.getName(), e);
            }
        }
    }

    /**
     * Follows pages, then "condition-detail", then "extendedFields"; a missing level at any step
     * ends the file with nothing saved, and parse errors are logged rather than thrown.
     */
    private void processJsonData(String content, Date time, String application, String designDataFileId) {
        if (StringUtils.isBlank(content)) {
            return;
        }

        try {
            JSONObject json = JSON.parseObject(content);
            if (Objects.isNull(json)) {
                return;
            }

            // Taken from the top level of the JSON and may be null; it is stored as the row's code
            // without a check.
            String reportCode = json.getString("code");
            JSONObject pages = json.getJSONObject("pages");
            if (Objects.isNull(pages)) {
                return;
            }
            JSONObject detail = pages.getJSONObject("condition-detail");
            if (Objects.isNull(detail)) {
                return;
            }
            JSONObject statement = detail.getJSONObject("extendedFields");
            if (Objects.isNull(statement)) {
                return;
            }
            // Each of the three locale ids becomes its own row, so one file can add up to three
            // rows.
            processResId(statement.getString("STATEMENT__resid_zh_CN"), "package", reportCode, time, application, designDataFileId);
            processResId(statement.getString("STATEMENT__resid_zh_TW"), "package", reportCode, time, application, designDataFileId);
            processResId(statement.getString("STATEMENT__resid_en_US"), "package", reportCode, time, application, designDataFileId);

        } catch (Exception e) {
            log.error("解析JSON内容异常", e);
        }
    }

    /**
     * Blank or null ids are skipped after being logged.
     */
    private void processResId(String resId, String source, String reportCode, Date time, String application, String designDataFileId) {
        log.info("AbiSyncSchedule processResId, resId:{}", resId);
        if (StringUtils.isNotBlank(resId)) {
            checkAndSaveAbiData(resId, source, reportCode, time, application, designDataFileId);
        }
    }

    /**
     * 基于database数据同步，插入AbiSyncData表
     */
    private void handleDatabaseData() {
        // Rebuilds every database-source row: the existing ones are deleted, then every
        // ActivityConfig is read in ascending _id batches of 100.
        log.info("处理database来源的数据开始");
        //从mongoUserRepositoryDecorator中删除AbiSyncData表中source=database的数据
        Query databaseQuery = Query.query(Criteria.where("source").is("database"));
        // Deleting first makes each run a full rebuild, so repeated runs do not pile up copies of
        // the same config's rows.
        mongoUserRepositoryDecorator.delete(databaseQuery, AbiSyncData.class);

        int size = 100; // 每批处理的数据量
        String lastId = null;
        int processedCount = 0;

        while (true) {
            Query currentQuery = new Query();

            if (lastId != null) {
                ObjectId lastObjectId = new ObjectId(lastId);
                // Keyset paging in ascending order: the next batch starts after the last id of the
                // previous one.
                currentQuery.addCriteria(Criteria.where("_id").gt(lastObjectId));
            }

            currentQuery.with(Sort.by("_id").ascending());

            currentQuery.limit(size);

            List<ActivityConfig> activityConfigs = mongoUserRepositoryDecorator.find(currentQuery, ActivityConfig.class);
            if (CollectionUtils.isEmpty(activityConfigs)) {
                log.info("处理database来源的数据结束");
                break;
            }

            lastId = activityConfigs.get(activityConfigs.size() - 1).getId(); // 更新 lastId 为最后一条数据的 ObjectId
            processedCount += activityConfigs.size();
            log.info("Processing batch, total processed: {}", processedCount);

            for (ActivityConfig activityConfig : activityConfigs) {
                // Read with the same three STATEMENT__resid keys used for the package JSON.
                Map<String, String> resMap = activityConfig.abiResIdMap();
                if (MapUtils.isEmpty(resMap)) {
                    continue;
                }
                String reportCode = activityConfig.getCode();
                Date time = activityConfig.getEditDate();
                String application = activityConfig.getApplication();
                List<AbiSyncData> saveList = new ArrayList<>();
                String resIdKey = "STATEMENT__resid_zh_CN";
                String cnKey = resMap.get(resIdKey);
                if (StringUtils.isNotBlank(cnKey)) {
                    // The edit date of the config is stored as the compiled time, and
                    // designDataFileId is left null.
                    AbiSyncData abiSyncData = buildAbiData(cnKey, "database", reportCode, time, application,null);
                    saveList.add(abiSyncData);
                }
                resIdKey = "STATEMENT__resid_zh_TW";
                String twKey = resMap.get(resIdKey);
                if (StringUtils.isNotBlank(twKey)) {
                    AbiSyncData abiSyncData = buildAbiData(twKey, "database", reportCode, time, application,null);
                    saveList.add(abiSyncData);
                }
                resIdKey = "STATEMENT__resid_en_US";
                String usKey = resMap.get(resIdKey);
                if (StringUtils.isNotBlank(usKey)) {
                    AbiSyncData abiSyncData = buildAbiData(usKey, "database", reportCode, time, application,null);
                    saveList.add(abiSyncData);
                }
                if (CollectionUtils.isNotEmpty(saveList)) {
                    // Up to three rows per config are inserted at once; unlike the package path,
                    // no check is made for a resid that already exists.
                    mongoUserRepositoryDecorator.insertAll(AbiSyncData.class, saveList);
                }
                saveList = null;
            }
        }
    }

    /**
     * 验证resId是否已存在，不存在则保存
     */
    private void checkAndSaveAbiData(String resId, String source, String code, Date time, String application,String designDataFileId) {
        // Matches only rows with source "package", whatever source is passed in. If resid R was
        // already saved from an earlier file, a later file with R adds nothing, so the first file
        // to supply a resid keeps it. A database row with the same resid does not block the
        // insert.
        Query query = Query.query(Criteria.where("resid").is(resId).and("source").is("package"));
        boolean exists = mongoUserRepositoryDecorator.exists(query, AbiSyncData.class, "abiSyncData");
        if (!exists) {
            AbiSyncData abiSyncData = buildAbiData(resId, source, code, time, application,designDataFileId);
            mongoUserRepositoryDecorator.save(abiSyncData);
        }
    }

    /**
     * 构建AbiSyncData对象
     */
    private AbiSyncData buildAbiData(String resId, String source, String code, Date time, String application,String designDataFileId) {
        // time is the compiledData time on the package path and the ActivityConfig edit date on
        // the database path.
        AbiSyncData abiSyncData = new AbiSyncData();
        abiSyncData.setCode(code);
        abiSyncData.setApplication(application);
        abiSyncData.setResid(resId);
        abiSyncData.setSource(source);
        abiSyncData.setCompiledTime(time);
        abiSyncData.setDesignDataFileId(designDataFileId);
        return abiSyncData;
    }

}
