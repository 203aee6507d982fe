/*
 * Manages per-application dataset records: paged listing, creation with generated codes and a size
 * limit, edits that rebuild measure business types only when the attribute hash changes, status
 * changes and guarded deletion. Importing a file takes two calls. parseExcel reads each CSV or
 * Excel sheet, asks a semantic service for table and field definitions and stores the file in DMC,
 * returning a fileId and fileType. addFromExcel downloads that file once and runs one pool task
 * per sheet that creates a table, imports rows and saves the dataset. A reference count equal to
 * the sheet count deletes the shared temp file, and queryProcess reads back per-code progress or
 * failure.
 */
package com.drarenor.athena.agiledatainquiry.service.Impl;

import cn.hutool.core.io.FileUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.domain.sceneTrigger.FieldSchema;
import com.drarenor.athena.agiledata.dto.Recommend;
import com.drarenor.athena.agiledata.http.ScrumbiApiHelper;
import com.drarenor.athena.agiledata.synonym.domain.po.PageVo;
import com.drarenor.athena.agiledata.utils.BusinessTypeUtil;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.agiledata.utils.CodeUniqueCheck;
import com.drarenor.athena.agiledatainquiry.dao.DatasetDao;
import com.drarenor.athena.agiledatainquiry.dao.ImplicitAssociationDao;
import com.drarenor.athena.agiledatainquiry.dao.KnowledgeBaseDao;
import com.drarenor.athena.agiledatainquiry.domain.association.ImplicitAssociation;
import com.drarenor.athena.agiledatainquiry.domain.datatable.CreateTableField;
import com.drarenor.athena.agiledatainquiry.domain.datatable.CreateTableReq;
import com.drarenor.athena.agiledatainquiry.domain.datatable.DataSet;
import com.drarenor.athena.agiledatainquiry.domain.datatable.DataSetDeleteReq;
import com.drarenor.athena.agiledatainquiry.domain.datatable.DataSetReq;
import com.drarenor.athena.agiledatainquiry.domain.datatable.ExcelParseInfo;
import com.drarenor.athena.agiledatainquiry.domain.datatable.ExcelSheetInfo;
import com.drarenor.athena.agiledatainquiry.domain.datatable.GPTFieldInfo;
import com.drarenor.athena.agiledatainquiry.domain.datatable.GPTTableInfo;
import com.drarenor.athena.agiledatainquiry.domain.datatable.PreviewData;
import com.drarenor.athena.agiledatainquiry.domain.datatable.QueryProcessRequest;
import com.drarenor.athena.agiledatainquiry.domain.knowledge.EffectiveSet;
import com.drarenor.athena.agiledatainquiry.domain.knowledge.KnowledgeBase;
import com.drarenor.athena.agiledatainquiry.dto.ModelFieldDTO;
import com.drarenor.athena.agiledatainquiry.dto.UpdateStatusDto;
import com.drarenor.athena.agiledatainquiry.handler.BatchDataHandler;
import com.drarenor.athena.agiledatainquiry.http.DcdpApiHelper;
import com.drarenor.athena.agiledatainquiry.http.DmpApiHelper;
import com.drarenor.athena.agiledatainquiry.listener.BatchReadListener;
import com.drarenor.athena.agiledatainquiry.listener.SheetDataListener;
import com.drarenor.athena.agiledatainquiry.service.DataSourceService;
import com.drarenor.athena.agiledatainquiry.service.DatasetService;
import com.drarenor.athena.agiledatainquiry.service.ProcessRecordService;
import com.drarenor.athena.agiledatainquiry.utils.UniversalCsvReader;
import com.drarenor.athena.agiledatainquiry.vo.DataModelDetailResponse;
import com.drarenor.athena.agiledatainquiry.vo.dataset.DatasetResponse;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
@Slf4j
public class DatasetServiceImpl implements DatasetService {

    @Autowired
    DatasetDao datasetDao;

    @Autowired
    private CodeUniqueCheck codeUniqueCheck;

    @Autowired
    private TranslateService translateService;

    /**
     * Upper bound on the number of datasets per application. addDataSet refuses to insert once
     * that application's count already equals or exceeds it (default 1000).
     */
    @Value("${dataset-size:1000}")
    private long dataSize;

    @Autowired
    private KnowledgeBaseDao knowledgeBaseDao;

    @Autowired
    private ScrumbiApiHelper scrumbiApiHelper;

    @Autowired
    private BusinessTypeUtil businessTypeUtil;

    @Autowired
    private DataSourceService dataSourceService;

    @Autowired
    private DmcService dmcService;

    /**
     * Runs the per-sheet import tasks submitted by addFromExcel. A rejected submission marks that
     * dataset as failed instead of throwing to the caller.
     */
    @Resource
    private ThreadPoolExecutor agileDataBusinessPool;

    @Autowired
    private DcdpApiHelper dcdpApiHelper;

    @Autowired
    private DmpApiHelper dmpApiHelper;

    /**
     * Only the value "local" routes table creation and dropping to DmpApiHelper. Any other value,
     * including the default, uses DcdpApiHelper.
     */
    @Value("${deploy-cloud:cloud}")
    private String deployCloud;

    @Autowired
    private UniversalCsvReader universalCsvReader;

    @Autowired
    private ProcessRecordService processRecordService;

    @Autowired
    private RedisService redisService;

    @Autowired
    private BatchDataHandler batchDataHandler;

    @Autowired
    private ImplicitAssociationDao implicitAssociationDao;

    //临时文件存放路径
    @Value("${excel-temp-path}")
    private String excelTempFile;

    /**
     * Passed to each BatchReadListener as its batch size when rows are imported into the created
     * table.
     */
    @Value("${batch-import-size:10000}")
    private int batchImportSize;

    /**
     * Expiry passed to RedisService.hSet when a failure entry is written into the progress hash.
     */
    private final static long expireTime = 3600L;

    // 文件引用计数器
    private final ConcurrentMap<String, AtomicInteger> fileRefCounts = new ConcurrentHashMap<>();
    // 文件创建时间记录
    private final ConcurrentMap<String, Long> fileCreateTimes = new ConcurrentHashMap<>();

