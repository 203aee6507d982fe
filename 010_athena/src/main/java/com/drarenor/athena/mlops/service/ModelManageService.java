/*
 * Manages time-series models for a tenant and application: the category tree, model bases that
 * hand out version labels, per-version detail records with their data and training configuration,
 * deployment documents, and the callbacks that report pipeline progress. A version is created by
 * createModel or tuningNewVersion, configured by updateDataConfig and saveTrainConfig while its
 * status is 0 or 5, and started by train, which saves a RunInfo, starts a pipeline and sets status
 * 6. The pipeline later calls callback with a step and run_info_id, which updates the RunInfo and
 * the dataset, merge or training fields of the version. learningCallback and queryLearningResult
 * record and list continual-learning runs as ModelDetailVersionInfo rows under a version. Public
 * methods run in a Spring transaction because the class is annotated @Transactional.
 */
package com.drarenor.athena.mlops.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.mlops.common.EnumConstants;
import com.drarenor.athena.mlops.common.config.AthenaConfig;
import com.drarenor.athena.mlops.common.config.MlopsConfig;
import com.drarenor.athena.mlops.common.util.CommonUtil;
import com.drarenor.athena.mlops.dao.dataset.DatasetConfigDataDao;
import com.drarenor.athena.mlops.dao.deploy.DeployEnvInfoDao;
import com.drarenor.athena.mlops.dao.deploy.ModelDeployLogDao;
import com.drarenor.athena.mlops.dao.model.DatasetTmpDao;
import com.drarenor.athena.mlops.dao.model.ModelBaseInfoDao;
import com.drarenor.athena.mlops.dao.model.ModelCategoryDirectoryDao;
import com.drarenor.athena.mlops.dao.model.ModelDetailInfoDao;
import com.drarenor.athena.mlops.dao.model.ModelDetailVersionInfoDao;
import com.drarenor.athena.mlops.dao.model.RunInfoDao;
import com.drarenor.athena.mlops.dao.tenant.SysModelTenantAuthDao;
import com.drarenor.athena.mlops.domain.dataset.DatasetConfigData;
import com.drarenor.athena.mlops.domain.dataset.MergeCondition;
import com.drarenor.athena.mlops.domain.dataset.MergeConfig;
import com.drarenor.athena.mlops.domain.dataset.MergeSub;
import com.drarenor.athena.mlops.domain.deploy.DeployEnvInfo;
import com.drarenor.athena.mlops.domain.deploy.ModelDeployLog;
import com.drarenor.athena.mlops.domain.model.DatasetTmp;
import com.drarenor.athena.mlops.domain.model.DictItem;
import com.drarenor.athena.mlops.domain.model.ModelBaseInfo;
import com.drarenor.athena.mlops.domain.model.ModelCategoryDirectory;
import com.drarenor.athena.mlops.domain.model.ModelDataConfig;
import com.drarenor.athena.mlops.domain.model.ModelDetailInfo;
import com.drarenor.athena.mlops.domain.model.ModelDetailVersionInfo;
import com.drarenor.athena.mlops.domain.model.ModelEvaluate;
import com.drarenor.athena.mlops.domain.model.RunInfo;
import com.drarenor.athena.mlops.domain.model.TimingDevelopConfig;
import com.drarenor.athena.mlops.domain.model.TimingHandleConfig;
import com.drarenor.athena.mlops.domain.tenant.ModelTenantAuth;
import com.drarenor.athena.mlops.dto.deploy.req.KeepLearningConfigDTO;
import com.drarenor.athena.mlops.dto.deploy.req.LearningCallbackDTO;
import com.drarenor.athena.mlops.dto.deploy.req.PublishModelDTO;
import com.drarenor.athena.mlops.dto.model.req.ClusterDimension;
import com.drarenor.athena.mlops.dto.model.req.CreateModelDTO;
import com.drarenor.athena.mlops.dto.model.req.CreateSceneDTO;
import com.drarenor.athena.mlops.dto.model.req.DataConfigDTO;
import com.drarenor.athena.mlops.dto.model.req.DataConfigDetailDTO;
import com.drarenor.athena.mlops.dto.model.req.QueryLearningResultDTO;
import com.drarenor.athena.mlops.dto.model.req.QueryModelBaseDTO;
import com.drarenor.athena.mlops.dto.model.req.TimingDevelopConfigDTO;
import com.drarenor.athena.mlops.dto.model.req.TimingHandleConfigDTO;
import com.drarenor.athena.mlops.dto.model.req.TrainConfigDTO;
import com.drarenor.athena.mlops.dto.model.req.ValidateModelNameDTO;
import com.drarenor.athena.mlops.dto.model.resp.CheckListDTO;
import com.drarenor.athena.mlops.dto.model.resp.DocumentResultDTO;
import com.drarenor.athena.mlops.dto.model.resp.FeatureImportantDTO;
import com.drarenor.athena.mlops.dto.model.resp.LearningResultDTO;
import com.drarenor.athena.mlops.dto.model.resp.ModelBaseWithDetailsDTO;
import com.drarenor.athena.mlops.dto.model.resp.ModelCategoryDirectoryDTO;
import com.drarenor.athena.mlops.dto.model.resp.ModelDeployInfoDTO;
import com.drarenor.athena.mlops.dto.model.resp.ModelDetailDTO;
import com.drarenor.athena.mlops.dto.model.resp.ModelDetailInfoRespDTO;
import com.drarenor.athena.mlops.dto.model.resp.PreviewDataDTO;
import com.drarenor.athena.mlops.dto.model.resp.QueryModelBaseRespDTO;
import com.drarenor.athena.mlops.dto.model.resp.TrainFinishDTO;
import com.drarenor.athena.mlops.service.guide.NodeProcessor;
import com.drarenor.athena.mlops.service.guide.ts.TsNodeParams;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Every collaborator is injected by Spring; the only state the service keeps itself is the two
 * service-id patterns and sdf, whose pattern is copied rather than its instance being used, so the
 * bean can serve concurrent requests.
 */
@Slf4j
@Service
@Transactional
public class ModelManageService {
    /**
     * Category directories form the tree in getTree and supply the model type, the document
     * template and the dataset template for a directory.
     */
    @Autowired
    private ModelCategoryDirectoryDao modelCategoryDirectoryDao;
    /**
     * Model bases carry the scene id, the version prefix and the currentVersion counter that
     * createModel and tuningNewVersion advance.
     */
    @Autowired
    private ModelBaseInfoDao modelBaseInfoDao;
    /**
     * Version records hold status, merge status, data and training configuration, training results
     * and error details; nearly every method loads one of these first.
     */
    @Autowired
    private ModelDetailInfoDao modelDetailInfoDao;
    /**
     * Holds the merged dataset headers and body that the step 2 callback saves and getPreviewData
     * shows for merged versions.
     */
    @Autowired
    private DatasetTmpDao datasetTmpDao;
    /**
     * getTenantId() scopes the tree counts, the duplicate-name check, new scenes and the model
     * list to the caller's tenant.
     */
    @Autowired
    private TenantManageService tenantService;
    /**
     * download fetches document templates by key for processDocument; delete removes stored files
     * when deleteModelDetailInfo removes a version.
     */
    @Autowired
    private ObsService obsService;
    /**
     * Dataset configuration rows belong to a version through modelDetailId; they drive previews,
     * become the training DSL in train and are copied with new ids by tuningNewVersion.
     */
    @Autowired
    private DatasetConfigDataDao dataDao;
    /**
     * One row per continual-learning run of a version, written by learningCallback, read by
     * queryLearningResult and removed with its files by deleteModelDetailInfo.
     */
    @Autowired
    private ModelDetailVersionInfoDao versionInfoDao;
    @Autowired
    private ModelDeployLogDao deployLogDao;
    /**
     * Selected by bean name; used for the gateway publish call in learningCallback and the field
     * type detection call in getDefaultDataConfig.
     */
    @Resource (name = "httpRestTemplate")
    RestTemplate restTemplate;
    /**
     * createAndRunPipeline starts the training run in train and returns the pipelineId, taskId and
     * taskName stored on the RunInfo.
     */
    @Autowired
    private CubeStudioReqService cubeStudioReqService;
    /**
     * getAppToken() is sent in the digi-middleware-auth-app header on both outbound HTTP calls of
     * this class.
     */
    @Autowired
    private AthenaConfig athenaConfig;
    /**
     * getGuide() is the base URL to which getDefaultDataConfig appends the fields_type_detector
     * path.
     */
    @Autowired
    private MlopsConfig mlopsConfig;
    /**
     * Resolves the environment id of a better learning result to its domain and gateway domain
     * before publishing.
     */
    @Autowired
    private DeployEnvInfoDao deployEnvInfoDao;
    @Autowired
    private AsyncDatasetService asyncDatasetService;
    /**
     * Pages the scene authorizations of a tenant; queryModel uses it when CommonUtil.isTenant() is
     * true.
     */
    @Autowired
    private SysModelTenantAuthDao sysModelTenantAuthDao;
    /**
     * MessageFormat patterns where {0} is the base's type and {1} its sceneId; with type a and
     * scene 7 they give ai.a.7.predict and ai.async.a.7.predict. sceneId is a string, so no number
     * grouping is inserted.
     */
    private static final String ESP_SERVICE_ID = "ai.{0}.{1}.predict";
    private static final String ESP_ASYNC_SERVICE_ID = "ai.async.{0}.{1}.predict";
    /**
     * RunInfo rows tie one pipeline run to a version; train and learningCallback create them,
     * callback finds them by run_info_id and sets status 1, 2 or 3.
     */
    @Autowired
    private RunInfoDao runInfoDao;

    /**
     * Only the pattern HH:mm of this formatter is read, by getStringDateFormatDelayOneHour, which
     * builds its own formatter from it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    @Autowired
    private ModelDeployLogDao modelDeployLogDao;
    /**
     * getLearningConfig gives the continual-learning settings of an environment and model base,
     * including the version and metric that queryLearningResult reports on.
     */
    @Autowired
    private DeployService deployService;


    /**
     * 获取模型目录树
     *
     * @param appCode 应用编码
     */
    public List<ModelCategoryDirectoryDTO> getTree(String appCode) {
        //1.获取全部目录
        List<ModelCategoryDirectory> modelCategoryDirectoryRepositoryAll = modelCategoryDirectoryDao.findAll();
        //2. 获取全部模型
        String tenantId = this.tenantService.getTenantId();
        // Directories are loaded for all tenants, but models only for the current tenant and
        // appCode, so counts show only this tenant's models in this application; groupingBy
        // rejects a null key, so each counted model needs a categoryDirectoryId.
        List<ModelBaseInfo> infos = this.modelBaseInfoDao.findAllByTenantIdAndAppCode(tenantId, appCode);

        // 3. 统计每个目录下的模型个数
        Map<String, Integer> categoryIdMap = infos.stream()
                .collect(
                        Collectors.groupingBy(
                                ModelBaseInfo::getCategoryDirectoryId,
                                Collectors.collectingAndThen(Collectors.counting(), Long::intValue)
                        )
                );

        // 4.组装返回对象
        List<ModelCategoryDirectoryDTO> modelCategoryDirectoryDTOList = new ArrayList<ModelCategoryDirectoryDTO>();
        // Each directory becomes one DTO with its own count only; counts are not added up into
        // parent directories. With models in directories A, A and B, A gets 2, B gets 1 and every
        // other directory keeps the initial 0.
        for (ModelCategoryDirectory modelCategoryDirectory : modelCategoryDirectoryRepositoryAll) {
            ModelCategoryDirectoryDTO modelCategoryDirectoryDTO = new ModelCategoryDirectoryDTO();
            modelCategoryDirectoryDTO.setCount(0);
            modelCategoryDirectoryDTO.setId(modelCategoryDirectory.getId());
            modelCategoryDirectoryDTO.setName(modelCategoryDirectory.getName());
            modelCategoryDirectoryDTO.setParentId(modelCategoryDirectory.getParentId());
            modelCategoryDirectoryDTO.setLevel(modelCategoryDirectory.getLevel());
            modelCategoryDirectoryDTO.setOrder(modelCategoryDirectory.getOrder());
            modelCategoryDirectoryDTO.setLang(modelCategoryDirectory.getLang());
            if (categoryIdMap.containsKey(modelCategoryDirectory.getId())) {
                modelCategoryDirectoryDTO.setCount(categoryIdMap.get(modelCategoryDirectory.getId()));
            }
            modelCategoryDirectoryDTOList.add(modelCategoryDirectoryDTO);
        }
        return modelCategoryDirectoryDTOList;
    }


