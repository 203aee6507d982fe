/*
 * Manages target records, stored as SceneTemplateConfig documents with key target_data and scoped
 * by an application code. Single create or update, deletion guarded by scene and metric
 * references, paged search and Excel export share the same filter rules. Excel import reads rows,
 * validates them against stored records and against each other, and then either stores an error
 * record the client can later download through downErrorData, or translates the names and
 * batch-inserts them. Dictionary lookup merges stored records or, for scene_template, fetches
 * templates from the remote operate platform. The injected targetLimit caps both single creates
 * and imports.
 */
package com.drarenor.athena.agiledata.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.agiledata.dao.DataFlowDao;
import com.drarenor.athena.agiledata.dao.SceneTemplateConfigDao;
import com.drarenor.athena.agiledata.dao.SceneTriggerDao;
import com.drarenor.athena.agiledata.dao.StandardParamsDao;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.domain.target.ErrorExcelVo;
import com.drarenor.athena.agiledata.domain.target.TargetExcelVo;
import com.drarenor.athena.agiledata.domain.target.TargetExportVo;
import com.drarenor.athena.agiledata.dto.target.GetTargetDataPageList;
import com.drarenor.athena.agiledata.http.OperatePlatformApiServiceHelper;
import com.drarenor.athena.agiledata.service.TargetDataService;
import com.drarenor.athena.agiledata.synonym.dao.ErrorSynonymDao;
import com.drarenor.athena.agiledata.synonym.excelConfig.ExcelListener;
import com.drarenor.athena.agiledata.synonym.service.impl.ExcelUtil;
import com.drarenor.athena.agiledata.synonym.thread.CrushThread;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.UserMapper;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
@Slf4j
public class TargetDataServiceImpl implements TargetDataService {

    @Autowired
    private SceneTemplateConfigDao sceneTemplateConfigDao;
    @Autowired
    private SceneTriggerDao sceneTriggerDao;
    @Autowired
    private DataFlowDao dataFlowDao;
    @Autowired
    private StandardParamsDao standardParamsDao;

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private ErrorSynonymDao errorSynonymDao;

    @Autowired
    private TranslateService translateService;
    /**
     * Maximum number of records allowed per application; the injected property value replaces the
     * 1000 initializer.
     */
    @Value("${agile.target-limit}")
    private Integer targetLimit = 1000;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private OperatePlatformApiServiceHelper operatePlatformApiServiceHelper;


    @Override
    public void createOrUpdate(SceneTemplateConfig templateConfig) {
        //校验数据
        if (Objects.isNull(templateConfig)) {
            throw new BusinessException("输入不能为空");
        }
        // Audit name in the form nickName(name), for example Admin(admin); the import path stamps
        // only the plain name instead.
        String userName = UserHelper.getCurrentUser().getNickName() + "(" + UserHelper.getCurrentUser().getName() + ")";

        // A missing objectId means create. Only the create branch checks languages, uniqueness and
        // the limit; the update branch just stamps the edit fields.
        if (StringUtils.isEmpty(templateConfig.getObjectId())) {
            //添加
            if (CollectionUtils.isEmpty(templateConfig.getLang())) {
                throw new BusinessException("多语言为空");
            }

            String code = templateConfig.getCode();
            String value = templateConfig.getValue();
            // Counts target records of the same application whose code or whose value equals the
            // input, so a clash on either field alone rejects the create.
            long count = sceneTemplateConfigDao.count(new Query(Criteria.where("key").is("target_data").and("application")
                    .is(templateConfig.getApplication()).orOperator(Criteria.where("code").is(code), Criteria.where("value").is(value))));
            if (count > 0) {
                throw new BusinessException("目标code或名称已存在");
            }
            long total = sceneTemplateConfigDao.count(new Query(Criteria.where("key").is("target_data").and("application")
                    .is(templateConfig.getApplication())));
            // Uses >=, so with a limit of 1000 and 1000 records already stored, the next create is
            // refused.
            if (total >= targetLimit) {
                throw new BusinessException("目标配置已达最大限制:" + targetLimit);
            }
            templateConfig.setSource("custom");
            templateConfig.setCreateBy(userName);
            templateConfig.setCreateDate(new Date());
            templateConfig.setEditDate(new Date());
            templateConfig.setEditBy(userName);
            sceneTemplateConfigDao.insertOne(templateConfig);
        } else {

            //入库
            templateConfig.setEditBy(userName);
            templateConfig.setEditDate(new Date());
            sceneTemplateConfigDao.save(templateConfig);

        }
    }