    @Override
    public PageVo<DatasetResponse> getPageList(DataSetReq dataSetReq) {
        // Returns one page of the application's datasets, newest edit first. A blank application
        // yields an empty page without any query.
        String application = dataSetReq.getApplication();
        String keyword = dataSetReq.getKeyword();

        // Missing paging values default to page 1 with 10 rows per page.
        int pageNum = dataSetReq.getPageNum() != null ? dataSetReq.getPageNum() : 1;
        int pageSize = dataSetReq.getPageSize() != null ? dataSetReq.getPageSize() : 10;

        if (StringUtils.isBlank(application)) {
            return new PageVo<>(0, Collections.emptyList(), pageNum, pageSize,0);
        }

        // 查询条件
        Criteria criteria = Criteria.where("application").is(application);

        // 只有当 keyword 不为空时才添加模糊匹配条件
        if (StringUtils.isNotBlank(keyword)) {
            // Pattern.quote makes the keyword match literally, so "a.b" matches only that text,
            // and case is ignored. It may hit any of the seven fields, and the whole OR group is
            // ANDed with the application filter.
            Pattern pattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
            Criteria keywordCriteria = new Criteria().orOperator(Criteria.where("name").regex(pattern), Criteria.where("dataSourceName").regex(pattern), Criteria.where("status").regex(pattern), Criteria.where("createBy").regex(pattern), Criteria.where("editBy").regex(pattern), Criteria.where("createDate").regex(pattern), Criteria.where("editDate").regex(pattern));
            criteria = new Criteria().andOperator(criteria, keywordCriteria);
        }

        // 总数查询
        Query query = new Query(criteria);
        // Counted on the bare filter, before sorting, skip and limit are attached to the same
        // Query object, so the count covers all matches.
        long count = datasetDao.count(query);

        // 分页 + 排序（editDate 倒序）
        query.with(Sort.by(Sort.Direction.DESC, "editDate")).skip((long) (pageNum - 1) * pageSize).limit(pageSize);

        // Skip is (pageNum - 1) * pageSize computed as long, so page 3 with size 10 skips 20
        // documents.
        List<DataSet> dataSets = datasetDao.find(query);
        List<DatasetResponse> responses = dataSets.stream().filter(dataset -> {
            // With needFilter true, datasets whose status is 0 are dropped from the fetched page.
            // Any other status, including null, is kept.
            if (Boolean.TRUE.equals(dataSetReq.getNeedFilter())) {
                return !Objects.equals(dataset.getStatus(), 0);
            }
            return true;
        }).map(dataset -> {
            DatasetResponse resp = new DatasetResponse();
            resp.setCode(dataset.getCode());
            resp.setName(dataset.getName());
            resp.setStatus(dataset.getStatus());
            resp.setDataSourceId(dataset.getDataSourceId());
            resp.setDataSourceName(dataset.getDataSourceName());
            // A missing queryMode is reported as 0.
            resp.setQueryMode(dataset.getQueryMode() == null ? 0 : dataset.getQueryMode());
            resp.setLang(dataset.getLang());
            resp.setCreateBy(dataset.getCreateBy());
            resp.setCreateDate(dataset.getCreateDate());
            resp.setEditBy(dataset.getEditBy());
            resp.setEditDate(dataset.getEditDate());
            return resp;
        }).collect(Collectors.toList());

        // Ceiling division: 25 matches with page size 10 gives (25 + 9) / 10 = 3 pages, and zero
        // matches gives 0.
        int totalPage = (int) ((count + pageSize - 1) / pageSize);
        return new PageVo<>((int) count, responses, pageNum, pageSize, totalPage);
    }

    //检索用的数据集列表
    @Override
    public List<EffectiveSet> allDatasets(String application) {
        // Lists every dataset of the application, whatever its status, reduced to code, name and
        // lang. A blank application returns an empty list without a query.
        if(StringUtils.isBlank(application)){
            return Collections.emptyList();
        }
        Criteria criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria);