    /**
     * 校验模型名称是否重复
     *
     * @param dto 模型名称、分类id及应用编码
     */
    public Boolean validateModelName(ValidateModelNameDTO dto) {
        //1.获取租户id
        Optional<ModelBaseInfo> optional = this.modelBaseInfoDao.findAllByModelNameAndCategoryDirectoryId(dto.getModelName().trim(), dto.getCategoryDirectoryId(), this.tenantService.getTenantId(), dto.getAppCode());
        // True means a model with this trimmed name already exists in the same directory, tenant
        // and app, so createScene treats true as a rejection; names that differ only by outer
        // spaces count as duplicates.
        if (optional.isPresent()) {
            return true;
        }
        return false;
    }


    /**
     * 创建模型版本
     *
     * @param modelDTO 创建模型版本
     */
    public String createModel(CreateModelDTO modelDTO) {
        // An unknown base id throws BusinessException before anything is written.
        String modelBaseId = modelDTO.getModelBaseId();
        Optional<ModelBaseInfo> optional = this.modelBaseInfoDao.findById(modelBaseId);
        ModelBaseInfo modelBase = optional.orElseThrow(() -> new BusinessException("无效的模型标识"));
        //1.新建一个模型id
        ModelDetailInfo modelDetailInfo = new ModelDetailInfo();
        modelDetailInfo.setBaseId(modelBaseId);
        Integer currentVersion = modelBase.getCurrentVersion();
        //2.组装版本信息
        modelDetailInfo.setVersion(modelBase.getVersionPrefix() + currentVersion);
        // A new version starts in status 0, one of the two statuses validateModelDetailStatus
        // accepts for editing, with merge status 0, node 1 and the continual-learning sub-version
        // counter at 1.
        modelDetailInfo.setStatus("0");
        modelDetailInfo.setNextSubVersion(1);
        modelDetailInfo.setMergeStatus("0");
        modelDetailInfo.setNode("1");
        modelDetailInfo.setApplication(modelBase.getApplication());
        modelDetailInfo.setTenantId(modelBase.getTenantId());
        modelDetailInfo.setCreateDate(new Date());
        modelDetailInfo.setCreateBy(UserHelper.getCurrentUser().getName());
        //3.保存到数据库
        ModelDetailInfo modelDetail = this.modelDetailInfoDao.save(modelDetailInfo);
        // The label was built from the counter before this increment: prefix V and currentVersion
        // 3 give V3 and leave the base at 4. The detail is saved before the base, and both writes
        // happen within the same class-level transaction.
        modelBase.setCurrentVersion(currentVersion + 1);
        this.modelBaseInfoDao.save(modelBase);
        return modelDetail.getId();
    }

    /**
     * Shared lookup for most methods: returns the version or throws BusinessException, so callers
     * never handle an empty Optional.
     */
    protected ModelDetailInfo validateModelDetailInfo(String modelDetailId) {
        Optional<ModelDetailInfo> optional = this.modelDetailInfoDao.findById(modelDetailId);
        return optional.orElseThrow(() -> new BusinessException("无效的模型版本标识"));
    }

    /**
     * 获取数据预览
     */
    public PreviewDataDTO getPreviewData(ModelDetailInfo modelDetailInfo) {
        // The preview source depends on merge status: 0 reads the version's own dataset
        // configuration, 2 reads the merged dataset, and any other value, such as 1 or 3 that
        // train refuses as merging or merge failed, gives an empty DTO.
        String mergeStatus = modelDetailInfo.getMergeStatus();
        //1.判断是否合并
        if ("0".equals(mergeStatus)) {
            //2.根据模型版本id找到数据配置
            List<DatasetConfigData> configData = this.dataDao.findByModelDetailId(modelDetailInfo.getId());
            // A version with no dataset configuration has nothing to preview.
            if (CollUtil.isEmpty(configData)) {
                return new PreviewDataDTO();
            }
            //3.根据情况返回
            if (configData.size() == 1) {
                // Only an unmerged version with exactly one configuration is previewed; with two
                // or more rows and merge status 0 the method falls through to the empty DTO.
                DatasetConfigData datasetConfigData = configData.get(0);
                // lastAccessStatus 1 is written by the step 0 callback after a successful read.
                // selectStatus 0 shows the raw source and 2, set by the step 1 callback, shows the
                // selected subset; other values such as 3 or 4, written on failures, give an empty
                // preview.
                if ("1".equals(datasetConfigData.getLastAccessStatus())) {
                    if ("0".equals(datasetConfigData.getSelectStatus())) {
                        return new PreviewDataDTO(datasetConfigData.getSourceHeaders(), datasetConfigData.getSourceBody(), datasetConfigData.getSourceObsShareUrl());
                    } else if ("2".equals(datasetConfigData.getSelectStatus())) {
                        return new PreviewDataDTO(datasetConfigData.getSelectHeaders(), datasetConfigData.getSelectBody(), datasetConfigData.getSelectObsShareUrl());
                    }
                }
            }
        } else if ("2".equals(mergeStatus)) {
            //4.找到数据集
            String obsKey = modelDetailInfo.getObsKey();
            // The merged data saved by the step 2 callback is looked up with the obsKey that the
            // same callback wrote onto the version.
            Optional<DatasetTmp> tmpOptional = this.datasetTmpDao.findByFileId(obsKey);
            if (tmpOptional.isPresent()) {
                DatasetTmp datasetTmp = tmpOptional.get();
                // The share URL is read from the version record, not from the merged dataset
                // record.
                return new PreviewDataDTO(datasetTmp.getHeaders(), datasetTmp.getBody(), modelDetailInfo.getObsShareUrl());
            }
        }
        return new PreviewDataDTO();
    }


    /**
     * 配置数据
     *
     * @param dataConfig 数据配置
     */
    public void updateDataConfig(DataConfigDTO dataConfig) {
        //1.校验模型版本id及状态
        ModelDetailInfo modelDetailInfo = this.validateModelDetailStatus(dataConfig.getModelDetailId(), "当前模型版本不允许修改数据配置");
        // Reaching this line means the version exists and its status is 0 or 5; otherwise
        // validateModelDetailStatus threw the message given above.
        List<DataConfigDetailDTO> dataConfigDetailDTO = dataConfig.getDataConfig();

        //2.后端数据配置校验（1个日期字段、1个预测字段）
        if (!validateDataConfig(dataConfigDetailDTO)) {
            throw new BusinessException("数据配置不正确,有且仅有一个时间序列列和预测列且必须选择，时间序列列的数据类型必须是date，预测列的数据类型必须是int/float");
        }

        //3.保存配置信息到数据库
        List<ModelDataConfig> modelDataConfigs = BeanUtil.copyToList(dataConfigDetailDTO, ModelDataConfig.class);
        // The copied list replaces any earlier column configuration as a whole, so columns left
        // out of the request are dropped from the version.
        modelDetailInfo.setDataConfig(modelDataConfigs);
        modelDetailInfo.setEditBy(UserHelper.getCurrentUser().getName());
        modelDetailInfo.setEditDate(new Date());
        this.modelDetailInfoDao.save(modelDetailInfo);
    }

    /**
     * 保存 模型训练参数配置
     *
     * @param trainConfigDTO 模型训练参数配置
     */
    public void saveTrainConfig(TrainConfigDTO trainConfigDTO) {
        // Resource limits are inclusive ranges: cpu 1 to 8, memory 1 to 16 and timeout 1 to 60.
        // train later appends G to memory and multiplies timeout by 60, so a timeout of 30 is
        // passed on as 1800.
        if (trainConfigDTO.getCpu() < 1 || trainConfigDTO.getCpu() > 8) {
            throw new BusinessException("cpu资源不能小于1或者大于8");
        }
        if (trainConfigDTO.getMemory() < 1 || trainConfigDTO.getMemory() > 16) {
            throw new BusinessException("内存资源不能小于1或者大于16");
        }
        if (trainConfigDTO.getTimeout() < 1 || trainConfigDTO.getTimeout() > 60) {
            throw new BusinessException("超时参数不能小于1或者大于60");
        }
        // validateTimingHandleConfig returns true for an invalid config, so the exception is
        // thrown on true. These checks run before the version lookup, so a bad config is rejected
        // even for an unknown version id.
        TimingHandleConfigDTO timingHandleConfigDTO = trainConfigDTO.getTimingHandleConfig();
        //3.时序预处理配置(聚合算法为无时，聚合方式单位必须为无，值必须为0)
        boolean validateTimingHandleConfig = validateTimingHandleConfig(timingHandleConfigDTO);
        if (validateTimingHandleConfig) {
            throw new BusinessException("数据裁剪跨度必须要是大于0的正整数且单位不能为空；聚合算法为无时，聚合方式单位必须为无，值必须为0；聚合算法不为无时，聚合方式值必须大于0，单位不能为无。");
        }
        //1.校验模型版本id及状态
        ModelDetailInfo modelDetailInfo = this.validateModelDetailStatus(trainConfigDTO.getModelDetailId(), "当前模型版本不允许修改训练参数配置");

        //保存时序预处理配置
        TimingHandleConfig timingHandleConfig = new TimingHandleConfig();
        // These three values become do_split, split_length and split_period in train, where
        // dataCrop 1 turns into do_split true.
        timingHandleConfig.setDataCrop(timingHandleConfigDTO.getDataCrop());
        timingHandleConfig.setDateStep(timingHandleConfigDTO.getDateStep());
        timingHandleConfig.setDateUnit(timingHandleConfigDTO.getDateUnit());
        timingHandleConfig.setGroupBy(timingHandleConfigDTO.getGroupBy());
        //预测目标列名
        List<ModelDataConfig> dataConfig = modelDetailInfo.getDataConfig();
        // The target column is the first selected column of type 2 in the stored data
        // configuration, so updateDataConfig has to run before this method for the cluster to be
        // set.
        for (ModelDataConfig body : dataConfig) {
            if (body.getSelected() && "2".equals(body.getColumnType())) {
                timingHandleConfig.setCluster(body.getName());
                break;
            }
        }
        //聚合数据类型
        timingHandleConfig.setClusterMethod(timingHandleConfigDTO.getClusterMethod());
        //预测目标数据处理方法
        ClusterDimension dimension = timingHandleConfigDTO.getClusterDimension();
        // The request and domain ClusterDimension are different classes with the same simple name,
        // hence the fully qualified domain type. Without a dimension the field stays unset and
        // train sends 0 for both grouping period and length.
        if (Objects.nonNull(dimension)) {
            com.drarenor.athena.mlops.domain.model.ClusterDimension clusterDimension = new com.drarenor.athena.mlops.domain.model.ClusterDimension();
            clusterDimension.setUnit(dimension.getUnit());
            clusterDimension.setValue(dimension.getValue());
            timingHandleConfig.setClusterDimension(clusterDimension);
        }
        timingHandleConfig.setSlideWindow(timingHandleConfigDTO.getSlideWindow());
        timingHandleConfig.setPredictWindow(timingHandleConfigDTO.getPredictWindow());

        //2.模型开发配置
        TimingDevelopConfigDTO timingDevelopConfigDTO = trainConfigDTO.getTimingDevelopConfig();
        // Preprocessing, feature engineering and hyper-parameter entries are stored as name/value
        // DictItems; train flattens all three lists into top-level keys of the training config.
        TimingDevelopConfig timingDevelopConfig = new TimingDevelopConfig();
        timingDevelopConfig.setManualPreprocess(BeanUtil.copyToList(timingDevelopConfigDTO.getManualPreprocess(), DictItem.class));
        timingDevelopConfig.setFeatureEngineer(BeanUtil.copyToList(timingDevelopConfigDTO.getFeatureEngineer(), DictItem.class));
        timingDevelopConfig.setMethod(timingDevelopConfigDTO.getMethod());
        timingDevelopConfig.setSuperParamConfig(BeanUtil.copyToList(timingDevelopConfigDTO.getSuperParamConfig(), DictItem.class));

        //保存
        modelDetailInfo.setTimingHandleConfig(timingHandleConfig);
        modelDetailInfo.setTimingDevelopConfig(timingDevelopConfig);
        //训练资源配置
        modelDetailInfo.setMemory(trainConfigDTO.getMemory());
        // Resources are stored on the version and read back by train when it starts the pipeline.
        modelDetailInfo.setCpu(trainConfigDTO.getCpu());
        modelDetailInfo.setGpu(trainConfigDTO.getGpu());
        modelDetailInfo.setTimeout(trainConfigDTO.getTimeout());
        this.modelDetailInfoDao.save(modelDetailInfo);
    }