    @Override
    public void delete(String id) {
        SceneTemplateConfig byId = sceneTemplateConfigDao.findById(id);
        if (Objects.isNull(byId)) {
            throw new BusinessException("已被删除");
        }
        // Scenes are matched by the target code and metrics by the target value, both within the
        // same application. Deletion goes ahead only when both lookups come back empty.
        List<SceneTrigger> relateScenes = sceneTriggerDao.getRelateScenes(byId.getCode(), byId.getApplication());
        if (!CollectionUtils.isEmpty(relateScenes)) {
            throw new BusinessException("目标被场景引用，不能删除");
        }
        List<SceneTrigger> relateMetrics = sceneTriggerDao.getMetricsByName(byId.getValue(), byId.getApplication());
        if (!CollectionUtils.isEmpty(relateMetrics)) {
            throw new BusinessException("目标被指标引用，不能删除");
        }
        sceneTemplateConfigDao.delete(id);
    }

    @Override
    public List<SceneTemplateConfig> getDictByKey(String key, String application) {
        List<SceneTemplateConfig> configs = null;
        // scene_template entries come only from the remote call. Any other key merges its own
        // records with dataset_data records, with the key's records added first.
        if (StringUtils.equals(key, "scene_template")) {
            configs = getTemplatesFromAdop();
        } else {
            configs = new ArrayList<>();
            List<SceneTemplateConfig> configs1 = sceneTemplateConfigDao.find(key, application);
            if (!CollectionUtils.isEmpty(configs1)) {
                configs.addAll(configs1);
            }
            List<SceneTemplateConfig> configs2 = sceneTemplateConfigDao.find("dataset_data", application);
            if (!CollectionUtils.isEmpty(configs2)) {
                configs.addAll(configs2);
            }
        }
        // An empty result is reported as an error rather than returned as an empty list.
        if (CollectionUtils.isEmpty(configs)) {
            throw new BusinessException("无数据");
        }
        // Deduplicates by code and keeps the first entry seen, so a key record wins over a
        // dataset_data record with the same code. Entries with blank codes are dropped. The
        // LinkedHashMap keeps insertion order until the final sort.
        Map<String, SceneTemplateConfig> configMap = new LinkedHashMap<>();
        for (SceneTemplateConfig cfg : configs) {
            if (StringUtils.isNotBlank(cfg.getCode()) && !configMap.containsKey(cfg.getCode())) {
                configMap.put(cfg.getCode(), cfg);
            }
        }
        // Entries with status "0" are hidden. The rest are sorted by code, so a null status still
        // passes.
        return configMap.values().stream().filter(e -> !StringUtils.equals(e.getStatus(), "0"))
                .sorted(Comparator.comparing(SceneTemplateConfig::getCode)).collect(Collectors.toList());
    }