        List<DataSet> dataSets = datasetDao.find(query);
        return dataSets.stream().map(dataSet -> {
            EffectiveSet set = new EffectiveSet();
            set.setCode(dataSet.getCode());
            set.setName(dataSet.getName());
            set.setLang(dataSet.getLang());
            return set;
        }).collect(Collectors.toList());
    }

    @Override
    public void addDataSet(DataSet dataSet, String token) {
        // Refuses the insert when the application already holds dataSize datasets. With the
        // default 1000, the 1001st insert fails.
        if (datasetDao.count(new Query(Criteria.where("application").is(dataSet.getApplication())))
                >= dataSize) {
            throw new BusinessException("数据集数量超过最大阈值:" + dataSize);
        }

        String code = dataSet.getCode();
        // A caller-supplied code is kept as is. Only an empty one is replaced by a generated "DS"
        // code, which codeUniqueCheck may regenerate against existing datasets.
        if (StringUtils.isEmpty(code)) {
            code = CodeGenerateUtil.generateCode("DS");
            code = codeUniqueCheck.codeUniqueCheck("DS", code, datasetDao);
        }
        // The name must be unique within the application among datasets with a different code.
        if (nameUniqueCheck(dataSet.getApplication(), dataSet.getName(), code)) {
            throw new BusinessException("数据集名称重复");
        }


        // The current user is looked up only when either author field is missing. buildDataset
        // fills both, so the pool task that calls this method does not depend on a user bound to
        // its thread.
        if (dataSet.getEditBy() == null || dataSet.getCreateBy() == null) {
            UserPO user = UserHelper.getCurrentUser();
            String userName = user.getName();
            dataSet.setCreateBy(userName);
            dataSet.setEditBy(userName);
        }

        Date date = new Date();
        dataSet.setCode(code);
        // Every insert starts enabled with equal create and edit dates. It records attributesHash
        // so that editDataSet can later detect changed attributes.
        dataSet.setStatus(1); //默认启用
        dataSet.setCreateDate(date);
        dataSet.setEditDate(date);
        dataSet.setAttributesHash(dataSet.generateHash());

        // Dimension business types are cleared before the build, and only measures receive new
        // ones below.
        List<ModelFieldDTO> dimensions = dataSet.getDimensions();
        //清空维度的businessType
        for (ModelFieldDTO dto : dimensions) {
            dto.setBusinessType(null);
        }

        String currentIamToken;
        // A non-blank token wins, which lets processSheet pass the token captured on the request
        // thread. Otherwise the current thread's IAM token is used.
        if(StringUtils.isBlank(token)){
            currentIamToken = UserHelper.getCurrentIamToken();
        }else{
            currentIamToken = token;
        }

        //构建businessType
        JSONObject dataset = JSONObject.parseObject(JSON.toJSONString(dataSet));
        // businessTypeUtil receives dimensions followed by measures, plus a JSON copy of the
        // dataset. Its result holds businessTypeMap and extInfo.
        List<ModelFieldDTO> allFields = new ArrayList<>();
        allFields.addAll(dataSet.getDimensions());
        allFields.addAll(dataSet.getMeasures());
        JSONObject result = businessTypeUtil.buildBusinessTypes(allFields, dataset, "V2", currentIamToken);

        //把businessType设置进去
        Map<String, JSONObject> businessTypeMap = JSON.parseObject(JSON.toJSONString(result.get("businessTypeMap")), Map.class);
        // businessTypeMap is keyed by field data_name and is turned back into typed BusinessType
        // values on the measures.
        resetBusinessType(businessTypeMap, dataSet.getMeasures());

        //添加extInfo
        dataSet.setExtInfo(result.getJSONObject("extInfo"));
        // Inserted only after code, dates, hash, business types and extInfo are set. The operation
        // record is queued after the insert returns.
        datasetDao.insert(dataSet);

        // 记录操作
        RecordCommitLocal.add(new OperationRecordWrapper(dataSet.getApplication(), "agiledatainquiry_data_set", JSON.parseObject(JSON.toJSONString(dataSet)), "create"));
    }

    /**
     * Returns true when another dataset in the application has the same name. The record with the
     * given code is excluded, so editing a dataset without renaming it passes. Passing an empty
     * code makes every same-named dataset count.
     */
    private boolean nameUniqueCheck(String application, String name, String code) {
        return datasetDao.count(new Query(Criteria.where("application").is(application).and("name").is(name).and("code").ne(code))) > 0;
    }


    @Override
    public void editDataSet(DataSet dataSet) {
        // Replaces the stored document with the request body. The current user becomes the editor
        // and the edit date is now.
        UserPO user = UserHelper.getCurrentUser();
        String userName = user.getName();
        Date date = new Date();
        String code = dataSet.getCode();
        // Only the objectId is taken from the stored record. All other fields, including createBy
        // and createDate, come from the request.
        DataSet dataset = datasetDao.findOne(new Query(Criteria.where("code").is(code)));
        if (Objects.isNull(dataset)) {
            throw new BusinessException("数据集不存在");
        }

        if (nameUniqueCheck(dataSet.getApplication(), dataSet.getName(), code)) {
            throw new BusinessException("数据集名称重复");
        }

        // Dimension business types are always cleared, even when the hash is unchanged and no
        // rebuild follows.
        List<ModelFieldDTO> dimensions = dataSet.getDimensions();
        //清空维度的businessType
        for (ModelFieldDTO dto : dimensions) {
            dto.setBusinessType(null);
        }

        //去除字段的lang
        removeLang(dataSet.getMeasures());
        removeLang(dataSet.getDimensions());

        // Copying the objectId makes save overwrite the existing document instead of inserting a
        // new one.
        dataSet.setObjectId(dataset.getObjectId());
        dataSet.setEditBy(userName);
        dataSet.setEditDate(date);
        // The hash sent by the client is compared with one regenerated from the edited attributes.
        // When they match, measure business types and extInfo are saved as sent.
        String attributesHash = dataSet.getAttributesHash();
        String newHash = dataSet.generateHash();

        String currentIamToken = UserHelper.getCurrentIamToken();

        //如果hash变了，则重新构建businessType
        if (!StringUtils.equals(attributesHash, newHash)) {
            // On a hash change, business types are rebuilt exactly as in addDataSet. The new hash
            // is stored so the next edit compares against it.
            List<ModelFieldDTO> allFields = new ArrayList<>();
            allFields.addAll(dataSet.getDimensions());
            allFields.addAll(dataSet.getMeasures());
            JSONObject datasetJSON = JSONObject.parseObject(JSON.toJSONString(dataSet));
            JSONObject result = businessTypeUtil.buildBusinessTypes(allFields, datasetJSON, "V2", currentIamToken);

            Map<String, JSONObject> businessTypeMap = JSON.parseObject(JSON.toJSONString(result.get("businessTypeMap")), Map.class);
            resetBusinessType(businessTypeMap, dataSet.getMeasures());

            dataSet.setExtInfo(result.getJSONObject("extInfo"));
            dataSet.setAttributesHash(newHash);
        }

        datasetDao.save(dataSet);

        // 记录操作
        RecordCommitLocal.add(new OperationRecordWrapper(dataSet.getApplication(), "agiledatainquiry_data_set", JSON.parseObject(JSON.toJSONString(dataSet)), "update"));
    }

    /**
     * Nulls the lang of every field. A null or empty list is left alone.
     */
    private void removeLang(List<ModelFieldDTO> fieldDTOS) {
        if (CollectionUtils.isEmpty(fieldDTOS)) {
            return;
        }
        fieldDTOS.forEach(item -> item.setLang(null));
    }


    //重设businessType
    private void resetBusinessType(Map<String, JSONObject> businessTypeMap, List<ModelFieldDTO> measures) {
        // Sets each measure's businessType from the entry under its data_name. Measures without an
        // entry keep their current value, and an empty map changes nothing.
        if (CollectionUtils.isEmpty(businessTypeMap)) {
            return;
        }
        for (ModelFieldDTO dto : measures) {
            JSONObject businessTypeJson = businessTypeMap.get(dto.getData_name());
            if (Objects.nonNull(businessTypeJson)) {
                // The JSON round trip converts the untyped map value into a BusinessType.
                BusinessType businessType = JSON.parseObject(JSON.toJSONString(businessTypeJson), BusinessType.class);
                dto.setBusinessType(businessType);
            }
        }
    }

    @Override
    public DataSet getDetail(String code) {
        // Loads the dataset by code. It fills tableFields from the model detail fetched by its
        // modelId, passed as a string.
        DataSet dataset = datasetDao.findOne(new Query(Criteria.where("code").is(code)));
        DataModelDetailResponse modelDetail = dataSourceService.getModelDetail(String.valueOf(dataset.getModelId()));
        dataset.setTableFields(modelDetail.getFields());
        return dataset;
    }

    @Override
    public void deleteDataSet(DataSetDeleteReq deleteReq) {
        //判断是否被知识引用，如果被引用，则不能删除
        List<KnowledgeBase> knowledgeBases = knowledgeBaseDao.find(new Query(Criteria.where("effectiveSets.code").in(deleteReq.getCodes())));
        // Deletion is all or nothing. If any listed code is referenced by a knowledge base's
        // effectiveSets or has an implicit association, nothing is deleted; otherwise every listed
        // code is removed in one query.
        if (!CollectionUtils.isEmpty(knowledgeBases)) {
            throw new BusinessException("数据集被知识引用不能删除");
        }
        //判断是否存在隐式关联，不存在才删除
        List<ImplicitAssociation> relation = implicitAssociationDao.findRelation(deleteReq);
        if (!CollectionUtils.isEmpty(relation)) {
            throw new BusinessException("数据集存在隐式关联不能删除");
        }
        datasetDao.delete(new Query(Criteria.where("code").in(deleteReq.getCodes())));
    }

    @Override
    public void updateStatus(UpdateStatusDto updateStatusDto) {
        // Only a change to status 0 checks implicit associations. Any other status is saved
        // without checks, and the change is recorded as an update.
        DataSet dataset = datasetDao.findOne(new Query(Criteria.where("code").is(updateStatusDto.getCode())));
        if (Objects.isNull(dataset)) {
            throw new BusinessException("数据集不存在");
        }
        //如果是停用，则需要判断是否存在隐式关联，如果存在则不能停用
        if (Objects.equals(updateStatusDto.getStatus(), 0)) {
            checkRelation(dataset.getApplication(), updateStatusDto.getCode(), "停用");
        }

        dataset.setStatus(updateStatusDto.getStatus());
        datasetDao.save(dataset);
        // 记录操作
        RecordCommitLocal.add(new OperationRecordWrapper(dataset.getApplication(), "agiledatainquiry_data_set", JSON.parseObject(JSON.toJSONString(dataset)), "update"));
    }

    /**
     * 解析excel文件
     */
    @Override
    public ExcelParseInfo parseExcel(MultipartFile file) {
        //key:sheetName value:以列命名的map
        Map<String, List<LinkedHashMap<String, String>>> result = new LinkedHashMap<>();
        //文件大小
        if (file.getSize() > (50 * 1024 * 1024)) {
            // Files above 52,428,800 bytes (50 * 1024 * 1024) are refused before any reading.
            throw new BusinessException("文件大小不能超过50MB");
        }
        String fileName = file.getOriginalFilename();
        assert fileName != null;
        // The suffix is the text after the last dot, lower-cased, so "Sales.XLSX" gives "xlsx". It
        // picks the reader here and is later stored as fileType for addFromExcel.
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        try {
            // Any other suffix leaves result empty and ends in the empty-content error below. Any
            // exception while reading, including the BusinessException for too many sheets or too
            // few rows, is rethrown as a RuntimeException carrying its message.
            if ("csv".equals(suffix)) {
                result.putAll(processCsvFile(file));
            } else if ("xls".equals(suffix) || "xlsx".equals(suffix)) {
                result.putAll(processExcelFile(file, suffix));
            }
        } catch (Exception e) {
            throw new RuntimeException("解析文件失败: " + e.getMessage(), e);
        }

        if (CollectionUtils.isEmpty(result)) {
            throw new BusinessException("解析文件内容为空");
        }

        List<JSONObject> request = new ArrayList<>();
        //保存每个sheet的数据 用于预览
        Map<String, JSONObject> sheetData = new LinkedHashMap<>();
        // Each sheet gets two JSON objects with the same columns. One holds the first 10 rows for
        // the semantic request; the other holds every row read and becomes the sheet's preview
        // data in the response.
        for (Map.Entry<String, List<LinkedHashMap<String, String>>> map : result.entrySet()) {
            //sheetName
            String sheetName = map.getKey();
            //当前sheet数据
            List<LinkedHashMap<String, String>> data = map.getValue();
            // Column names come from the first row's keys, while each row contributes its values
            // in its own key order.
            LinkedHashMap<String, String> data0 = data.get(0);
            //获取列名称
            List<String> columns = new ArrayList<>(data0.keySet());
            //存放预览数据
            List<List<String>> datas = new ArrayList<>();
            //存放所有数据
            List<List<String>> all = new ArrayList<>();
            int count = 0;
            for (LinkedHashMap<String, String> map1 : data) {
                all.add(new ArrayList<>(map1.values()));
                if (count < 10) {
                    datas.add(new ArrayList<>(map1.values()));
                }
                count++;
            }
            //保存预览数据
            JSONObject schema = new JSONObject();
            schema.put("sheetName", sheetName);
            schema.put("columns", columns);
            schema.put("datas", datas);

            //保存所有数据
            JSONObject schema1 = new JSONObject();
            schema1.put("sheetName", sheetName);
            schema1.put("columns", columns);
            schema1.put("datas", all);
            sheetData.put(sheetName, schema1);
            request.add(schema);
        }
        log.info("request:{}", request);

        //获取gpt语义
        List<GPTTableInfo> tableInfos = scrumbiApiHelper.getGPTTableInfos(request);
        // An empty semantic answer returns an ExcelParseInfo with no details and no fileId, and
        // the file is not uploaded.
        if (CollectionUtils.isEmpty(tableInfos)) {
            log.info("语义接口返回数据为空");
            return new ExcelParseInfo();
        }
        //key:sheetName value:gptTableInfo
        Map<String, GPTTableInfo> tableInfoMap = tableInfos.stream().collect(Collectors.toMap(GPTTableInfo::getSheetName, tableInfo -> tableInfo, (existing, replacement) -> existing));
        //组装返回参数
        ExcelParseInfo parseInfo = new ExcelParseInfo();
        // Semantic results are matched to sheets by sheetName. If two results share a name, the
        // toMap merge function keeps the first.
        List<ExcelSheetInfo> details = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : sheetData.entrySet()) {
            ExcelSheetInfo excelSheetInfo = new ExcelSheetInfo();
            //设置预览数据
            JSONObject value = entry.getValue();
            PreviewData previewData = JSONObject.parseObject(JSON.toJSONString(value), PreviewData.class);
            excelSheetInfo.setPreviewData(previewData);

            //预览key
            String sheetName = entry.getKey();
            GPTTableInfo gptTableInfo = tableInfoMap.get(sheetName);
            excelSheetInfo.setName(sheetName);
            // The semantic table name becomes the sheet's modelCode, used as the created table's
            // code and as the map_field prefix until processSheet replaces it with the code the
            // table service returns.
            excelSheetInfo.setModelCode(gptTableInfo.getTableName());

            List<GPTFieldInfo> fields = gptTableInfo.getFields();
            List<ModelFieldDTO> tableFields = convertGPTFields(fields, gptTableInfo.getTableName());
            excelSheetInfo.setTableFields(tableFields);

            details.add(excelSheetInfo);
        }
        parseInfo.setDetails(details);

        //上传dmc
        File file1 = null;
        // The upload goes to DMC with dmcService's expiry date. The returned fileId is what
        // addFromExcel later downloads.
        String fileId;
        try {
            fileName = file.getOriginalFilename();
            // The upload is copied to a temp file named after the original file. The copy is
            // deleted after an IOException and once the upload returns.
            file1 = SafeFileUtils.createFile(excelTempFile + File.separator + fileName);
            FileUtils.copyInputStreamToFile(file.getInputStream(), file1);
            fileId = dmcService.uploadFile2Dmc(file1, dmcService.getExpireDate());
        } catch (IOException e) {
            FileUtils.deleteQuietly(file1);
            throw new BusinessException("上传文件到dmc失败");
        }
        FileUtils.deleteQuietly(file1);
        // An empty fileId is treated as a failed upload even though no exception was raised.
        if (StringUtils.isEmpty(fileId)) {
            throw new BusinessException("上传文件到dmc失败.");
        }
        parseInfo.setFileId(fileId);
        // fileType keeps the lower-cased suffix so processExcelData can pick the CSV or Excel
        // reader for the downloaded copy.
        parseInfo.setFileType(suffix);

        return parseInfo;
    }

    @Override
    public List<JSONObject> addFromExcel(ExcelParseInfo info) {
        // 参数校验
        validateExcelParseInfo(info);

        // Validation and the download run before anything is submitted. The download sets the temp
        // file's reference count to the number of sheets.
        List<ExcelSheetInfo> details = info.getDetails();
        // 获取共享参数
        Long dataSourceId = info.getDataSourceId();
        String application = info.getApplication();

        List<JSONObject> response = new ArrayList<>();

        // 获取当前token用于后续操作
        String iamToken = CurThreadInfoUtils.getIamToken();
        //文件地址
        String tempFilePath = downloadFileToTempLocation(info);

        // 逐个提交每个sheet的处理任务
        int submitted = 0;
        // Each iteration builds the dataset on the request thread, covering code, recommended
        // questions and translations. It records 20 of 1000 progress and hands the heavy work to
        // the pool; once all are submitted the method returns code and name per sheet without
        // waiting.
        try {
            for (ExcelSheetInfo sheetInfo : details) {
                DataSet dataSet = buildDataset(sheetInfo, dataSourceId, application, info.getDataSourceName());

                JSONObject res = new JSONObject();
                res.put("code", dataSet.getCode());
                res.put("name", dataSet.getName());
                response.add(res);

                // 设置每个数据集初始进度
                processRecordService.setProcess(dataSet.getCode(), application, new BigDecimal(20), new BigDecimal(1000));

                // 提交到线程池
                submitSheetProcessingTask(info, sheetInfo, dataSet, iamToken, tempFilePath);
                // submitted counts references already handed to tasks, each of which releases its
                // own. A rejected task has already released its reference inside
                // submitSheetProcessingTask.
                submitted++;
            }
        } catch (RuntimeException e) {
            // Sheets that were never submitted release their references here.
            for (int i = submitted; i < details.size(); i++) {
                // If building sheet i throws, sheets i to the end are released here. With 3 sheets
                // and a failure on the second, two references are released here and the first
                // sheet's task releases the third.
                decrementRefCountAndCleanup(tempFilePath);
            }
            throw e;
        }
        return response;
    }

    @Override
    public List<JSONObject> queryProcess(QueryProcessRequest request) {
        // Reads each code's entry from the application's AGILE_ADD_FROM_EXCEL_ hash. A missing
        // entry is reported as progress 0 with its code, a JSONObject entry is returned as stored,
        // and any other stored type yields an empty object.
        List<String> codeList = request.getCodeList();
        List<JSONObject> response = new ArrayList<>();

        for (String code : codeList) {
            Object progress = redisService.hGet("AGILE_ADD_FROM_EXCEL_" + request.getApplication(), code);
            JSONObject value = new JSONObject();
            if (progress == null) {
                progress = BigDecimal.ZERO;
                value.put("progress", progress);
                value.put("code", code);
            } else if (progress instanceof JSONObject) {
                value = (JSONObject) progress;
            }

            response.add(value);
        }
        return response;
    }

    private void checkRelation(String application, String code, String notice) {
        // Wraps a single code in a delete request so the same implicit-association lookup as
        // deleteDataSet applies. notice completes the error message with the blocked action.
        DataSetDeleteReq req = new DataSetDeleteReq();
        req.setApplication(application);
        req.setCodes(Collections.singletonList(code));
        List<ImplicitAssociation> relation = implicitAssociationDao.findRelation(req);
        if (!CollectionUtils.isEmpty(relation)) {
            throw new BusinessException("数据集存在隐式关联不能" + notice);
        }
    }

    // 提交sheet处理任务到线程池
    private void submitSheetProcessingTask(ExcelParseInfo info, ExcelSheetInfo sheetInfo,
                                           DataSet dataSet, String iamToken,
                                           String tempFilePath) {
        try {
            // When the pool rejects the task, processSheet never runs, so this path writes the
            // failure status and releases the reference itself. The exception is not rethrown, so
            // addFromExcel goes on with the next sheet.
            agileDataBusinessPool.execute(() ->
                    processSheet(info, sheetInfo, dataSet, iamToken, tempFilePath));
        } catch (RejectedExecutionException e) {
            log.error("线程池已满，无法处理sheet: {}", sheetInfo.getDatasetName(), e);
            updateErrorStatus(info.getApplication(), dataSet.getCode(), "系统繁忙，请稍后重试");
            decrementRefCountAndCleanup(tempFilePath);
        }
    }

    private void processSheet(ExcelParseInfo info, ExcelSheetInfo sheetInfo,
                              DataSet dataSet, String iamToken,
                              String tempPath) {

        // Progress in this task goes 60, 80, then 1000 of 1000, all written under the dataset code
        // generated in buildDataset.
        String application = info.getApplication();
        Long dataSourceId = info.getDataSourceId();

        Long tableId = null;
        try {
            log.info("开始处理sheet: {}", sheetInfo.getName());

            // 更新初始进度
            updateProgress(dataSet.getCode(), application, 60, 1000);

            // The name is checked again because validation ran before submission, and another
            // sheet or request may have saved the same name since.
            if (nameUniqueCheck(dataSet.getApplication(), dataSet.getName(), dataSet.getCode())) {
                throw new BusinessException("数据集名称重复");
            }
            // 创建表
            CreateTableReq req = buildCreateTableReq(dataSourceId, sheetInfo);
            // The returned JSON supplies the table id and code. Without an id the task fails
            // before any data is written.
            JSONObject createResult = createTable(req, iamToken);
            tableId = createResult.getLong("id");
            String table = createResult.getString("code");

            if (tableId == null) {
                throw new BusinessException("创建表失败");
            }
            // modelId and modelCode now point at the created table, replacing the semantic table
            // name set in buildDataset.
            dataSet.setModelId(tableId);
            dataSet.setModelCode(table);

            List<ModelFieldDTO> dimensions = dataSet.getDimensions();
            List<ModelFieldDTO> measures = dataSet.getMeasures();

            // map_field becomes "<table>__<data_name>" using the created table's code, so table
            // "t1" with field "amt" gives "t1__amt".
            processMapField(dimensions, table);
            processMapField(measures, table);

            // 更新进度
            updateProgress(dataSet.getCode(), application, 80, 1000);

            // 读取和保存每个sheet的数据
            log.info("processExcelData before");
            // Rows are imported before the dataset is saved, so a failed import leaves no dataset
            // record and the created table is dropped below.
            processExcelData(info, sheetInfo, dataSet, tableId, iamToken, tempPath);
            log.info("processExcelData after");
            //保存数据集
            addDataSet(dataSet, iamToken);

            // 完成进度更新
            updateProgress(dataSet.getCode(), application, 1000, 1000);
            log.info("完成处理sheet: {}", sheetInfo.getName());

        } catch (Exception e) {
            // Any failure, such as a duplicate name, the dataset limit in addDataSet or an import
            // error, stores progress -1 with the exception message. The table is dropped only when
            // one was created.
            log.error("处理sheet失败: {}", sheetInfo.getDatasetName(), e);
            // 删除已创建的表
            if (tableId != null) {
                safeDropTable(tableId, iamToken);
            }
            updateErrorStatus(application, dataSet.getCode(), e.getMessage());
        } finally {
            // 确保临时文件被处理
            decrementRefCountAndCleanup(tempPath);
        }
    }

    /**
     * 减少引用计数并清理文件
     */
    private void decrementRefCountAndCleanup(String filePath) {
        // Called once per sheet. The call that brings the count to 0 deletes the file and drops
        // both map entries; an unknown path does nothing, and if deletion fails the entries stay
        // with a count of 0.
        AtomicInteger refCount = fileRefCounts.get(filePath);
        if (refCount != null && refCount.decrementAndGet() == 0) {
            try {
                Files.deleteIfExists(Paths.get(filePath));
                fileRefCounts.remove(filePath);
                fileCreateTimes.remove(filePath);
            } catch (IOException e) {
                log.warn("删除临时文件失败: {}", filePath, e);
            }
        }
    }


    private void processMapField(List<ModelFieldDTO> fieldDTOS, String table) {
        // Null or empty field lists are skipped, so a sheet without measures or dimensions passes.
        if (CollectionUtils.isEmpty(fieldDTOS)) {
            return;
        }
        for (ModelFieldDTO dto : fieldDTOS) {
            dto.setMap_field(table + "__" + dto.getData_name());
        }
    }

    // 处理Excel数据读取和保存
    private void processExcelData(ExcelParseInfo info, ExcelSheetInfo sheetInfo,
                                  DataSet dataSet, Long tableId, String iamToken, String tempPath) {

        try {
            // One listener per sheet carries the dataset code, table id, token and batch size.
            // Each call opens its own stream on the shared temp file, so concurrent sheets do not
            // share a stream.
            BatchReadListener batchReadListener = new BatchReadListener(batchDataHandler, processRecordService, info.getApplication(), dataSet.getCode(), sheetInfo, tableId, iamToken, batchImportSize);

            try (InputStream fileStream = Files.newInputStream(Paths.get(tempPath))) {
                switch (info.getFileType().toLowerCase()) {
                    case "csv":
                        processCsvFileData(fileStream, batchReadListener);
                        break;
                    case "xls":
                    case "xlsx":
                        processExcelFileData(fileStream, info.getFileType(), sheetInfo.getName(), batchReadListener);
                        break;
                    default:
                        throw new BusinessException("不支持的文件类型: " + info.getFileType());
                }
            }
        } catch (IOException e) {
            // IO failures while opening or reading become a BusinessException, which processSheet
            // turns into an error status.
            throw new BusinessException("处理Excel数据失败: " + e.getMessage(), e);
        }
    }

    private JSONObject createTable(CreateTableReq req, String iamToken) {
        if ("local".equals(deployCloud)) {
            return dmpApiHelper.createTable(req, iamToken);
        } else {
            return dcdpApiHelper.createTable(req, iamToken);
        }
    }

    private void safeDropTable(Long tableId, String iamToken) {
        // Errors from dropping are logged and swallowed so that the original failure is still
        // written to the progress hash.
        try {
            if (tableId != null) {
                if ("local".equals(deployCloud)) {
                    dmpApiHelper.dropTable(tableId, iamToken);
                } else {
                    dcdpApiHelper.dropTable(tableId, iamToken);
                }
            }
        } catch (Exception ex) {
            log.error("删除表失败: {}", tableId, ex);
        }
    }

    private void updateProgress(String code, String application, int current, int total) {
        // Every call in this class passes 1000 as the total, with the current value as the step
        // reached.
        processRecordService.setProcess(code, application, new BigDecimal(current), new BigDecimal(total));
    }

    private void updateErrorStatus(String application, String code, String message) {
        JSONObject value = new JSONObject();
        // progress -1 marks failure, and queryProcess returns this object unchanged, message
        // included.
        value.put("progress", -1);
        value.put("message", message);
        value.put("code", code);
        redisService.hSet("AGILE_ADD_FROM_EXCEL_" + application, code, value, expireTime);
    }

    private String downloadFileToTempLocation(ExcelParseInfo info) {
        // The path is <excelTempFile>/<fileId>.<fileType>. It is checked to stay inside the temp
        // folder before anything is written.
        String tempPath = excelTempFile + File.separator + info.getFileId() + "." + info.getFileType();
        ensureInsideTempFolder(tempPath);

        // The download stream is closed by try-with-resources. An IOException becomes a
        // BusinessException before any reference count is recorded.
        try (InputStream zipInputStream = dmcService.download(info.getFileId())) {
            FileUtil.writeFromStream(zipInputStream, tempPath);
        } catch (IOException e) {
            throw new BusinessException(e);
        }

        // 记录文件的创建时间和引用计数
        fileRefCounts.put(tempPath, new AtomicInteger(info.getDetails().size()));
        fileCreateTimes.put(tempPath, System.currentTimeMillis());

        return tempPath;
    }

    private void ensureInsideTempFolder(String tempPath) {
        // Both paths are made absolute and normalized before comparing, so a fileId of "../x"
        // resolves outside the folder and is rejected. The folder path itself is rejected too.
        Path base = Paths.get(excelTempFile + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(tempPath).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new BusinessException("文件路径不合法");
        }
    }

    private void validateExcelParseInfo(ExcelParseInfo info) {
        // Checks run in order: info present, fileId non-empty, at least one sheet, then names.
        // Every name already used in the application is collected and reported in one error.
        if (info == null) {
            throw new BusinessException("解析信息不能为空");
        }
        if (StringUtils.isEmpty(info.getFileId())) {
            throw new BusinessException("文件id不存在");
        }
        if (info.getDetails() == null || info.getDetails().isEmpty()) {
            throw new BusinessException("Excel sheet信息不能为空");
        }

        List<ExcelSheetInfo> details = info.getDetails();
        List<String> repeatNames = new ArrayList<>();
        for (ExcelSheetInfo detail : details) {
            // An empty code makes every same-named dataset in the application count as a clash.
            if (nameUniqueCheck(info.getApplication(), detail.getDatasetName(), "")) {
                repeatNames.add(detail.getDatasetName());
            }
        }
        if (!CollectionUtils.isEmpty(repeatNames)) {
            throw new BusinessException("以下数据集名称数据库中已存在，请修改:" + repeatNames);
        }
    }

    // 创建数据集对象
    private DataSet buildDataset(ExcelSheetInfo sheetInfo, Long dataSourceId, String application, String dataSourceName) {
        // Runs on the request thread, so the current user is read here and both author fields are
        // filled, which spares addDataSet its own user lookup later.
        DataSet dataSet = new DataSet();
        UserPO user = UserHelper.getCurrentUser();
        String userName = user.getName();
        dataSet.setCreateBy(userName);
        dataSet.setEditBy(userName);

        // Imported datasets start enabled with queryMode 1, readMode "headContent" and
        // quickQuestion "AI", and the dataset name doubles as the description.
        dataSet.setStatus(1);
        dataSet.setQueryMode(1);
        dataSet.setName(sheetInfo.getDatasetName());
        dataSet.setApplication(application);
        dataSet.setDataSourceId(dataSourceId);
        dataSet.setDataSourceName(dataSourceName);
        dataSet.setModelCode(sheetInfo.getModelCode());
        dataSet.setReadMode("headContent");
        dataSet.setQuickQuestion("AI");
        dataSet.setDescription(sheetInfo.getDatasetName());
        // When the sheet's lang map holds a MultiLanguageDTO under "datasetName", the same object
        // is used for both name and description. Otherwise the name is translated below.
        MultiLanguageDTO multiLanguageDTO = (MultiLanguageDTO) sheetInfo.getLang().get("datasetName");
        Map<String, MultiLanguageDTO> languageDTOMap = new HashMap<>();
        if (multiLanguageDTO != null) {
            languageDTOMap.put("name", multiLanguageDTO);
            languageDTOMap.put("description", multiLanguageDTO);
        }
        dataSet.setLang(languageDTOMap);
        // The code is generated now so addFromExcel can return it and progress can be tracked
        // under it before the table exists.
        String code = CodeGenerateUtil.generateCode("DS");
        code = codeUniqueCheck.codeUniqueCheck("DS", code, datasetDao);
        dataSet.setCode(code);

        List<ModelFieldDTO> dimensions = sheetInfo.getDimensions();
        List<ModelFieldDTO> measures = sheetInfo.getMeasures();

        dataSet.setDimensions(dimensions);
        dataSet.setMeasures(measures);

        //语义推荐
        List<FieldSchema> fieldSchemas = new ArrayList<>();
        // Only measures are sent as field schemas for the recommended questions; dimensions are
        // not included.
        for (ModelFieldDTO recommendFieldDto : measures) {
            FieldSchema fieldSchema = new FieldSchema();
            fieldSchema.setName(recommendFieldDto.getData_name());
            fieldSchema.setDataType(recommendFieldDto.getData_type());
            fieldSchema.setTitle(recommendFieldDto.getName());
            fieldSchemas.add(fieldSchema);
        }
        JSONObject scrumbiReq = new JSONObject();
        scrumbiReq.put("datasetName", sheetInfo.getDatasetName());
        scrumbiReq.put("description", sheetInfo.getDatasetName());
        scrumbiReq.put("fieldSchema", fieldSchemas);
        JSONArray recommended = scrumbiApiHelper.recommended(scrumbiReq);
        List<Recommend> recommendList = new ArrayList<>();

        //翻译推荐问题
        if(!CollectionUtils.isEmpty(recommended)){
            //批量翻译推荐问题 key:question,value:question
            Map<String, String> content=new HashMap<>();
            // Questions are translated in one batch keyed by their own text. Duplicate questions
            // share a map entry, but each still becomes its own Recommend.
            for (int i = 0; i < recommended.size(); i++) {
                String question = recommended.getString(i);
                content.put(question, question);
            }
            Map<String, Map<String, MultiLanguageDTO>> questionLang = translateService.translateBatch(content, "question");

            for (int i = 0; i < recommended.size(); i++) {
                Recommend recommend = new Recommend();
                recommend.setQuestion(recommended.getString(i));
                //多语言支持
                recommend.setLang(questionLang.get(recommend.getQuestion()));
                recommendList.add(recommend);
            }
        }

        // An empty recommendation result leaves an empty question list.
        dataSet.setQuestions(recommendList);

        //翻译多语言
        if(CollectionUtils.isEmpty(dataSet.getLang())){
            // Translation is requested only when no datasetName entry was supplied, filling both
            // name and description from the dataset name.
            Map<String, String> transReq = new HashMap<>();
            transReq.put("name", sheetInfo.getDatasetName());
            transReq.put("description", sheetInfo.getDatasetName());
            Map<String, MultiLanguageDTO> translateMultiLanguageDTO = translateService.getTranslateMultiLanguageDTO(transReq);
            dataSet.setLang(translateMultiLanguageDTO);
        }

        return dataSet;
    }


    private void processExcelFileData(InputStream inputStream, String excelType, String name, BatchReadListener batchReadListener) {
        // Any type other than exactly "xls" is read as XLSX. headRowNumber 1 treats the first row
        // as the header, and only the named sheet is read.
        ExcelTypeEnum excelTypeEnum = excelType.equals("xls") ? ExcelTypeEnum.XLS : ExcelTypeEnum.XLSX;
        EasyExcel.read(inputStream)
                .excelType(excelTypeEnum)
                .sheet(name)
                .registerReadListener(batchReadListener)
                .headRowNumber(1).doRead();
    }

    /**
     * Delimiter detection and row delivery to the listener are handled by UniversalCsvReader.
     */
    private void processCsvFileData(InputStream inputStream, BatchReadListener batchReadListener) throws IOException {
        universalCsvReader.readCsvWithAutoDelimiter(inputStream, batchReadListener);
    }


    private CreateTableReq buildCreateTableReq(Long dataSourceId, ExcelSheetInfo sheetInfo) {
        // The table code is the sheet's modelCode, and the name falls back to the sheet name when
        // the dataset name is blank. Fields are listed dimensions first, then measures, each
        // taking data_name as code, name as description, and standardType, length and accuracy
        // from the field.
        CreateTableReq req = new CreateTableReq();
        req.setDataSourceId(dataSourceId);
        req.setCode(sheetInfo.getModelCode());
        req.setName(StringUtils.isBlank(sheetInfo.getDatasetName()) ? sheetInfo.getName() : sheetInfo.getDatasetName());

        List<CreateTableField> fields = new ArrayList<>();
        List<ModelFieldDTO> dimensions = sheetInfo.getDimensions();
        List<ModelFieldDTO> measures = sheetInfo.getMeasures();

        List<ModelFieldDTO> all = new ArrayList<>();
        all.addAll(dimensions);
        all.addAll(measures);

        for (ModelFieldDTO dto : all) {
            CreateTableField field = new CreateTableField();
            field.setFieldCode(dto.getData_name());
            field.setDescription(dto.getName());
            field.setLatitudeMeasurement(dto.getLatitudeMeasurement());
            field.setFieldType(dto.getStandardType());
            field.setFieldLength(dto.getFieldLength());
            field.setFieldAccuracy(dto.getFieldAccuracy());
            fields.add(field);
        }
        req.setFields(fields);
        return req;
    }


    private List<ModelFieldDTO> convertGPTFields(List<GPTFieldInfo> fields, String tableName) {
        // Names, titles and types are trimmed. Each field starts non-required, not sortable or
        // filterable, with no enums, flagged as a data key but not a business key.
        List<ModelFieldDTO> modelFieldDTOS = new ArrayList<>();
        for (GPTFieldInfo fieldInfo : fields) {
            ModelFieldDTO dto = new ModelFieldDTO();
            dto.setMap_field(tableName + "__" + fieldInfo.getName().trim());
            dto.setData_name(fieldInfo.getName().trim());
            dto.setName(fieldInfo.getTitle().trim());
            dto.setMap_field(tableName + "__" + fieldInfo.getName().trim());
            convertFieldType(dto, fieldInfo.getType().trim());
            dto.setEnums(new ArrayList<>());
            dto.setRequired("false");
            dto.setCan_sort(false);
            dto.setCan_filter(false);
            dto.setIs_datakey("true");
            dto.setIs_businesskey(false);
            dto.setIs_array(false);
            // latitudeMeasurement is 2 when data_type is "numeric" or "decimal" and 1 otherwise,
            // so the type must be converted first.
            dto.setLatitudeMeasurement(StringUtils.equals(dto.getData_type(), "numeric") || StringUtils.equals(dto.getData_type(), "decimal") ? 2 : 1);

            modelFieldDTOS.add(dto);
        }

        return modelFieldDTOS;
    }

    private void convertFieldType(ModelFieldDTO dto, String type) {
        // The type is split into a name and a parenthesized argument. For "DECIMAL(18,2)" this
        // gives length 18 and accuracy 2. "VARCHAR(50)" always gets length 65535, and "INT(11)"
        // gets length 11. The DECIMAL check ignores case and the VARCHAR check is case-sensitive,
        // while getFieldType receives the upper-cased name.
        Pattern pattern = Pattern.compile("([^(]+)\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(type);
        if (matcher.find()) {
            String outside = matcher.group(1);
            String inside = matcher.group(2);
            String fieldType = DataSourceServiceImpl.getFieldType(outside.toUpperCase());
            dto.setData_type(StringUtils.isBlank(fieldType) ? "string" : fieldType);
            if ("DECIMAL".equalsIgnoreCase(outside)) {
                String[] split = inside.split(",");
                dto.setFieldLength(Integer.parseInt(split[0].trim()));
                dto.setFieldAccuracy(Integer.parseInt(split[1].trim()));
            } else if ("VARCHAR".equals(outside)) {
                dto.setFieldLength(65535);
            } else {
                dto.setFieldLength(Integer.parseInt(inside));
            }
            dto.setStandardType(outside);
        } else {
            // Without parentheses, e.g. "DATE", the whole upper-cased type is mapped, and an
            // unmapped type gets data_type "string". A mapped "date" stores standard type
            // DATETIME; anything else keeps the upper-cased type.
            String fieldType = DataSourceServiceImpl.getFieldType(type.toUpperCase());
            dto.setData_type(StringUtils.isBlank(fieldType) ? "string" : fieldType);
            if (StringUtils.equals(dto.getData_type(), "date")) {
                dto.setStandardType("DATETIME");
            } else {
                dto.setStandardType(type.toUpperCase());
            }
        }
    }

    private Map<String, List<LinkedHashMap<String, String>>> processExcelFile(MultipartFile file, String suffix) throws IOException {
        // result is a HashMap, so sheets reach parseExcel in hash order rather than workbook
        // order.
        Map<String, List<LinkedHashMap<String, String>>> result = new HashMap<>();
        ExcelTypeEnum excelType;

        switch (suffix) {
            case "xls":
                excelType = ExcelTypeEnum.XLS;
                break;
            case "xlsx":
                excelType = ExcelTypeEnum.XLSX;
                break;
            default:
                throw new IllegalArgumentException("不支持的Excel格式: " + suffix);
        }

        // 读取所有 sheet 信息
        try (ExcelReader excelReader = EasyExcel.read(file.getInputStream()).excelType(excelType).build()) {
            // More than 10 sheets rejects the whole file.
            List<ReadSheet> sheets = excelReader.excelExecutor().sheetList();
            int size = sheets.size();
            if (size > 10) {
                throw new BusinessException("sheet页不能超过10个");
            }
            for (ReadSheet sheet : sheets) {
                String sheetName = sheet.getSheetName();
                SheetDataListener listener = new SheetDataListener(30);
                // Each sheet is read again from a fresh input stream, since the first reader only
                // lists the sheets.
                EasyExcel.read(file.getInputStream()).excelType(excelType).sheet(sheetName).registerReadListener(listener).headRowNumber(1).doRead();
                List<LinkedHashMap<String, String>> dataList = listener.getDataList();
                log.info("sheetName:{}预览数据条数:{}", sheetName, dataList.size());
                // Sheets yielding 2 rows or fewer are skipped rather than failing. If all are
                // skipped, parseExcel reports empty content.
                if (dataList.size() <= 2) {
                    log.info("sheetName:{}数据条数小于等于1", sheetName);
                    continue;
                }
                result.put(sheetName, listener.getDataList());
            }
            excelReader.finish();
        }

        return result;
    }

    private Map<String, List<LinkedHashMap<String, String>>> processCsvFile(MultipartFile file) throws IOException {
        Map<String, List<LinkedHashMap<String, String>>> result = new LinkedHashMap<>();
        String fileName = file.getOriginalFilename();
        // The sheet name is the file name up to its last dot, so "orders.v2.csv" becomes
        // "orders.v2".
        String sheetName = fileName.substring(0, fileName.lastIndexOf("."));

        try (InputStream inputStream = file.getInputStream()) {
            SheetDataListener listener = new SheetDataListener(30); // CSV 预览 30 行
            universalCsvReader.readCsvWithAutoDelimiter(inputStream, listener);

            List<LinkedHashMap<String, String>> dataList = listener.getDataList();
            log.info("sheetName:{}预览数据条数:{}", sheetName, dataList.size());

            // Unlike Excel sheets, a CSV with 2 rows or fewer fails the whole parse.
            if (dataList.size() <= 2) {
                throw new BusinessException("数据小于等于1条");
            }

            result.put(sheetName, listener.getDataList());
        }
        return result;
    }


}