    /**
     * Loads a version and allows only status 0 or 5, throwing errorMsg otherwise. Status 0 is what
     * createModel and tuningNewVersion set and 5 is what the step 3 callback sets on training
     * failure, so a failed version can be reconfigured and retrained.
     */
    private ModelDetailInfo validateModelDetailStatus(String modelDetailId, String errorMsg) {
        //1.校验模型版本id及状态
        ModelDetailInfo modelDetailInfo = this.validateModelDetailInfo(modelDetailId);
        String status = modelDetailInfo.getStatus();
        if (!"0".equals(status) && !"5".equals(status)) {
            throw new BusinessException(errorMsg);
        }
        return modelDetailInfo;
    }

    /**
     * 后端数据时序预处理校验 true-不符合要求 false-符合要求
     */
    private boolean validateTimingHandleConfig(TimingHandleConfigDTO config) {
        // Two rules are checked. When dataCrop is 1, dateStep must be at least 1 and dateUnit
        // non-empty; when clusterMethod is anything but 0, a dimension must be present with unit
        // other than 0 and value above 0. For example clusterMethod 1 with unit day and value 0 is
        // rejected, while clusterMethod 0 skips the dimension check.
        String clusterMethod = config.getClusterMethod();
        ClusterDimension clusterDimension = config.getClusterDimension();
        String dataCrop = config.getDataCrop();
        Integer dateStep = config.getDateStep();
        String dateUnit = config.getDateUnit();
        if ("1".equals(dataCrop) && (dateStep < 1 || StringUtils.isEmpty(dateUnit))) {
            return true;
        }
        if (!"0".equals(clusterMethod)) {
            if (Objects.isNull(clusterDimension)) {
                return true;
            }
            if ("0".equals(clusterDimension.getUnit()) || clusterDimension.getValue() <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the editing view of one version from its stored fields, the data preview, the column
     * configuration, chart-ready feature importance and labelled evaluation metrics.
     */
    public ModelDetailInfoRespDTO getModelDetailInfo(String modelDetailId) {
        //1.校验模型版本id
        ModelDetailInfo modelDetailInfo = this.validateModelDetailInfo(modelDetailId);
        ModelDetailInfoRespDTO modelDetailInfoRespDTO = new ModelDetailInfoRespDTO();
        // The preview is computed first because getDefaultDataConfig needs its headers, body and
        // share URL.
        PreviewDataDTO previewData = getPreviewData(modelDetailInfo);
        modelDetailInfoRespDTO.setModelDetailId(modelDetailInfo.getId());
        modelDetailInfoRespDTO.setModelVersion(modelDetailInfo.getVersion());
        modelDetailInfoRespDTO.setStatus(modelDetailInfo.getStatus());
        modelDetailInfoRespDTO.setNode(modelDetailInfo.getNode());
        modelDetailInfoRespDTO.setMergeStatus(modelDetailInfo.getMergeStatus());
        modelDetailInfoRespDTO.setMergeErrorMsg(modelDetailInfo.getMergeErrorMsg());
        modelDetailInfoRespDTO.setErrorMsg(modelDetailInfo.getTrainError());
        modelDetailInfoRespDTO.setTrainProgress(modelDetailInfo.getTrainProgress());
        modelDetailInfoRespDTO.setTimingHandleConfig(modelDetailInfo.getTimingHandleConfig());
        modelDetailInfoRespDTO.setTimingDevelopConfig(modelDetailInfo.getTimingDevelopConfig());
        modelDetailInfoRespDTO.setDataset(previewData);
        // When the version has no column configuration yet, this call asks the field type detector
        // and saves a default, so this read can write to the version.
        List<ModelDataConfig> modelDataConfigList = getDefaultDataConfig(modelDetailInfo, previewData);
        modelDetailInfoRespDTO.setDataConfig(modelDataConfigList);
        modelDetailInfoRespDTO.setFeatureImportantInfoShareUrl(modelDetailInfo.getFeatureImportanceReportShareUrl());
        modelDetailInfoRespDTO.setErrorCode(modelDetailInfo.getErrorCode());
        modelDetailInfoRespDTO.setErrorDetail(modelDetailInfo.getErrorDetail());
        modelDetailInfoRespDTO.setErrorSolution(modelDetailInfo.getErrorSolution());
        modelDetailInfoRespDTO.setErrorExplain(modelDetailInfo.getErrorExplain());

        modelDetailInfoRespDTO.setCpu(modelDetailInfo.getCpu());
        modelDetailInfoRespDTO.setGpu(modelDetailInfo.getGpu());
        modelDetailInfoRespDTO.setMemory(modelDetailInfo.getMemory());
        modelDetailInfoRespDTO.setTimeout(modelDetailInfo.getTimeout());

        // Importance pairs are split into two parallel lists in the same order; [{a, 0.7}, {b,
        // 0.3}] gives names [a, b] and data [0.7, 0.3]. A null or empty list leaves an empty
        // FeatureImportantDTO.
        List<DictItem> featureImportant = modelDetailInfo.getFeatureImportant();
        FeatureImportantDTO importantDTO = new FeatureImportantDTO();
        if (CollUtil.isNotEmpty(featureImportant)) {
            List<String> names = new ArrayList<>();
            List<Object> data = new ArrayList<>();
            for (DictItem item : featureImportant) {
                names.add(item.getName());
                data.add(item.getValue());
            }
            importantDTO.setName(names);
            importantDTO.setData(data);
        }
        modelDetailInfoRespDTO.setFeatureImportant(importantDTO);
        List<ModelEvaluate> evaluate = modelDetailInfo.getEvaluate();

        // Metrics without a lang get the label object for their name; names other than the six
        // listed keep a null lang. The labels are set on the loaded objects and this method issues
        // no save for them.
        if (CollUtil.isNotEmpty(evaluate)) {
            for (ModelEvaluate e : evaluate) {
                if (Objects.isNull(e.getLang())) {
                    if ("MAE".equals(e.getName())) {
                        e.setLang(ModelEvaluate.mae());
                    } else if ("MAPE".equals(e.getName())) {
                        e.setLang(ModelEvaluate.mape());
                    } else if ("R2".equals(e.getName())) {
                        e.setLang(ModelEvaluate.r2());
                    } else if ("MSE".equals(e.getName())) {
                        e.setLang(ModelEvaluate.mse());
                    } else if ("偏差准确率".equals(e.getName())) {
                        e.setLang(ModelEvaluate.da());
                    } else if ("平均准确率".equals(e.getName())) {
                        e.setLang(ModelEvaluate.ac());
                    }
                }

            }
        }
        modelDetailInfoRespDTO.setEvaluate(evaluate);


        return modelDetailInfoRespDTO;
    }

    /**
     * 删除算法模型
     *
     * @param modelDetailId 删除算法模型
     */
    public void deleteModelDetailInfo(String modelDetailId) {
        //1.校验模型版本id及状态
        ModelDetailInfo modelDetailInfo = this.validateModelDetailInfo(modelDetailId);
        // Statuses 1, 6 and 3 block deletion; the error message names them training, queued and
        // deployed.
        if ("1".equals(modelDetailInfo.getStatus()) || "6".equals(modelDetailInfo.getStatus()) || "3".equals(modelDetailInfo.getStatus())) {
            throw new BusinessException("无法删除训练中、排队中或已部署的模型");
        }
        //2.删除数据库中的文件信息
        String obsKey = modelDetailInfo.getObsKey();
        if (StringUtils.isNotEmpty(obsKey)) {
            // The dataset file can be shared with other versions because tuningNewVersion copies
            // obsKey, so the file and its merged record are removed only when this is the last
            // version that references it; a count of 2 keeps both.
            Long count = this.modelDetailInfoDao.countByObsKey(obsKey);
            if (1L == count) {
                this.obsService.delete(obsKey);
                this.datasetTmpDao.deleteByObsKey(obsKey);
            }
        }
        //3.删除模型结果文件信息
        String modelObsKey = modelDetailInfo.getModelObsKey();
        if (StringUtils.isNotEmpty(modelObsKey)) {
            // The trained model file is written per version by the training callback and is not
            // copied to new versions, so it is removed whenever a key is present.
            this.obsService.delete(modelObsKey);
        }
        //4.删除数据配置
        this.dataDao.deleteByModelDetailId(modelDetailId);
        //5.删除历史模型版本的数据及其它信息
        List<ModelDetailVersionInfo> versionInfos = this.versionInfoDao.findByModelDetailId(modelDetailId);
        // Each continual-learning record may point at its own dataset, model and prediction files;
        // every non-empty key is deleted before the record itself.
        if (CollUtil.isNotEmpty(versionInfos)) {
            for (ModelDetailVersionInfo versionInfo : versionInfos) {
                String versionInfoObsKey = versionInfo.getObsKey();
                if (StringUtils.isNotEmpty(versionInfoObsKey)) {
                    this.obsService.delete(versionInfoObsKey);
                }
                String versionInfoModelObsKey = versionInfo.getModelObsKey();
                if (StringUtils.isNotEmpty(versionInfoModelObsKey)) {
                    this.obsService.delete(versionInfoModelObsKey);
                }
                String predictResultKey = versionInfo.getPredictResultKey();
                if (StringUtils.isNotEmpty(predictResultKey)) {
                    this.obsService.delete(predictResultKey);
                }
                this.versionInfoDao.deleteById(versionInfo.getId());
            }
        }
        // The version row is removed last, after the files, configurations and learning records
        // that depend on it.
        this.modelDetailInfoDao.deleteById(modelDetailId);
    }

    /**
     * 后端数据配置校验 true-符合要求 false-不符合要求
     */
    private boolean validateDataConfig(List<DataConfigDetailDTO> dataConfigDetailDTOS) {
        // True only when exactly one type 0 column is selected with type date and a format, and
        // exactly one type 2 column is selected with type int or float. A second column of either
        // role, or one that fails its check even when unselected, returns false at once; other
        // column types are ignored. [time date(0), sales float(2), x(1)] passes, and the same list
        // without the type 2 column fails.
        boolean hasSingleType0 = false;
        boolean hasSingleType2 = false;

        for (DataConfigDetailDTO detail : dataConfigDetailDTOS) {
            if ("0".equals(detail.getColumnType())) {
                if (hasSingleType0) return false;
                if ("date".equals(detail.getType())
                        && !StringUtils.isEmpty(detail.getFormat())
                        && Boolean.TRUE.equals(detail.getSelected())) hasSingleType0 = true;
                else return false;
            } else if ("2".equals(detail.getColumnType())) {
                if (hasSingleType2) return false;
                if (Boolean.TRUE.equals(detail.getSelected())
                        && ("int".equals(detail.getType()) || "float".equals(detail.getType()))) hasSingleType2 = true;
                else return false;
            }
        }
        return hasSingleType0 && hasSingleType2;
    }

    /**
     * 训练模型
     *
     * @param modelDetailId 模型版本id
     */
    public void train(String locale, String modelDetailId) {
        //1.校验模型版本id及状态
        ModelDetailInfo modelDetailInfo = this.validateModelDetailStatus(modelDetailId, "当前模型版本不允许训练");
        // Merge status 1 and 3, which the message calls merging and merge failed, block training;
        // 0 and 2 are allowed.
        if ("1".equals(modelDetailInfo.getMergeStatus()) || "3".equals(modelDetailInfo.getMergeStatus())) {
            throw new BusinessException("合并中和合并失败无法训练！");
        }
        //2.根据数据配置生成dsl
        List<DatasetConfigData> configData = this.dataDao.findByModelDetailId(modelDetailId);
        // Each dataset configuration becomes one DSL entry; for a merged version the merge DSL is
        // appended after them, so the list holds the sources first and the merge last.
        JSONArray dslParams = new JSONArray();
        for (DatasetConfigData config : configData) {
            dslParams.add(DatasetManageService.transformDsl(config));
        }
        if ("2".equals(modelDetailInfo.getMergeStatus())) {
            //3.生成合并的dsl，放到dslParams中
            JSONObject mergeDsl = DatasetManageService.transformMergeDsl(configData, modelDetailInfo.getMergeConfig());
            dslParams.add(mergeDsl);
        }
        // The time column and format come from the selected type 0 column, features and their
        // types from selected type 1 columns, and the target type from the selected type 2 column.
        // A date feature carries its format after @, so type date with format yyyy-MM-dd is sent
        // as date@yyyy-MM-dd; if several columns share the time or target role, the last one read
        // is used.
        String timeField = "";
        String timeFormat = "";
        List<String> features = new ArrayList<>();
        List<String> featuresType = new ArrayList<>();
        String targetType = "";
        for (ModelDataConfig item : modelDetailInfo.getDataConfig()) {
            if (item.getSelected() && "0".equals(item.getColumnType())) {
                timeField = item.getName();
                timeFormat = item.getFormat();
            }
            if (item.getSelected() && "1".equals(item.getColumnType())) {
                features.add(item.getName());
                String type = item.getType();
                if ("date".equals(type)) {
                    type = type + "@" + item.getFormat();
                }
                featuresType.add(type);
            }
            if (item.getSelected() && "2".equals(item.getColumnType())) {
                targetType = item.getType();
            }
        }
        JSONObject trainConfig = new JSONObject();
        // The timing handle and develop configs are read directly, so saveTrainConfig must have
        // been called for this version before train.
        List<String> groupby = modelDetailInfo.getTimingHandleConfig().getGroupBy();
        trainConfig.put("do_split", "1".equals(modelDetailInfo.getTimingHandleConfig().getDataCrop()));
        trainConfig.put("split_period", modelDetailInfo.getTimingHandleConfig().getDateUnit());
        trainConfig.put("split_length", modelDetailInfo.getTimingHandleConfig().getDateStep());
        trainConfig.put("groupby_column", groupby);
        trainConfig.put("groupby_method", modelDetailInfo.getTimingHandleConfig().getClusterMethod());
        com.drarenor.athena.mlops.domain.model.ClusterDimension clusterDimension = modelDetailInfo.getTimingHandleConfig().getClusterDimension();
        // Without a cluster dimension both groupby_period and groupby_length are sent as the
        // string 0.
        trainConfig.put("groupby_period", Objects.isNull(clusterDimension)?"0":clusterDimension.getUnit());
        trainConfig.put("groupby_length", Objects.isNull(clusterDimension)?"0":clusterDimension.getValue());
        trainConfig.put("time_column", timeField);
        trainConfig.put("time_format", timeFormat);
        trainConfig.put("input_shift_width", modelDetailInfo.getTimingHandleConfig().getSlideWindow());
        trainConfig.put("output_shift_width", modelDetailInfo.getTimingHandleConfig().getPredictWindow());
        trainConfig.put("target_column", modelDetailInfo.getTimingHandleConfig().getCluster());
        trainConfig.put("target_type", targetType);
        // Entries of the three lists become top-level keys in the order preprocess, feature
        // engineering, hyper-parameters, so a later entry replaces an earlier key of the same
        // name, including the fixed keys set above; keys put after these loops, such as method,
        // features and dsl_params, replace list entries instead.
        for (DictItem item : modelDetailInfo.getTimingDevelopConfig().getManualPreprocess()) {
            trainConfig.put(item.getName(), item.getValue());
        }
        for (DictItem item : modelDetailInfo.getTimingDevelopConfig().getFeatureEngineer()) {
            trainConfig.put(item.getName(), item.getValue());
        }
        for (DictItem item : modelDetailInfo.getTimingDevelopConfig().getSuperParamConfig()) {
            trainConfig.put(item.getName(), item.getValue());
        }
        String method = modelDetailInfo.getTimingDevelopConfig().getMethod();
        trainConfig.put("method", method);
        // The split ratio is fixed at 0.8 and continual_learning is false, which the step 3
        // callback reads to decide whether to update the version.
        trainConfig.put("train_size_ratio", "0.8");
        trainConfig.put("features", features);
        trainConfig.put("features_type", featuresType);
        trainConfig.put("continual_learning", false);
        trainConfig.put("dsl_params", dslParams);
        trainConfig.put("locale", locale);
        //创建runInfo
        RunInfo runInfo = new RunInfo();
        // The RunInfo is saved once at status 0 so it has an id to send as run_info_id, which
        // callback later uses to find it; the pipeline details are added after the pipeline
        // starts.
        runInfo.setStatus("0");
        runInfo.setTenantId(modelDetailInfo.getTenantId());
        runInfo.setApplication(modelDetailInfo.getApplication());
        this.runInfoDao.save(runInfo);
        trainConfig.put("run_info_id", runInfo.getId());
        //3.调用cube studio的接口
        String memory = modelDetailInfo.getMemory() + "G";
        // Memory 4 is sent as 4G and cpu as a plain string; gpu count is 1 only when the gpu field
        // is the string 1, else 0. Timeout is multiplied by 60 and 3 is the step number also
        // stored on the RunInfo.
        String cpu = modelDetailInfo.getCpu() + "";
        String gpuNum = "0";
        if ("1".equals(modelDetailInfo.getGpu())) {
            gpuNum = "1";
        }
        Integer timeout = modelDetailInfo.getTimeout() * 60;
        Map<String, String> map = this.cubeStudioReqService.createAndRunPipeline(modelDetailInfo, trainConfig, "3", memory, cpu, gpuNum, timeout);
        String pipelineId = map.get("pipelineId");
        String taskId = map.get("taskId");
        String taskName = map.get("taskName");

        // The second save links the run to this version and to the pipeline, task id and task name
        // returned above.
        runInfo.setModelDetailId(modelDetailId);
        runInfo.setStep("3");
        runInfo.setPipelineId(pipelineId);
        runInfo.setTaskId(taskId);
        runInfo.setTaskName(taskName);
        runInfo.setCreateDate(new Date());
        this.runInfoDao.save(runInfo);
        //4.更新模型版本状态
        modelDetailInfo.setStatus("6");
        // Status 6 is shown as waiting by getTrainResult; the earlier error and progress are
        // cleared so values from a previous failed run do not appear on the new one.
        modelDetailInfo.setTrainError(null);
        modelDetailInfo.setTrainProgress(null);
        modelDetailInfo.setEditDate(new Date());
        modelDetailInfo.setEditBy(UserHelper.getCurrentUser().getName());
        this.modelDetailInfoDao.save(modelDetailInfo);
    }

    /**
     * 获取模型训练的最终状态
     *
     * @param modelDetailId 模型版本id
     */
    public TrainFinishDTO getTrainResult(String modelDetailId) {
        //1.校验模型版本id
        ModelDetailInfo modelDetailInfo = this.validateModelDetailInfo(modelDetailId);
        // copyProperties copies fields with matching names; trainError has a different name in the
        // DTO and is copied to errorMsg by hand.
        TrainFinishDTO trainFinishDTO = BeanUtil.copyProperties(modelDetailInfo, TrainFinishDTO.class);
        trainFinishDTO.setErrorMsg(modelDetailInfo.getTrainError());
        List<ModelEvaluate> evaluate = trainFinishDTO.getEvaluate();

        // Missing labels are filled by metric name as in getModelDetailInfo; unknown names keep a
        // null lang.
        if (CollUtil.isNotEmpty(evaluate)) {
            for (ModelEvaluate e : evaluate) {
                if (Objects.isNull(e.getLang())) {
                    if ("MAE".equals(e.getName())) {
                        e.setLang(ModelEvaluate.mae());
                    } else if ("MAPE".equals(e.getName())) {
                        e.setLang(ModelEvaluate.mape());
                    } else if ("R2".equals(e.getName())) {
                        e.setLang(ModelEvaluate.r2());
                    } else if ("MSE".equals(e.getName())) {
                        e.setLang(ModelEvaluate.mse());
                    } else if ("偏差准确率".equals(e.getName())) {
                        e.setLang(ModelEvaluate.da());
                    } else if ("平均准确率".equals(e.getName())) {
                        e.setLang(ModelEvaluate.ac());
                    }
                }

            }
        }
        // analyzedFeature is copied only when stored, otherwise the DTO keeps its own value.
        Boolean analyzedFeature = modelDetailInfo.getAnalyzedFeature();
        if (Objects.nonNull(analyzedFeature)) {
            trainFinishDTO.setAnalyzedFeature(analyzedFeature);
        }

        // When no progress has been reported yet, a stage is derived from status and the planned
        // completion is editDate plus one hour, so an edit at 14:20 shows 15:20. Status 5 also
        // gets error code 999 with the error message as detail; any other status leaves progress
        // null.
        if (Objects.isNull(trainFinishDTO.getTrainProgress())) {
            String status = trainFinishDTO.getStatus();
            Date editDate = modelDetailInfo.getEditDate();
            if ("6".equals(status)) {
                trainFinishDTO.setTrainProgress(EnumConstants.TRAIN_PROGRESS_WAITING);
                trainFinishDTO.setPlannedCompletionTime(getStringDateFormatDelayOneHour(editDate));
            } else if ("1".equals(status)) {
                trainFinishDTO.setTrainProgress(EnumConstants.TRAIN_PROGRESS_MODEL_TRAINING);
                trainFinishDTO.setPlannedCompletionTime(getStringDateFormatDelayOneHour(editDate));
            } else if ("2".equals(status) || "3".equals(status) || "4".equals(status) || "5".equals(status)) {
                trainFinishDTO.setTrainProgress(EnumConstants.TRAIN_PROGRESS_FINISH);
                trainFinishDTO.setPlannedCompletionTime(getStringDateFormatDelayOneHour(editDate));
                if ("5".equals(status)) {
                    trainFinishDTO.setErrorDetail(trainFinishDTO.getErrorMsg());
                    trainFinishDTO.setErrorCode("999");
                }
            }

        }
        return trainFinishDTO;
    }

    /**
     * Adds one hour to editDate and formats only hours and minutes, so 23:30 becomes 00:30. A new
     * SimpleDateFormat is made from sdf's pattern on each call, which keeps the shared instance,
     * not thread-safe, out of concurrent use.
     */
    private String getStringDateFormatDelayOneHour(Date editDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(editDate);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        return new SimpleDateFormat(sdf.toPattern()).format(calendar.getTime());
    }

    /**
     * 生成新版本
     *
     * @param modelDetailId 原模型版本id
     */
    public String tuningNewVersion(String modelDetailId) {
        //1.校验模型版本id
        ModelDetailInfo modelDetailInfo = this.validateModelDetailInfo(modelDetailId);
        // Only statuses 2, 3 and 4 can spawn a new version; 2 is set by a successful training
        // callback and 3 is the status processDocument requires.
        String status = modelDetailInfo.getStatus();
        if (!"2".equals(status) && !"3".equals(status) && !"4".equals(status)) {
            throw new BusinessException("当前模型版本不支持生成新版本优化");
        }
        //2.找到模型标识
        String baseId = modelDetailInfo.getBaseId();
        Optional<ModelBaseInfo> baseInfoOptional = this.modelBaseInfoDao.findById(baseId);
        ModelBaseInfo modelBaseInfo = baseInfoOptional.orElseThrow(() -> new BusinessException("模型标识无效"));
        // The counter is raised and saved before the copy, and the new label reads the raised
        // value, so currentVersion 3 leads to label V4 and a base counter of 4.
        Integer currentVersion = modelBaseInfo.getCurrentVersion();
        modelBaseInfo.setCurrentVersion(currentVersion + 1);
        this.modelBaseInfoDao.save(modelBaseInfo);
        //3.新建一个模型版本
        ModelDetailInfo newModelDetailInfo = BeanUtil.copyProperties(modelDetailInfo, ModelDetailInfo.class,
                "id",
                "version",
                "status",
                "modelObsKey",
                "modelObsShareUrl",
                "featureImportant",
                "predictResultKey",
                "predictResultShareUrl",
                "trainError",
                "mergeErrorMsg",
                "evaluate",
                "analyzedFeature",
                "featureImportanceReportObjectKey",
                "featureImportanceReportShareUrl",
                "trainProgress",
                "plannedCompletionTime",
                "createBy",
                "createDate",
                "editBy",
                "editDate");
        //4.新版本后端拼接
        newModelDetailInfo.setVersion(modelBaseInfo.getVersionPrefix() + modelBaseInfo.getCurrentVersion());
        // The copy keeps data and training configuration, obsKey, merge config and resources; id,
        // results, errors, progress and audit fields are dropped so save inserts a new record.
        // Status 0 and node 1 then reset it to an editable starting point.
        newModelDetailInfo.setStatus("0");
        newModelDetailInfo.setNode("1");
        String name = UserHelper.getCurrentUser().getName();
        newModelDetailInfo.setCreateBy(name);
        newModelDetailInfo.setCreateDate(new Date());
        //5.保存新版本
        ModelDetailInfo savedModelDetailInfo = this.modelDetailInfoDao.save(newModelDetailInfo);
        String detailId = savedModelDetailInfo.getId();
        //6.复制数据配置并更新合并配置
        List<DatasetConfigData> configData = this.dataDao.findByModelDetailId(modelDetailId);
        // Configurations are copied, not shared: each copy gets a null id so save stores it as a
        // new row, points at the new version and starts with empty deploy environment maps. idMap
        // records old to new ids, for example {c1: n1, c2: n2}.
        List<DatasetConfigData> datasetConfigData = BeanUtil.copyToList(configData, DatasetConfigData.class);
        Map<String, String> idMap = new HashMap<>();
        for (DatasetConfigData datasetConfig : datasetConfigData) {
            String oldId = datasetConfig.getId();
            datasetConfig.setId(null);
            datasetConfig.setModelDetailId(detailId);
            datasetConfig.setDeployObsEnvConfig(new HashMap<>());
            datasetConfig.setDeployEnvConfig(new HashMap<>());
            DatasetConfigData save = this.dataDao.save(datasetConfig);
            String newId = save.getId();
            idMap.put(oldId, newId);
        }
        MergeConfig mergeConfig = savedModelDetailInfo.getMergeConfig();

        // The copied merge config still names the old configuration ids, so main, each sub's slave
        // and each condition's main are mapped through idMap; an id not in idMap becomes null.
        if (Objects.nonNull(mergeConfig)) {
            mergeConfig.setMain(idMap.get(mergeConfig.getMain()));
            for (MergeSub sub : mergeConfig.getSub()) {
                sub.setSlave(idMap.get(sub.getSlave()));
                for (MergeCondition condition : sub.getCondition()) {
                    condition.setMain(idMap.get(condition.getMain()));
                }
            }
        }
        //7.保存新版本版本的合并配置
        savedModelDetailInfo.setMergeConfig(mergeConfig);
        // A second save writes the remapped merge config onto the version that was already stored
        // above.
        this.modelDetailInfoDao.save(savedModelDetailInfo);
        return detailId;
    }

    /**
     * Maps the document placeholders {{syncUrl}} and {{asyncUrl}} to the formatted service ids;
     * type a and scene 7 give ai.a.7.predict and ai.async.a.7.predict.
     */
    private Map<String, String> fillVariables(String baseId) {
        Optional<ModelBaseInfo> optionalModelBaseInfo = this.modelBaseInfoDao.findById(baseId);
        ModelBaseInfo modelBaseInfo = optionalModelBaseInfo.orElseThrow(() -> new BusinessException("模型版本标识无效"));
        Map<String, String> variables = new HashMap<>();
        variables.put("{{syncUrl}}", MessageFormat.format(ESP_SERVICE_ID, modelBaseInfo.getType(), modelBaseInfo.getSceneId()));
        variables.put("{{asyncUrl}}", MessageFormat.format(ESP_ASYNC_SERVICE_ID, modelBaseInfo.getType(), modelBaseInfo.getSceneId()));
        return variables;
    }

    /**
     * Formats the same two service ids as fillVariables, returned as a DTO for getDeployModelInfo.
     */
    private ModelDeployInfoDTO generateApiUrl(String baseId) {
        Optional<ModelBaseInfo> optionalModelBaseInfo = this.modelBaseInfoDao.findById(baseId);
        ModelBaseInfo modelBaseInfo = optionalModelBaseInfo.orElseThrow(() -> new BusinessException("模型版本标识无效"));
        String serviceId = MessageFormat.format(ESP_SERVICE_ID, modelBaseInfo.getType(), modelBaseInfo.getSceneId());
        String serviceAsyncId = MessageFormat.format(ESP_ASYNC_SERVICE_ID, modelBaseInfo.getType(), modelBaseInfo.getSceneId());
        return new ModelDeployInfoDTO(serviceId, serviceAsyncId);
    }


    /**
     * 获取部署文档中的模型信息
     *
     * @param modelDetailId 模型版本id
     */
    public ModelDeployInfoDTO getDeployModelInfo(String modelDetailId) {
        //1.校验模型id,获取模型版本
        Optional<ModelDetailInfo> optional = this.modelDetailInfoDao.findById(modelDetailId);
        // Returns null instead of throwing when the version's status is not 3, so callers must
        // handle a null result.
        ModelDetailInfo modelDetailInfo = optional.orElseThrow(() -> new BusinessException("模型版本标识无效"));
        //2.（非已部署状态，不返回）根据ModelBaseId获取模型的serviceId和serviceAsyncId

        if ("3".equals(modelDetailInfo.getStatus())) {
            return generateApiUrl(modelDetailInfo.getBaseId());
        }
        return null;
    }

    /**
     * 处理文档
     */
    public DocumentResultDTO processDocument(String modelDetailId) throws IOException {
        //1.校验模型id
        ModelDetailInfo modelDetailInfo = this.validateModelDetailInfo(modelDetailId);
        //2.校验模型版本,获取模型版本
        if (!"3".equals(modelDetailInfo.getStatus())) {
            throw new BusinessException("该模型版未部署");
        }
        // The template is chosen through the base's category directory, whose docTemplateUrl is
        // the key passed to obsService.download.
        String baseId = modelDetailInfo.getBaseId();
        Optional<ModelBaseInfo> baseInfoOptional = this.modelBaseInfoDao.findById(baseId);
        ModelBaseInfo modelBaseInfo = baseInfoOptional.orElseThrow(() -> new BusinessException("无效的模型版本标识"));
        //3.根据categoryDirectoryId获取模型文档模板
        Optional<ModelCategoryDirectory> optional = this.modelCategoryDirectoryDao.findById(modelBaseInfo.getCategoryDirectoryId());
        ModelCategoryDirectory modelCategoryDirectory = optional.orElseThrow(() -> new BusinessException("无效的模型版本标识"));
        String docTemplateUrl = modelCategoryDirectory.getDocTemplateUrl();
        // The whole template is read into memory; requireNonNull turns a missing download into a
        // NullPointerException before it reaches the document parser.
        byte[] download = this.obsService.download(docTemplateUrl);
        try (InputStream inputStream = new ByteArrayInputStream(Objects.requireNonNull(download));
             XWPFDocument document = new XWPFDocument(inputStream);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            // Placeholders are replaced in the parsed document before it is written out;
            // try-with-resources closes the document and both streams even when writing throws.
            replaceVariables(document, fillVariables(baseId));

            document.write(outputStream);
            return new DocumentResultDTO("AI模型服务接口说明文档.docx", outputStream.toByteArray());
        }
    }

    /**
     * Only paragraphs inside table cells are visited, so placeholders in body paragraphs, headers
     * or footers, or in tables nested inside a cell, stay unchanged.
     */
    private void replaceVariables(XWPFDocument document, Map<String, String> variables) {
        // 替换表格内容中的变量
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        replaceVariablesInParagraph(paragraph, variables);
                    }
                }
            }
        }
    }

    /**
     * Replacement works per run on its first text segment, so a placeholder that Word split across
     * runs, such as {{sync in one run and Url}} in the next, is not matched.
     */
    private void replaceVariablesInParagraph(XWPFParagraph paragraph, Map<String, String> variables) {
        for (XWPFRun run : paragraph.getRuns()) {
            String text = run.getText(0);
            if (text != null) {
                for (Map.Entry<String, String> entry : variables.entrySet()) {
                    text = text.replace(entry.getKey(), entry.getValue());
                }
                run.setText(text, 0);
            }
        }
    }

    private String extractFileName(HttpHeaders headers, String defaultName) {
        String contentDisposition = headers.getFirst("Content-Disposition");
        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            return contentDisposition.split("filename=")[1].replace("\"", "");
        }
        return defaultName;
    }

    /**
     * 模型列表查询
     */
    public QueryModelBaseRespDTO queryModel(QueryModelBaseDTO queryModelBaseDTO) {
        // Tenant users page through their scene authorizations sorted by editDate and then load
        // the matching bases; other users page bases directly by tenant and app, newest created
        // first. pageNum is 1-based, so pageNum 1 with size 10 asks for page 0.
        String appCode = queryModelBaseDTO.getAppCode();
        String tenantId = this.tenantService.getTenantId();
        List<ModelBaseInfo> content;
        Long total;
        if (CommonUtil.isTenant()) {
            Pageable pageable = PageRequest.of(queryModelBaseDTO.getPageNum() - 1, queryModelBaseDTO.getPageSize(), Sort.by("editDate").descending());
            Page<ModelTenantAuth> pages = this.sysModelTenantAuthDao.findByApplicationAndTenantIdByPage(appCode, tenantId, pageable);
            List<ModelTenantAuth> auths = pages.getContent();
            if (CollUtil.isEmpty(auths)) {
                return new QueryModelBaseRespDTO();
            }
            // Bases for the authorized scenes are loaded in one query, so their order follows that
            // query, and total counts authorizations rather than bases.
            List<String> sceneIds = auths.stream().map(ModelTenantAuth::getSceneId).collect(Collectors.toList());
            content = this.modelBaseInfoDao.findBySceneIdsAndTenantId(sceneIds, tenantId);
            total = pages.getTotalElements();
        } else {
            Pageable pageable = PageRequest.of(queryModelBaseDTO.getPageNum() - 1, queryModelBaseDTO.getPageSize(), Sort.by("createDate").descending());
            Page<ModelBaseInfo> modelBase = this.modelBaseInfoDao.findByPage(tenantId, appCode, pageable);
            content = modelBase.getContent();
            total = modelBase.getTotalElements();
        }
        // An empty page returns a DTO with neither list nor total set.
        if (CollUtil.isEmpty(content)) {
            return new QueryModelBaseRespDTO();
        }
        List<String> baseIds = content.stream().map(ModelBaseInfo::getId).collect(Collectors.toList());
        Map<String, List<ModelDetailDTO>> detailMap = new HashMap<>();
        // All versions of the bases on this page come from one query, newest first, and keep that
        // order when grouped per base below.
        List<ModelDetailInfo> modelDetailInfos = this.modelDetailInfoDao.findAllByBaseIdInOrderByCreateDateDesc(baseIds);

        // Deploy logs give each version id the set of distinct serviceIds it was deployed with;
        // logs (v1, s1) and (v1, s2, s1 again) give envs {s1, s2}.
        List<ModelDeployLog> logs = this.deployLogDao.findByBaseIds(baseIds);
        Map<String, Set<String>> logMap = logs.stream().collect(Collectors.groupingBy(ModelDeployLog::getModelDetailId,
                Collectors.mapping(ModelDeployLog::getServiceId, Collectors.toSet())));

        // reducing starts at false and ORs each log's keepLearning, counting null as false; logs
        // (v1, false) and (v1, true) give true.
        Map<String, Boolean> flagMap = logs.stream().collect(Collectors.groupingBy(ModelDeployLog::getModelDetailId, Collectors.reducing(false, t -> Boolean.TRUE.equals(t.getKeepLearning()), Boolean::logicalOr)));
        for (ModelDetailInfo modelDetailInfo : modelDetailInfos) {
            String baseId = modelDetailInfo.getBaseId();
            ModelDetailDTO modelDetailDTO = new ModelDetailDTO();
            String id = modelDetailInfo.getId();
            modelDetailDTO.setModelDetailId(id);
            modelDetailDTO.setModelVersion(modelDetailInfo.getVersion());
            modelDetailDTO.setStatus(modelDetailInfo.getStatus());
            modelDetailDTO.setErrorMsg(modelDetailInfo.getTrainError());
            // Only MAE, MAPE and 偏差准确率 reach the list view; other metrics are dropped. MAE and
            // MAPE entries are reused and labelled if needed, while 偏差准确率 holds a list of
            // name/value maps and is replaced by a new metric carrying only the value of the entry
            // named 1.0, or null if there is none; that new metric gets a label only when the
            // source had none.
            List<ModelEvaluate> evaluate = modelDetailInfo.getEvaluate();
            List<ModelEvaluate> eva = new ArrayList<>();
            if (CollUtil.isNotEmpty(evaluate)) {
                for (ModelEvaluate e : evaluate) {
                    if ("MAE".equals(e.getName())) {
                        eva.add(e);
                        if (Objects.isNull(e.getLang())) {
                            JSONObject mae = ModelEvaluate.mae();
                            e.setLang(mae);
                        }
                    } else if ("MAPE".equals(e.getName())) {
                        eva.add(e);
                        if (Objects.isNull(e.getLang())) {
                            JSONObject mape = ModelEvaluate.mape();
                            e.setLang(mape);
                        }
                    } else if ("偏差准确率".equals(e.getName())) {
                        //value=List<k,v>
                        List<Map<String, Object>> values = (List<Map<String, Object>>) e.getValue();
                        ModelEvaluate modelEvaluate = new ModelEvaluate();
                        modelEvaluate.setName("偏差准确率");
                        modelEvaluate.setDescription(e.getDescription());
                        for (Map<String, Object> value : values) {
                            if ("1.0".equals(value.get("name"))) {
                                modelEvaluate.setValue(value.get("value"));
                                break;
                            }
                        }
                        if (Objects.isNull(e.getLang())) {
                            JSONObject da = ModelEvaluate.da();
                            modelEvaluate.setLang(da);
                        }
                        eva.add(modelEvaluate);
                    }

                }
            }
            modelDetailDTO.setEvaluate(eva);
            // Versions without deploy logs leave envs and keepLearning unset.
            if (logMap.containsKey(id)) {
                modelDetailDTO.setEnvs(new ArrayList<>(logMap.get(id)));
            }
            if (flagMap.containsKey(id)) {
                modelDetailDTO.setKeepLearning(flagMap.get(id));
            }
            // Groups version DTOs by base id in the newest-first order of the query above.
            if (detailMap.containsKey(baseId)) {

                List<ModelDetailDTO> lst = detailMap.get(baseId);
                lst.add(modelDetailDTO);
            } else {
                List<ModelDetailDTO> lst = new ArrayList<>();
                lst.add(modelDetailDTO);
                detailMap.put(baseId, lst);
            }
        }
        QueryModelBaseRespDTO queryModelBaseRespDTO = new QueryModelBaseRespDTO();
        List<ModelBaseWithDetailsDTO> modelBaseWithDetailsDTOList = new ArrayList<>();
        // Bases are listed in page order; a base with no versions gets a null versionInfo.
        for (ModelBaseInfo modelBaseInfo : content) {
            ModelBaseWithDetailsDTO modelBaseWithDetailsDTO = new ModelBaseWithDetailsDTO();
            modelBaseWithDetailsDTO.setModelBaseId(modelBaseInfo.getId());
            modelBaseWithDetailsDTO.setModelName(modelBaseInfo.getModelName());
            modelBaseWithDetailsDTO.setLang(modelBaseInfo.getLang());
            modelBaseWithDetailsDTO.setCreateDate(modelBaseInfo.getCreateDate());
            modelBaseWithDetailsDTO.setVersionInfo(detailMap.get(modelBaseInfo.getId()));
            modelBaseWithDetailsDTOList.add(modelBaseWithDetailsDTO);
        }
        queryModelBaseRespDTO.setList(modelBaseWithDetailsDTOList);
        queryModelBaseRespDTO.setTotal(total);
        return queryModelBaseRespDTO;
    }

    /**
     * 获取配置页面选项列表
     *
     * @param modelDetailId 模型版本标识
     */
    public CheckListDTO getCheckList(String modelDetailId) {
        //1.校验模型版本
        ModelDetailInfo modelDetailInfo = this.validateModelDetailInfo(modelDetailId);
        //2.获取配置信息
        List<ModelDataConfig> dataConfig = modelDetailInfo.getDataConfig();
        // Selected type 1 columns become group-by options and selected type 2 columns become
        // cluster options; type 0 and unselected columns are left out.
        List<String> groupColumn = new ArrayList<>();
        List<String> clusterColumn = new ArrayList<>();
        for (ModelDataConfig body : dataConfig) {
            if (body.getSelected()) {
                if ("1".equals(body.getColumnType())) {
                    groupColumn.add(body.getName());
                } else if ("2".equals(body.getColumnType())) {
                    clusterColumn.add(body.getName());
                }
            }
        }
        return new CheckListDTO(groupColumn, clusterColumn);
    }

    /**
     * Returns a directory's dataset template, allowed only for level 2 directories; other levels
     * throw the same message as an unknown id.
     */
    public String getDatasetTemplateUrl(String categoryDirectoryId) {
        //1.校验目录标识
        Optional<ModelCategoryDirectory> optional = this.modelCategoryDirectoryDao.findById(categoryDirectoryId);
        ModelCategoryDirectory modelCategoryDirectory = optional.orElseThrow(() -> new BusinessException("无效的目录标识"));
        Integer level = modelCategoryDirectory.getLevel();
        if (2 != level) {
            throw new BusinessException("无效的目录标识");
        }
        return modelCategoryDirectory.getTemplateUrl();
    }

    /**
     * 创建模型
     *
     * @param createSceneDTO 创建场景基础信息入参
     */
    public String createScene(CreateSceneDTO createSceneDTO) {
        // The trimmed name is used both for the duplicate check and for storage, so the stored
        // name has no outer spaces.
        String modelName = createSceneDTO.getModelName().trim();
        String categoryDirectoryId = createSceneDTO.getCategoryDirectoryId();
        String appCode = createSceneDTO.getAppCode();
        // 验证模型名称是否重复
        if (this.validateModelName(new ValidateModelNameDTO(modelName, categoryDirectoryId, appCode))) {
            throw new BusinessException("模型名称重复");
        }
        Optional<ModelCategoryDirectory> optional = this.modelCategoryDirectoryDao.findById(categoryDirectoryId);
        ModelCategoryDirectory categoryDirectory = optional.orElseThrow(() -> new BusinessException("无效的模型目录标识"));
        //1.获取租户id
        String tenantId = this.tenantService.getTenantId();
        //2.保存基础信息到数据库
        ModelBaseInfo modelBaseInfo = new ModelBaseInfo();
        // sceneId is a new snowflake id string; it fills the {1} slot of the service ids and is
        // the key for tenant authorizations in queryModel.
        modelBaseInfo.setSceneId(IdUtil.getSnowflakeNextIdStr());
        modelBaseInfo.setModelName(modelName);
        modelBaseInfo.setLang(createSceneDTO.getLang());
        //当前算法模板版本
        modelBaseInfo.setCurrentVersion(1);
        // With currentVersion 1 and prefix V, createModel labels this base's first version V1.
        modelBaseInfo.setVersionPrefix("V");
        modelBaseInfo.setTenantId(tenantId);
        modelBaseInfo.setApplication(appCode);
        modelBaseInfo.setCategoryDirectoryId(categoryDirectoryId);
        // The type comes from the chosen directory and fills the {0} slot of the service ids.
        modelBaseInfo.setType(categoryDirectory.getType());
        modelBaseInfo.setCreateDate(new Date());
        modelBaseInfo.setCreateBy(UserHelper.getCurrentUser().getName());
        ModelBaseInfo modelBase = this.modelBaseInfoDao.save(modelBaseInfo);
        return modelBase.getId();
    }

    /**
     * 机器学习回调
     *
     * @param learningCallbackDTO 机器学习回调dto
     */
    public String learningCallback(LearningCallbackDTO learningCallbackDTO) {
        // Status ok stores the outcome of a learning run as a ModelDetailVersionInfo, status
        // running registers a new RunInfo and returns its id, and any other status writes nothing
        // and returns null.
        String modelDetailId = learningCallbackDTO.getModelDetailId();
        String status = learningCallbackDTO.getStatus();
        Optional<ModelDetailInfo> modelDetailInfoOptional = this.modelDetailInfoDao.findById(modelDetailId);
        ModelDetailInfo modelDetailInfo = modelDetailInfoOptional.orElseThrow(() -> new BusinessException("无效的模型版本"));
        if ("ok".equals(status)) {
            //学习完成
            Boolean betterVersion = learningCallbackDTO.getBetterVersion();
            String learningStatus = learningCallbackDTO.getLearningStatus();
            //保存模型版本信息
            ModelDetailVersionInfo modelDetailVersionInfo = new ModelDetailVersionInfo();
            String runInfoId = learningCallbackDTO.getRunInfoId();
            // An unknown runInfoId throws before any record of the run is written.
            RunInfo runInfo = runInfoDao.findById(runInfoId).orElseThrow(() -> new BusinessException("run info id无效"));
            if ("ok".equals(learningStatus)) {
                modelDetailVersionInfo.setModelDetailId(modelDetailId);
                modelDetailVersionInfo.setEnvId(learningCallbackDTO.getEnvId());
                modelDetailVersionInfo.setModelObsKey(learningCallbackDTO.getModelObjectKey());
                modelDetailVersionInfo.setModelObsShareUrl(learningCallbackDTO.getModelShareUrl());
                modelDetailVersionInfo.setPredictResultKey(learningCallbackDTO.getPredResultObjectKey());
                modelDetailVersionInfo.setModelObsShareUrl(learningCallbackDTO.getModelShareUrl());
                modelDetailVersionInfo.setEvaluate(learningCallbackDTO.getEvaluate());
                modelDetailVersionInfo.setHistoryEvaluate(learningCallbackDTO.getEvaluateHistory());
                modelDetailVersionInfo.setFeatureImportance(learningCallbackDTO.getFeatureImportance());
                modelDetailVersionInfo.setFeatureImportanceReportObjectKey(learningCallbackDTO.getFeatureImportanceReportObjectKey());
                modelDetailVersionInfo.setFeatureImportanceReportShareUrl(learningCallbackDTO.getFeatureImportanceReportShareUrl());
                modelDetailVersionInfo.setApplication(modelDetailInfo.getApplication());
                modelDetailVersionInfo.setTenantId(modelDetailInfo.getTenantId());
                modelDetailVersionInfo.setCreateDate(new Date());
                modelDetailVersionInfo.setCreateBy(UserHelper.getCurrentUser().getName());
                // A better result takes the next sub-version number and advances the counter, so
                // nextSubVersion 3 is stored as 3 and leaves 4, then the model is published; a
                // result that is not better is stored without a sub-version.
                if (betterVersion) {
                    modelDetailVersionInfo.setVersion(modelDetailInfo.getNextSubVersion());
                    modelDetailVersionInfo.setBetterVersion(true);
                    this.versionInfoDao.save(modelDetailVersionInfo);
                    modelDetailInfo.setNextSubVersion(modelDetailInfo.getNextSubVersion() + 1);
                    this.modelDetailInfoDao.save(modelDetailInfo);
                    //机器学习成功,修改runInfo状态
                    runInfo.setStatus("2");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                    //通知网关发布
                    Optional<DeployEnvInfo> optional = this.deployEnvInfoDao.findById(learningCallbackDTO.getEnvId());
                    DeployEnvInfo deployEnvInfo = optional.orElseThrow(() -> new BusinessException("无效的服务环境标识"));
                    String baseId = modelDetailInfo.getBaseId();
                    Optional<ModelBaseInfo> baseInfoOptional = this.modelBaseInfoDao.findById(baseId);
                    ModelBaseInfo modelBaseInfo = baseInfoOptional.orElseThrow(() -> new BusinessException("无效的模型版本标识"));
                    PublishModelDTO publishModelDTO = new PublishModelDTO();
                    publishModelDTO.setSceneId(modelBaseInfo.getSceneId());
                    //模型分享地址
                    publishModelDTO.setModelUrl(learningCallbackDTO.getModelShareUrl());

                    publishModelDTO.setVersion(modelDetailInfo.getVersion() + "." + modelDetailVersionInfo.getVersion().toString());
                    publishModelDTO.setTenantId(modelDetailInfo.getTenantId());
                    publishModelDTO.setPodType(CommonUtil.getEnvType());
                    publishModelDTO.setDomain(deployEnvInfo.getDomain());
                    publishModelDTO.setType(modelBaseInfo.getType());
                    publishModelDTO.setOperateType("learning-switch");
                    String gatewayDomain = deployEnvInfo.getGatewayDomain();
                    // The user token from UserHelper goes into both the digi-middleware-auth-user
                    // and token headers, the app token into digi-middleware-auth-app; a response
                    // code other than 0 throws BusinessException with the gateway's message.
                    HttpHeaders httpHeaders = new HttpHeaders();
                    String token = UserHelper.getCurrentIamToken();
                    httpHeaders.add("digi-middleware-auth-user", token);
                    httpHeaders.add("digi-middleware-auth-app", athenaConfig.getAppToken());
                    httpHeaders.add("token", token);
                    HttpEntity<PublishModelDTO> httpEntity = new HttpEntity<>(publishModelDTO, httpHeaders);
                    ResultBean response = this.restTemplate.postForObject(gatewayDomain + "/infer/deploy/publish", httpEntity, ResultBean.class);
                    if (response.getCode() != 0) {
                        throw new BusinessException("发版出现错误：" + response.getMsg());
                    }
                } else {
                    // Results that are not better are still kept so queryLearningResult can show
                    // their metrics beside the history metrics.
                    modelDetailVersionInfo.setBetterVersion(false);
                    this.versionInfoDao.save(modelDetailVersionInfo);
                    //机器学习成功,修改runInfo状态为2
                    runInfo.setStatus("2");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                }
            } else {
                //学习失败
                String errorMsg = learningCallbackDTO.getError();
                // A failed run is kept as a record that is not better and holds only the error,
                // which queryLearningResult shows in place of a version.
                modelDetailVersionInfo.setModelDetailId(modelDetailId);
                modelDetailVersionInfo.setEnvId(learningCallbackDTO.getEnvId());
                modelDetailVersionInfo.setBetterVersion(false);
                modelDetailVersionInfo.setTrainError(errorMsg);
                modelDetailVersionInfo.setApplication(modelDetailInfo.getApplication());
                modelDetailVersionInfo.setTenantId(modelDetailInfo.getTenantId());
                modelDetailVersionInfo.setCreateDate(new Date());
                modelDetailVersionInfo.setCreateBy(UserHelper.getCurrentUser().getName());
                this.versionInfoDao.save(modelDetailVersionInfo);
                //机器学习失败,修改runInfo状态为3
                runInfo.setStatus("3");
                runInfo.setEditDate(new Date());
                runInfoDao.save(runInfo);
            }
        } else if ("running".equals(status)) {
            //学习运行中，新建runInfo
            String pipelineId = learningCallbackDTO.getPipelineId();
            // A running report creates a fresh RunInfo at status 1 for step 3 rather than updating
            // one; the returned id is the runInfoId a later ok report must send.
            String taskId = learningCallbackDTO.getTaskId();
            String taskName = learningCallbackDTO.getTaskName();
            RunInfo runInfo = new RunInfo();
            runInfo.setModelDetailId(modelDetailId);
            runInfo.setStep("3");
            runInfo.setPipelineId(pipelineId);
            runInfo.setTaskId(taskId);
            runInfo.setTaskName(taskName);
            runInfo.setTenantId(modelDetailInfo.getTenantId());
            runInfo.setApplication(modelDetailInfo.getApplication());
            runInfo.setCreateDate(new Date());
            runInfo.setStatus("1");
            runInfo.setEditDate(new Date());
            this.runInfoDao.save(runInfo);
            return runInfo.getId();
        }
        return null;
    }

    /**
     * 获取部署预测值url
     *
     * @param modelDetailId 模型版本id
     */
    public String getPredictResult(String modelDetailId) {
        // Returns the prediction share URL that the successful step 3 callback stores, or null
        // before training has succeeded.
        Optional<ModelDetailInfo> modelDetailInfoOptional = this.modelDetailInfoDao.findById(modelDetailId);
        ModelDetailInfo modelDetailInfo = modelDetailInfoOptional.orElseThrow(() -> new BusinessException("无效的模型版本"));
        return modelDetailInfo.getPredictResultShareUrl();
    }

    /**
     * 加载历史机器学习结果
     *
     * @param queryLearningResultDTO 查询机器学习结果入参
     */
    public List<LearningResultDTO> queryLearningResult(QueryLearningResultDTO queryLearningResultDTO) {
        // The learning config of this environment and base names the version under continual
        // learning; when none is set the result is an empty list.
        KeepLearningConfigDTO keepLearningConfigDTO = deployService.getLearningConfig(queryLearningResultDTO.getEnvId(), queryLearningResultDTO.getModelBaseId());
        String modelDetailId = keepLearningConfigDTO.getModelDetailId();
        List<LearningResultDTO> learningResultDTOs = new ArrayList<>();
        if (StringUtils.isEmpty(modelDetailId)) {
            return learningResultDTOs;
        }
        //获取模型版本信息
        ModelDetailInfo modelDetailInfo = modelDetailInfoDao.findById(modelDetailId).orElseThrow(() -> new BusinessException("无效的模型版本"));

        //根据模型版本和环境获取学习结果
        //1.默认按照创建时间倒序排序分页
        Pageable pageable = PageRequest.of(0, 100, Sort.by("createDate").descending());
        // Only the newest 100 records of that version in that environment are returned.
        Page<ModelDetailVersionInfo> modelDetailVersionInfoPage = versionInfoDao.findByPage(queryLearningResultDTO.getEnvId(), modelDetailId, pageable);
        List<ModelDetailVersionInfo> content = modelDetailVersionInfoPage.getContent();
        if (CollUtil.isEmpty(content)) {
            return learningResultDTOs;
        }

        // Better records are shown as the version label plus sub-version, for example V2.5.
        String versionPrefix = modelDetailInfo.getVersion() + ".";

        //2.循环里重新解析metrics

        String iterateMetrics = keepLearningConfigDTO.getIterateMetrics();
        // When the deploy config names no metric, the base's own learning config supplies it.
        if (StringUtils.isEmpty(iterateMetrics)) {
            //兜底保护配置
            ModelBaseInfo modelBaseInfo = modelBaseInfoDao.findById(modelDetailInfo.getBaseId()).orElseThrow(() -> new BusinessException("无效的模型base版本"));
            iterateMetrics = modelBaseInfo.getLearningConfig().getIterateMetrics();
        }

        for (ModelDetailVersionInfo modelDetailVersionInfo : content) {
            LearningResultDTO learningResultDTO = new LearningResultDTO();
            String evaluate = "";
            String historyEvaluate = "";
            String versionInfo;
            boolean betterVersion = false;
            // Records with a training error show the error text as their version and empty metric
            // strings.
            if (modelDetailVersionInfo.getTrainError() == null) {
                List<ModelEvaluate> evaluates = modelDetailVersionInfo.getEvaluate();
                List<ModelEvaluate> historyEvaluates = modelDetailVersionInfo.getHistoryEvaluate();
                // parseMap turns iterateMetrics into list positions: one position reads
                // evaluate[i].value directly, two positions read evaluate[i].value as a list of
                // maps and take entry j's value. For 3 the path is [4, 5], reading
                // evaluates.get(4).getValue().get(5).get("value").
                Map<String, List<Integer>> parseMap = new HashMap<>();
                parseMap.put("0", Arrays.asList(1));
                parseMap.put("1", Arrays.asList(0));
                parseMap.put("2", Arrays.asList(3));
                parseMap.put("3", Arrays.asList(4, 5));
                parseMap.put("4", Arrays.asList(4, 6));
                parseMap.put("5", Arrays.asList(4, 7));
                parseMap.put("6", Arrays.asList(4, 8));
                parseMap.put("7", Arrays.asList(4, 9));
                parseMap.put("8", Arrays.asList(4, 10));
                parseMap.put("9", Arrays.asList(4, 0));
                parseMap.put("10", Arrays.asList(4, 1));
                parseMap.put("11", Arrays.asList(4, 2));
                parseMap.put("12", Arrays.asList(4, 3));
                parseMap.put("13", Arrays.asList(4, 4));
                parseMap.put("14", Arrays.asList(5, 5));
                parseMap.put("15", Arrays.asList(5, 6));
                parseMap.put("16", Arrays.asList(5, 7));
                parseMap.put("17", Arrays.asList(5, 8));
                parseMap.put("18", Arrays.asList(5, 9));
                parseMap.put("19", Arrays.asList(5, 10));
                parseMap.put("20", Arrays.asList(5, 0));
                parseMap.put("21", Arrays.asList(5, 1));
                parseMap.put("22", Arrays.asList(5, 2));
                parseMap.put("23", Arrays.asList(5, 3));
                parseMap.put("24", Arrays.asList(5, 4));
                // The same path is applied to the current and the history metric lists, so both
                // strings come from the same position.
                List<Integer> parseList = parseMap.get(iterateMetrics);
                if (parseList.size() == 1) {
                    evaluate = evaluates.get(parseList.get(0)).getValue().toString();
                    historyEvaluate = historyEvaluates.get(parseList.get(0)).getValue().toString();
                } else {
                    List<Map<String, Object>> tmpEvaluate = (List<Map<String, Object>>) evaluates.get(parseList.get(0)).getValue();
                    List<Map<String, Object>> tmpHistoryEvaluate = (List<Map<String, Object>>) historyEvaluates.get(parseList.get(0)).getValue();
                    evaluate = tmpEvaluate.get(parseList.get(1)).get("value").toString();
                    historyEvaluate = tmpHistoryEvaluate.get(parseList.get(1)).get("value").toString();
                }
                //根据betterVersion布尔值对应取具体值
                if (Boolean.TRUE.equals(modelDetailVersionInfo.getBetterVersion())) {
                    // Only records flagged better show a label and betterVersion true; others show
                    // the fixed text 指标未变好.
                    versionInfo = versionPrefix + modelDetailVersionInfo.getVersion();
                    betterVersion = true;
                } else {
                    versionInfo = "指标未变好";
                }
            } else {
                versionInfo = modelDetailVersionInfo.getTrainError();
            }

            learningResultDTO.setEvaluate(evaluate);
            learningResultDTO.setHistoryEvaluate(historyEvaluate);
            learningResultDTO.setCreateDate(modelDetailVersionInfo.getCreateDate());
            learningResultDTO.setVersion(versionInfo);
            learningResultDTO.setBetterVersion(betterVersion);
            learningResultDTOs.add(learningResultDTO);
        }
        return learningResultDTOs;
    }

    /**
     * Handles pipeline status messages, which must carry step and run_info_id; error fields
     * default to empty strings. Step 0 records a source read, 1 a selection, 2 a merge and 3 a
     * training result, and each branch sets the RunInfo to 1 on running, 2 on ok and 3 on anything
     * else. Every exception is caught and logged, so the sender never gets an error back.
     */
    @SuppressWarnings({"unchecked"})
    public void callback(Map<String, Object> map) {
        //0.校验参数
        if (CollUtil.isEmpty(map)) {
            log.warn("mlops 存在无效消息");
            return;
        }
        // Only steps 2 and 3 fill this, so failures in steps 0 and 1 are logged with an empty
        // version id.
        String modelDetailId = "";
        try {
            String step = map.get("step").toString();
            String runInfoId = map.get("run_info_id").toString();
            String errorCode = map.getOrDefault("error_code", "").toString();
            String error = map.getOrDefault("error", "").toString();
            String errorDetail = map.getOrDefault("error_detail", "").toString();
            String errorSolution = map.getOrDefault("error_solution", "").toString();
            String errorExplain = map.getOrDefault("error_explain", "").toString();
            // An unknown run_info_id throws here and ends up only in the log written by the catch
            // below.
            RunInfo runInfo = runInfoDao.findById(runInfoId).orElseThrow(() -> new BusinessException("run info id无效"));
            if ("0".equals(step)) {
                String status = map.get("status").toString();
                String id = map.get("id").toString();
                if ("ok".equals(status)) {
                    //数据读取成功，保存header、body
                    Map<String, Object> data = (Map<String, Object>) map.get("data");
                    // The read preview is written through a partial update of configuration id,
                    // and lastAccessStatus 1 is the value getPreviewData requires before showing
                    // it.
                    List<String> headers = (List<String>) data.get("headers");
                    List<List<Object>> body = (List<List<Object>>) data.get("body");
                    DatasetConfigData configData = new DatasetConfigData();
                    configData.setSourceHeaders(headers);
                    configData.setSourceBody(body);
                    configData.setLastAccessStatus("1");//1-成功
                    this.dataDao.update(configData, id);

                    //设置run info为成功状态
                    runInfo.setStatus("2");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                } else if ("running".equals(status)) {
                    //设置run info为running状态
                    runInfo.setStatus("1");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                } else {
                    //数据读取失败,修改数据为失败，将失败信息保存到库中进行提示
                    DatasetConfigData data = new DatasetConfigData();
                    // A failed read stores the error details and sets selectStatus 4, so
                    // getPreviewData shows nothing for this source.
                    data.setLastAccessStatus("2");//2-失败
                    data.setAccessFailedMsg(error);
                    data.setAccessErrorCode(errorCode);
                    data.setAccessErrorDetail(errorDetail);
                    data.setAccessErrorExplain(errorExplain);
                    data.setAccessErrorSolution(errorSolution);
                    data.setSelectStatus("4");
                    this.dataDao.update(data, id);

                    //设置run info为失败状态
                    runInfo.setStatus("3");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                }
            } else if ("1".equals(step)) {
                // Unlike step 0, the configuration is loaded and saved whole, so an unknown id
                // throws before the RunInfo is touched.
                String id = map.get("id").toString();
                String status = map.get("status").toString();
                Optional<DatasetConfigData> datasetConfigDataOptional = this.dataDao.findById(id);
                DatasetConfigData datasetConfigData = datasetConfigDataOptional.orElseThrow(() -> new BusinessException("配置id无效"));
                if ("ok".equals(status)) {
                    String objectKey = map.get("object_key").toString();
                    String obsShareUrl = map.get("obs_share_url").toString();
                    Map<String, Object> data = (Map<String, Object>) map.get("data");
                    List<String> headers = (List<String>) data.get("headers");
                    List<List<Object>> body = (List<List<Object>>) data.get("body");
                    // selectStatus 2 makes getPreviewData show these selected headers and body
                    // instead of the raw source.
                    datasetConfigData.setSelectObsKey(objectKey);
                    datasetConfigData.setSelectObsShareUrl(obsShareUrl);
                    datasetConfigData.setSelectBody(body);
                    datasetConfigData.setSelectHeaders(headers);
                    datasetConfigData.setSelectStatus("2");
                    this.dataDao.save(datasetConfigData);

                    //设置run info为成功状态
                    runInfo.setStatus("2");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                } else if ("running".equals(status)) {
                    //设置run info为running状态
                    runInfo.setStatus("1");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                } else {
                    // selectStatus 3 marks the selection as failed together with its error
                    // details.
                    datasetConfigData.setSelectStatus("3");
                    datasetConfigData.setSelectFailedMsg(error);
                    datasetConfigData.setSelectErrorCode(errorCode);
                    datasetConfigData.setSelectErrorDetail(errorDetail);
                    datasetConfigData.setSelectErrorExplain(errorExplain);
                    datasetConfigData.setSelectErrorSolution(errorSolution);
                    this.dataDao.save(datasetConfigData);

                    //设置run info为失败状态
                    runInfo.setStatus("3");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                }
            } else if ("2".equals(step)) {
                modelDetailId = map.get("model_detail_id").toString();
                String status = map.get("status").toString();
                Optional<ModelDetailInfo> modelDetailInfoOptional = this.modelDetailInfoDao.findById(modelDetailId);
                ModelDetailInfo modelDetailInfo = modelDetailInfoOptional.orElseThrow(() -> new BusinessException("无效的模型版本"));
                // A successful merge saves the merged preview as a separate record and sets
                // mergeStatus 2 with the merged file's key and URL, which getPreviewData and train
                // then use.
                if ("ok".equals(status)) {
                    String obsKey = map.get("object_key").toString();
                    String obsShareUrl = map.get("obs_share_url").toString();
                    Map<String, Object> data = (Map<String, Object>) map.get("data");
                    List<String> headers = (List<String>) data.get("headers");
                    List<List<Object>> body = (List<List<Object>>) data.get("body");
                    DatasetTmp datasetTmp = new DatasetTmp();
                    datasetTmp.setHeaders(headers);
                    datasetTmp.setBody(body);
                    datasetTmp.setApplication(modelDetailInfo.getApplication());
                    datasetTmp.setTenantId(modelDetailInfo.getTenantId());
                    datasetTmp.setObsKey(obsKey);
                    this.datasetTmpDao.save(datasetTmp);

                    modelDetailInfo.setMergeStatus("2");
                    modelDetailInfo.setObsKey(obsKey);
                    modelDetailInfo.setObsShareUrl(obsShareUrl);
                    this.modelDetailInfoDao.save(modelDetailInfo);

                    //设置run info为成功状态
                    runInfo.setStatus("2");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                } else if ("running".equals(status)) {
                    //设置run info为running状态
                    runInfo.setStatus("1");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                } else {
                    // mergeStatus 3 makes train refuse the version, and the stored details
                    // describe the merge error.
                    modelDetailInfo.setMergeStatus("3");
                    modelDetailInfo.setMergeErrorMsg(error);
                    modelDetailInfo.setMergeErrorCode(errorCode);
                    modelDetailInfo.setMergeErrorDetail(errorDetail);
                    modelDetailInfo.setMergeErrorExplain(errorExplain);
                    modelDetailInfo.setMergeErrorSolution(errorSolution);
                    this.modelDetailInfoDao.save(modelDetailInfo);

                    //设置run info为失败状态
                    runInfo.setStatus("3");
                    runInfo.setEditDate(new Date());
                    runInfoDao.save(runInfo);
                }
            } else if ("3".equals(step)) {
                modelDetailId = map.get("model_detail_id").toString();
                String status = map.get("status").toString();
                Optional<ModelDetailInfo> optional = this.modelDetailInfoDao.findById(modelDetailId);
                // Training messages for an unknown version are logged and dropped instead of
                // throwing.
                if (!optional.isPresent()) {
                    log.error("当前模型版本id: {}不存在", modelDetailId);
                    return;
                }
                ModelDetailInfo modelDetailInfo = optional.get();
                final String modelStatus = modelDetailInfo.getStatus();
                // Only versions in status 1 or 6 take training updates; messages for versions in
                // any other status are logged and ignored.
                if ("1".equals(modelStatus) || "6".equals(modelStatus)) {
                    //模型训练中
                    final Boolean continualLearning = (Boolean) map.getOrDefault("continual_learning", false);
                    // continual_learning defaults to false; when it is true, ok and running
                    // messages change neither the version nor the RunInfo, and a failure is only
                    // logged.
                    if ("ok".equals(status)) {
                        if (!continualLearning) {
                            //模型训练成功
                            modelDetailInfo.setStatus("2");
                            // Status 2 marks training as succeeded and allows tuningNewVersion;
                            // result keys, URLs, progress, evaluate metrics and feature importance
                            // come straight from the message.
                            modelDetailInfo.setModelObsKey(map.get("model_object_key").toString());
                            modelDetailInfo.setModelObsShareUrl(map.get("model_share_url").toString());
                            modelDetailInfo.setPredictResultKey(map.get("predict_result_object_key").toString());
                            modelDetailInfo.setPredictResultShareUrl(map.get("predict_result_share_url").toString());
                            modelDetailInfo.setFeatureImportanceReportObjectKey(map.get("feature_importance_report_object_key").toString());
                            modelDetailInfo.setFeatureImportanceReportShareUrl(map.get("feature_importance_report_share_url").toString());
                            modelDetailInfo.setTrainProgress((Integer) map.get("train_progress"));
                            List<ModelEvaluate> evaluates = (List<ModelEvaluate>) map.get("evaluate");
                            modelDetailInfo.setFeatureImportant((List<DictItem>) map.get("feature_importance"));
                            modelDetailInfo.setEvaluate(evaluates);
                            this.modelDetailInfoDao.save(modelDetailInfo);

                            //设置run info为成功状态
                            runInfo.setStatus("2");
                            runInfo.setEditDate(new Date());
                            runInfoDao.save(runInfo);
                        }
                    } else if ("running".equals(status)) {
                        //模型训练运行中
                        final Integer trainProgress = (Integer) map.get("train_progress");
                        // Progress messages move the version to status 1 and set the planned
                        // completion to the current local time plus one hour, so a report at 09:40
                        // gives 10:40.
                        if (!continualLearning) {
                            modelDetailInfo.setStatus("1");
                            modelDetailInfo.setTrainProgress(trainProgress);
                            // 获取当前时间
                            LocalTime now = LocalTime.now();
                            // 增加1小时
                            LocalTime newTime = now.plusHours(1);
                            // 设置输出格式
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
                            // 格式化新的时间
                            String formattedTime = newTime.format(formatter);
                            modelDetailInfo.setPlannedCompletionTime(formattedTime);
                            this.modelDetailInfoDao.save(modelDetailInfo);


                            //设置run info为running状态
                            runInfo.setStatus("1");
                            runInfo.setEditDate(new Date());
                            runInfoDao.save(runInfo);
                        }
                    } else {
                        if (!continualLearning) {
                            //模型训练失败
                            modelDetailInfo.setStatus("5");
                            // Status 5 is accepted by validateModelDetailStatus, so a failed
                            // version can be edited and trained again; getTrainResult reports it
                            // with error code 999 when no progress is stored.
                            modelDetailInfo.setTrainError(error);
                            modelDetailInfo.setTrainProgress((Integer) map.get("train_progress"));
                            modelDetailInfo.setErrorCode(errorCode);
                            modelDetailInfo.setErrorDetail(errorDetail);
                            modelDetailInfo.setErrorExplain(errorExplain);
                            modelDetailInfo.setErrorSolution(errorSolution);
                            this.modelDetailInfoDao.save(modelDetailInfo);
                            //设置run info为失败状态
                            runInfo.setStatus("3");
                            runInfo.setEditDate(new Date());
                            runInfoDao.save(runInfo);
                        } else {
                            //持续学习，不更新模型版本信息
                            log.warn("当前模型版本id: {}，训练失败，不更新模型版本信息", modelDetailId);
                            return;
                        }
                    }
                } else {
                    log.warn("当前模型版本id: {}，status: {}，不支持训练", modelDetailInfo.getId(), modelStatus);
                    return;
                }
            } else {
                // Unknown steps are only logged, and the RunInfo looked up above is left
                // unchanged.
                log.warn("step is not exist, modelDetailId is: {}", modelDetailId);
            }
        } catch (Exception e) {
            log.error("mlops error message: {},failed modelDetailId: {}", e.getMessage(), modelDetailId);
        }
    }

    /**
     * 节点保存
     *
     * @param modelDetailId 模型版本id
     * @param node          节点顺序
     */
    public void updateNode(String locale, String modelDetailId, String node) {
        // A non-numeric node throws; numbers outside 1 to 4 are stored as 1, so 7 becomes 1. An
        // in-range value is stored as given, so 03 stays 03.
        try {
            Integer i = Integer.valueOf(node);
            node = (i > 4) || (i < 1) ? "1" : node;
        } catch (Exception e) {
            throw new BusinessException("无效的节点序号！");
        }
        Optional<ModelDetailInfo> optional = this.modelDetailInfoDao.findById(modelDetailId);
        ModelDetailInfo modelDetailInfo = optional.orElseThrow(() -> new BusinessException("无效的模型版本标识"));
        modelDetailInfo.setNode(node);
        this.modelDetailInfoDao.save(modelDetailInfo);
        // The save comes first, then NodeProcessor.init receives the saved version together with
        // the locale.
        NodeProcessor.init(new TsNodeParams(modelDetailInfo, locale));
    }

    /**
     * Returns the stored column config when present; otherwise builds one column per preview
     * header, each selected as type 1, takes type and format from the detector's answer by field
     * name, and saves it. With no dataset share URL it returns an empty list and saves nothing.
     */
    private List<ModelDataConfig> getDefaultDataConfig(ModelDetailInfo modelDetailInfo, PreviewDataDTO previewData) {
        List<ModelDataConfig> dataConfig = modelDetailInfo.getDataConfig();
        if (CollUtil.isNotEmpty(dataConfig)) {
            return dataConfig;
        }
        String datasetShareUrl = previewData.getDatasetShareUrl();
        List<ModelDataConfig> result = new ArrayList<>();
        if (StringUtils.isEmpty(datasetShareUrl)) {
            return result;
        }
        // The detector is sent the preview headers and body with the app token and the user token
        // from UserHelper as headers.
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-app", athenaConfig.getAppToken());
        headers.add("digi-middleware-auth-user", UserHelper.getCurrentIamToken());
        JSONObject requestObj = new JSONObject();
        requestObj.put("headers", previewData.getHeaders());
        requestObj.put("body", previewData.getBody());
        HttpEntity entity = new HttpEntity(requestObj, headers);
        ResultBean<List<Map<String, String>>> resultBean = this.restTemplate.postForObject(mlopsConfig.getGuide() + "/ai/fields_type_detector", entity, ResultBean.class);
        Map<String, Map<String, String>> defaultData;
        // A non-zero code is logged and every column is left without type and format rather than
        // failing the read.
        if (resultBean.getCode() != 0) {
            log.error("自动获取默认值出现异常:{}", resultBean.getMsg());
            defaultData = new HashMap<>();
        } else {
            List<Map<String, String>> data = resultBean.getData();
            // toMap keys the detector rows by field; two rows with the same field make it throw
            // IllegalStateException.
            defaultData = data.stream().collect(Collectors.toMap(t -> t.get("field"), Function.identity()));
        }
        List<String> dataHeaders = previewData.getHeaders();
        // Headers [date, sales] with a detector row for date of type date and format yyyy-MM-dd
        // give two selected type 1 columns, the first typed and formatted, the second untyped;
        // roles are then set through updateDataConfig.
        for (String dataHeader : dataHeaders) {
            ModelDataConfig config = new ModelDataConfig();
            config.setSelected(true);
            config.setName(dataHeader);
            config.setColumnType("1");
            if (defaultData.containsKey(dataHeader)) {
                config.setType(defaultData.get(dataHeader).get("type"));
                config.setFormat(defaultData.get(dataHeader).get("format"));
            }
            result.add(config);
        }
        // Once saved, this default is the version's config, so later calls return it without
        // asking the detector again.
        modelDetailInfo.setDataConfig(result);
        this.modelDetailInfoDao.save(modelDetailInfo);
        return result;
    }
}