    @Override
    public List<SceneTemplateConfig> getTemplatesFromAdop() {

        String iamToken = UserHelper.getCurrentIamToken();
        // Sends a GET with the current IAM token and asks for a page size of 1000. The response's
        // rows array is mapped field by field; a null response gives an empty list.
        JSONObject invoke = operatePlatformApiServiceHelper.apiInvoke(HttpMethod.GET, "{}", "/system/template/list?pageSize=1000", iamToken);
        List<SceneTemplateConfig> configs = new ArrayList<>();
        if (Objects.nonNull(invoke)) {
            JSONArray data = invoke.getJSONArray("rows");
            if (!CollectionUtils.isEmpty(data)) {
                for (int i = 0; i < data.size(); i++) {
                    JSONObject target = (JSONObject) data.get(i);
                    SceneTemplateConfig config = new SceneTemplateConfig();
                    config.setCode(target.getString("templateCode"));
                    config.setValue(target.getString("templateName"));
                    config.setDesc(target.getString("description"));
                    config.setStatus(target.getString("status"));
                    // Remote templateName and description translations are stored under the local
                    // keys value and desc. When lang is absent, an empty map is set instead of
                    // null.
                    JSONObject lang = target.getJSONObject("lang");
                    Map<String, MultiLanguageDTO> newLang = new HashMap<>();
                    if (Objects.nonNull(lang)) {
                        JSONObject name = lang.getJSONObject("templateName");
                        MultiLanguageDTO dto = JSONObject.parseObject(JSON.toJSONString(name), MultiLanguageDTO.class);
                        newLang.put("value", dto);
                        JSONObject description = lang.getJSONObject("description");
                        MultiLanguageDTO desc = JSONObject.parseObject(JSON.toJSONString(description), MultiLanguageDTO.class);
                        newLang.put("desc", desc);
                    }
                    config.setLang(newLang);
                    configs.add(config);
                }
            }
        }
        return configs;
    }

    @Override
    public JSONObject getTargetDataPageList(GetTargetDataPageList request) {
        Integer pageNum = request.getPageNum();
        Integer pageSize = request.getPageSize();

        Criteria criteria = Criteria.where("key").is("target_data").and("application")
                .is(request.getApplication());
        if (StringUtils.isNotEmpty(request.getCode())) {
            // Pattern.quote makes the input a literal, so characters such as '.' or '*' are not
            // treated as regex. The case-insensitive ^.*x.*$ pattern amounts to a contains match.
            Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(request.getCode()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("code").regex(patternCode);
        }
        if (StringUtils.isNotEmpty(request.getValue())) {
            Pattern patternName = Pattern.compile("^.*" + Pattern.quote(request.getValue()) + ".*$", Pattern.CASE_INSENSITIVE);
            // A name filter matches either the stored value or its zh_TW translation.
            criteria.orOperator(Criteria.where("value").regex(patternName), Criteria.where("lang.value.zh_TW").regex(patternName));
        }
        if (StringUtils.isNotEmpty(request.getSource())) {
            criteria.and("source").is(request.getSource());
        }
        if (StringUtils.isNotEmpty(request.getCreateBy())) {
            Pattern createBy = Pattern.compile("^.*" + Pattern.quote(request.getCreateBy()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("createBy").regex(createBy);
        }
        if (StringUtils.isNotEmpty(request.getStartTime()) && StringUtils.isNotEmpty(request.getEndTime())) {
            // Both bounds are required and are parsed as UTC. The range is inclusive, e.g.
            // 2000-01-01 00:00:00 to 2000-01-01 23:59:59 covers one whole UTC day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate;
            Date endDate;
            try {
                beginDate = sdf.parse(request.getStartTime());
                endDate = sdf.parse(request.getEndTime());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.andOperator(Criteria.where("createDate").gte(beginDate), Criteria.where("createDate").lte(endDate));
        }
        Query query = new Query(criteria);
        // The total is counted before sort, skip and limit are applied, so it reflects every
        // match. Page 3 of size 20 skips 40 records and returns at most 20, newest first.
        long count = sceneTemplateConfigDao.count(query);
        query.with(Sort.by(Sort.Direction.DESC, "createDate")).skip((pageNum - 1) * pageSize).limit(pageSize);
        List<SceneTemplateConfig> targets = sceneTemplateConfigDao.find(query);
        JSONObject result = new JSONObject();
        result.put("total", count);
        result.put("targets", targets);
        return result;
    }

    @Override
    public void downloadTemplate(HttpServletResponse response) {
        List<TargetExcelVo> targetExcelVos = new ArrayList<>();
        // Passes an empty row list, so the file returned is the blank upload template for
        // TargetExcelVo.
        ExcelUtil.downloadExcel(targetExcelVos, response, "目标数据模板.xlsx", TargetExcelVo.class);
    }

    @Override
    public Object uploadData(MultipartFile file, HttpServletResponse response, HttpServletRequest request, String appCode) {
        JSONObject jsonObject = new JSONObject();
        long size = file.getSize();
        // An empty upload is answered with code 1 instead of an exception.
        if (size == 0) {
            jsonObject.put("code", 1);
            jsonObject.put("msg", "文件大小为空");
            return jsonObject;
        }
        try {


            // Loads every record of the application, whatever its key, for both the limit check
            // and the duplicate checks in checkTargetsOnList.
            List<SceneTemplateConfig> configs = sceneTemplateConfigDao.find(new Query(Criteria.where("application").is(appCode)));
            if (CollectionUtils.isEmpty(configs)) {
                configs = new ArrayList<>();
            }
            ExcelListener<TargetExcelVo> listener = new ExcelListener<>();
            // Reads the first sheet into TargetExcelVo rows collected by the listener.
            EasyExcel.read(file.getInputStream(), TargetExcelVo.class, listener).sheet().doRead();

            List<TargetExcelVo> list = listener.getList();
            if (CollectionUtils.isEmpty(list)) {
                return jsonObject;
            }
            // Checks existing plus uploaded rows, e.g. 990 stored and 20 uploaded gives 1010,
            // which is over a limit of 1000, so nothing is inserted.
            if (configs.size() + list.size() > targetLimit) {
                throw new BusinessException("目标超过最大限制:" + targetLimit);
            }
            JSONObject result = mapTargets(list, configs, appCode);
            // mapTargets returns null on success, in which case the caller gets an empty JSON
            // object. A non-null result carries the validation error and the error file id.
            if (!Objects.nonNull(result)) {
                return jsonObject;
            }
            return result;
        } catch (IOException e) {
            throw new BusinessException(e);
        }
    }

    /**
     * On validation failure, stores the flagged rows under a random id and returns that id as
     * fileName, so the client can fetch them through downErrorData. Otherwise it inserts every row
     * and returns null.
     */
    private JSONObject mapTargets(List<TargetExcelVo> list, List<SceneTemplateConfig> configs, String appCode) {
        ErrorExcelVo<TargetExcelVo> errorTarget = checkTargetsOnList(list, configs);
        if (errorTarget != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "上传目标文件内容未通过校验，请检查");
            jsonObject.put("fileName", errorTarget.getId());
            //存入错误文件
            errorSynonymDao.insert(errorTarget);
            return jsonObject;
        }
        Map<String, String> transReq = new HashMap<>();
        // Translation requests are keyed by code, and the results are looked up by code again
        // below. Codes are known to be unique at this point because validation rejects duplicates.
        list.forEach(e -> transReq.put(e.getCode(), e.getValue()));
        Map<String, Map<String, MultiLanguageDTO>> transResult = translateService.translateBatch(transReq, "value");
        List<SceneTemplateConfig> configList = new ArrayList<>();
        String name = UserHelper.getCurrentUser().getName();
        for (TargetExcelVo vo : list) {
            SceneTemplateConfig config = new SceneTemplateConfig();
            config.setKey("target_data");
            config.setSource("custom");
            config.setCode(vo.getCode());
            config.setValue(vo.getValue());
            config.setApplication(appCode);
            config.setCreateBy(name);
            config.setCreateDate(new Date());
            config.setEditDate(new Date());
            config.setEditBy(name);
            // If the batch translation returns nothing, lang is left unset instead of being set to
            // null per row.
            if (!CollectionUtils.isEmpty(transResult)) {
                config.setLang(transResult.get(vo.getCode()));
            }
            configList.add(config);
        }
        sceneTemplateConfigDao.insertBatch(configList);
        return null;
    }


    /**
     * Rows are marked in place by appending a reason to the code or value cell, or by replacing an
     * empty cell with a message, so the error file shows each problem next to its data. Each
     * checked code and value is added to the lookup lists. If two rows share the same code, the
     * second one is flagged as already existing.
     */
    private ErrorExcelVo<TargetExcelVo> checkTargetsOnList(List<TargetExcelVo> list, List<SceneTemplateConfig> configs) {
        List<String> codes = configs.stream().map(SceneTemplateConfig::getCode).collect(Collectors.toList());
        List<String> values = configs.stream().map(SceneTemplateConfig::getValue).collect(Collectors.toList());
        List<TargetExcelVo> errVos = new ArrayList<>();
        for (TargetExcelVo vo : list) {
            boolean flag = false;
            if (StringUtils.isEmpty(vo.getCode())) {
                vo.setCode("目标code不能为空");
                flag = true;
            } else {
                String code = vo.getCode();
                if (codes.contains(code)) {
                    vo.setCode(vo.getCode() + "(该目标code已存在)");
                    flag = true;
                }
                // The length test uses the original code, so earlier appended markers don't count
                // toward the 50-character limit.
                if (code.length() > 50) {
                    vo.setCode(vo.getCode() + "(目标code长度超限)");
                    flag = true;
                }
                //只能是大小写字母
                String reg = "[a-zA-Z]*";
                Pattern pattern1 = Pattern.compile(reg);
                Matcher matcher = pattern1.matcher(code);
                if (!matcher.matches()) {
                    vo.setCode(vo.getCode() + "(目标code只能是英文字母)");
                    flag = true;
                }
                codes.add(code);

            }
            if (StringUtils.isEmpty(vo.getValue())) {
                vo.setValue("目标value不能为空");
                flag = true;
            } else {
                String value = vo.getValue();
                if (values.contains(value)) {
                    vo.setValue(vo.getValue() + "(该目标value已存在)");
                    flag = true;
                }
                values.add(value);
                if (value.length() > 50) {
                    vo.setValue(vo.getValue() + "(目标value长度超限)");
                    flag = true;
                }
            }
            if (flag) {
                errVos.add(vo);
            }
        }

        // null signals that every row passed. Only flagged rows go into the error record.
        if (CollectionUtils.isEmpty(errVos)) {
            return null;
        }
        ErrorExcelVo<TargetExcelVo> vo = new ErrorExcelVo<>();
        vo.setExcelVos(errVos);
        vo.setId(UUID.randomUUID().toString());
        return vo;
    }

    @Override
    public void initTargetData() {
        // Seeds system targets for every application whose appType is 6, one application at a
        // time.
        List<Application> apps = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("appType").is(6)), Application.class);
        List<String> appCodes = apps.stream().map(Application::getCode).collect(Collectors.toList());
        for (String code : appCodes) {
            initTargetData(code);
        }
    }

    @Override
    public void downloadData(HttpServletResponse response, TargetExportVo request) {

        Criteria criteria = Criteria.where("key").is("target_data").and("application")
                .is(request.getApplication());
        if (StringUtils.isNotEmpty(request.getCode())) {
            Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(request.getCode()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("code").regex(patternCode);
        }
        if (StringUtils.isNotEmpty(request.getValue())) {
            Pattern patternName = Pattern.compile("^.*" + Pattern.quote(request.getValue()) + ".*$", Pattern.CASE_INSENSITIVE);
            // Unlike the paged search, the name filter here checks only the value field. Results
            // are unsorted and unpaged, and only code and value are exported.
            criteria.and("value").regex(patternName);
        }
        if (StringUtils.isNotEmpty(request.getSource())) {
            criteria.and("source").is(request.getSource());
        }
        if (StringUtils.isNotEmpty(request.getCreateBy())) {
            Pattern createBy = Pattern.compile("^.*" + Pattern.quote(request.getCreateBy()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("createBy").regex(createBy);
        }
        if (StringUtils.isNotEmpty(request.getStartTime()) && StringUtils.isNotEmpty(request.getEndTime())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate;
            Date endDate;
            try {
                beginDate = sdf.parse(request.getStartTime());
                endDate = sdf.parse(request.getEndTime());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.andOperator(Criteria.where("createDate").gte(beginDate), Criteria.where("createDate").lte(endDate));
        }


        List<SceneTemplateConfig> configs = sceneTemplateConfigDao.find(new Query(criteria));
        List<TargetExcelVo> targetExcelVos = new ArrayList<>();
        if (!CollectionUtils.isEmpty(configs)) {
            for (SceneTemplateConfig config : configs) {
                TargetExcelVo targetExcelVo = new TargetExcelVo();
                targetExcelVo.setCode(config.getCode());
                targetExcelVo.setValue(config.getValue());
                targetExcelVos.add(targetExcelVo);
            }
        }
        ExcelUtil.downloadExcel(targetExcelVos, response, "导出目标数据.xlsx", TargetExcelVo.class);
    }

    @Override
    public void downErrorData(HttpServletResponse response, String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            throw new BusinessException("错误文件标识为空");
        }
        // Loads the error record saved by mapTargets. Its rows come back as untyped objects and
        // are turned into TargetExcelVo through a JSON round trip, so the appended reason markers
        // appear in the downloaded cells.
        ErrorExcelVo one = errorSynonymDao.getOne(fileName);
        List list = one.getExcelVos();
        List<TargetExcelVo> excelVos = new ArrayList<>();
        for (Object map : list) {
            TargetExcelVo vo = JSONObject.parseObject(JSON.toJSONString(map), TargetExcelVo.class);
            excelVos.add(vo);
        }
        ExcelUtil.downloadExcel(excelVos, response, "错误文件模板.xlsx", TargetExcelVo.class);
    }

    @Override
    public void brushCreateBy(String application) {
        log.info("开始刷新createBy editBy数据");
        // The rewrite runs on a new plain thread with these four collaborators, so this method
        // returns before the work finishes.
        CrushThread crushThread = new CrushThread(sceneTriggerDao, dataFlowDao, standardParamsDao, userMapper);
        new Thread(crushThread).start();

    }

    private void brushCreateByData(String application) {
        List<SceneTemplateConfig> configs = sceneTemplateConfigDao.find(new Query(Criteria.where("application").is(application).and("key").is("target_data")));
        if (!CollectionUtils.isEmpty(configs)) {
            // Collects the distinct creator names so that all matching users are loaded with one
            // query.
            List<Object> createBys = configs.stream().map(MongoBaseDto::getCreateBy).distinct().collect(Collectors.toList());
            List<UserPO> userList = userMapper.selectList(new QueryWrapper<UserPO>().in("name", createBys));
            Map<String, String> nameMap = new HashMap<>();
            userList.forEach(e -> nameMap.put(e.getName(), e.getNickName() + "(" + e.getName() + ")"));
            for (SceneTemplateConfig config : configs) {
                String createBy = (String) config.getCreateBy();
                // Names already in nickName(name) form contain parentheses and are skipped. A
                // plain name with no matching user is replaced by null, because HashMap.get
                // returns null.
                if (!createBy.contains("(") && !createBy.contains(")")) {
                    config.setCreateBy(nameMap.get(config.getCreateBy()));
                    sceneTemplateConfigDao.save(config);
                }
            }
        }
        log.info("createBy 刷新成功,application:{}", application);
    }


    private void initTargetData(String code) {
        // Template records are system targets with no application. If none exist, there is nothing
        // to copy.
        List<SceneTemplateConfig> configs = sceneTemplateConfigDao.find(new Query(Criteria.where("key").is("target_data").and("source").is("system").and("application").is(null)));
        if (CollectionUtils.isEmpty(configs)) {
            return;
        }
        // Any existing system target for this application marks it as already seeded, so repeated
        // runs do not insert duplicates.
        List<SceneTemplateConfig> configs1 = sceneTemplateConfigDao.find(new Query(Criteria.where("key").is("target_data").and("source").is("system").and("application").is(code)));
        if (!CollectionUtils.isEmpty(configs1)) {
            log.info("该应用已经初始化过");
            return;
        }
        for (SceneTemplateConfig config : configs) {
            // Clearing objectId makes insertOne store a new document rather than touch the
            // template. Only the in-memory copy gets the application code and the current user's
            // name.
            config.setObjectId(null);
            config.setApplication(code);
            String name = UserHelper.getCurrentUser().getName();
            Date date = new Date();
            config.setCreateBy(name);
            config.setEditBy(name);
            config.setCreateDate(date);
            config.setEditDate(date);
            sceneTemplateConfigDao.insertOne(config);
        }
        log.info("应用初始化目标数据成功，code:{}",code);
    }
}
