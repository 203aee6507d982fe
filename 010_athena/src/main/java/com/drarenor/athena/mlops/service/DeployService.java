/*
 * Publishes model versions to deployment environments and runs scheduled retraining ("continual
 * learning") for a deployed version. The shared state is a ModelDeployLog record, looked up by
 * environment name plus model base id. publish creates or repoints that record, openLearning and
 * closeLearning switch its keepLearning flag and pipeline schedule, and the read methods report
 * from it. An environment name comes from mapping a DeployEnvInfo's EnvInfo list from operate to
 * env; the learning methods always use the "switch" entry. Remote calls go to the inference
 * gateway, a guide service and CubeStudioReqService, and the database writes in each method come
 * after those calls.
 */
package com.drarenor.athena.mlops.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.mlops.common.EnvEnum;
import com.drarenor.athena.mlops.common.config.AthenaConfig;
import com.drarenor.athena.mlops.common.config.MlopsConfig;
import com.drarenor.athena.mlops.common.util.CommonUtil;
import com.drarenor.athena.mlops.dao.dataset.DatasetConfigDataDao;
import com.drarenor.athena.mlops.dao.deploy.DeployEnvInfoDao;
import com.drarenor.athena.mlops.dao.deploy.ModelDeployLogDao;
import com.drarenor.athena.mlops.dao.model.ModelBaseInfoDao;
import com.drarenor.athena.mlops.dao.model.ModelDetailInfoDao;
import com.drarenor.athena.mlops.domain.dataset.Config;
import com.drarenor.athena.mlops.domain.dataset.DatasetConfigData;
import com.drarenor.athena.mlops.domain.dataset.EnvObsFileInfo;
import com.drarenor.athena.mlops.domain.deploy.DeployEnvInfo;
import com.drarenor.athena.mlops.domain.deploy.EnvInfo;
import com.drarenor.athena.mlops.domain.deploy.LearningConfig;
import com.drarenor.athena.mlops.domain.deploy.ModelDeployLog;
import com.drarenor.athena.mlops.domain.model.ClusterDimension;
import com.drarenor.athena.mlops.domain.model.DictItem;
import com.drarenor.athena.mlops.domain.model.ModelBaseInfo;
import com.drarenor.athena.mlops.domain.model.ModelDataConfig;
import com.drarenor.athena.mlops.domain.model.ModelDetailInfo;
import com.drarenor.athena.mlops.domain.model.ModelEvaluate;
import com.drarenor.athena.mlops.dto.dataset.req.CallEspDTO;
import com.drarenor.athena.mlops.dto.deploy.req.CloseLearningDTO;
import com.drarenor.athena.mlops.dto.deploy.req.DeployPublishDTO;
import com.drarenor.athena.mlops.dto.deploy.req.GetPublishConfigDTO;
import com.drarenor.athena.mlops.dto.deploy.req.KeepLearningConfigDTO;
import com.drarenor.athena.mlops.dto.deploy.req.KnowledgeUpdateDTO;
import com.drarenor.athena.mlops.dto.deploy.req.OpenLearningDTO;
import com.drarenor.athena.mlops.dto.deploy.req.PublishConfigDTO;
import com.drarenor.athena.mlops.dto.deploy.req.PublishModelDTO;
import com.drarenor.athena.mlops.dto.deploy.resp.DeployLogDTO;
import com.drarenor.athena.mlops.dto.deploy.resp.KeepLearningDTO;
import com.drarenor.athena.mlops.dto.deploy.resp.ModelDetailCardDTO;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Every public method runs in one Spring transaction. BusinessException is thrown from methods
 * that declare no checked exceptions, so it is unchecked and rolls back pending repository writes.
 * HTTP calls already made before the throw are not undone.
 */
@Service
@Slf4j
@Transactional
public class DeployService {

	@Autowired
	private DeployEnvInfoDao deployEnvInfoDao;

	@Autowired
	private TenantManageService tenantService;

	@Autowired
	private ModelBaseInfoDao baseInfoDao;

	@Autowired
	private ModelDetailInfoDao detailInfoDao;

	@Autowired
	private DatasetConfigDataDao dataDao;

	@Autowired
	private ObsService obsService;

	@Autowired
	private ModelDeployLogDao deployLogDao;


	/**
	 * Named bean used for the POSTs to the guide service in publish and to the environment
	 * gateway.
	 */
	@Resource(name = "httpRestTemplate")
	private RestTemplate restTemplate;

	@Autowired
	private AthenaConfig athenaConfig;

	@Autowired
	private MlopsConfig mlopsConfig;

	@Autowired
	private CubeStudioReqService cubeStudioReqService;

	@Autowired
	private AsyncDatasetService asyncDatasetService;

	/**
	 * Same DAO type as baseInfoDao; openLearning and getPipelineId read base records through this
	 * field.
	 */
	@Autowired
	private ModelBaseInfoDao modelBaseInfoDao;

	@Autowired
	private IamIntegrationService iamIntegrationService;

	/**
	 * Maps the learning-period code from OpenLearningDTO to a five-field cron expression. Each
	 * expression runs at minute 0 of hour 1: daily, on Mondays, on the first of each month, on the
	 * first of January, April, July and October, and on January 1. A code outside "0".."4" yields
	 * null.
	 */
	private static final Map<String,String>  cronMap = new HashMap<>();

	static {
		cronMap.put("0","0 1 * * *");
		cronMap.put("1","0 1 * * 1");
		cronMap.put("2","0 1 1 * *");
		cronMap.put("3","0 1 1 1,4,7,10 *");
		cronMap.put("4","0 1 1 1 *");
	}


	/**
	 * Returns false as soon as any dataset config of the version has accessType "2". An empty
	 * config list gives true.
	 */
	public Boolean supportLearning(String modelDetailId){
		List<DatasetConfigData> configData = dataDao.findByModelDetailId(modelDetailId);
		for (DatasetConfigData config : configData) {
			String accessType = config.getAccessType();
			if ("2".equals(accessType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rule applied to an already loaded list, so openLearning can reuse its query instead of
	 * reading the configs twice.
	 */
	private Boolean supportLearning(List<DatasetConfigData> configData){
		for (DatasetConfigData config : configData) {
			String accessType = config.getAccessType();
			if ("2".equals(accessType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns early with only support=false set. Otherwise both the detail and the base record
	 * must exist. The enabled flag, cron and metrics come from the base record's LearningConfig,
	 * not from a deploy log, and stay unset when that config is null.
	 */
	public KeepLearningDTO checkLearning(String modelDetailId) {
		List<DatasetConfigData> configData = dataDao.findByModelDetailId(modelDetailId);
		KeepLearningDTO keepLearningDTO = new KeepLearningDTO();
		for (DatasetConfigData config : configData) {
			String accessType = config.getAccessType();
			if ("2".equals(accessType)) {
				keepLearningDTO.setSupport(false);
				return keepLearningDTO;
			}
		}
		keepLearningDTO.setSupport(true);
		Optional<ModelDetailInfo> optional = detailInfoDao.findById(modelDetailId);
		ModelDetailInfo modelDetailInfo = optional.orElseThrow(() -> new BusinessException("模型版本标识无效"));


		Optional<ModelBaseInfo> optionalModelBaseInfo = baseInfoDao.findById(modelDetailInfo.getBaseId());
		ModelBaseInfo modelBaseInfo = optionalModelBaseInfo.orElseThrow(() -> new BusinessException("模型版本标识无效"));
		LearningConfig learningConfig = modelBaseInfo.getLearningConfig();
		if (Objects.nonNull(learningConfig)){
			keepLearningDTO.setEnabled(learningConfig.getOpen());
			keepLearningDTO.setCron(learningConfig.getCron());
			keepLearningDTO.setIterateMetrics(learningConfig.getIterateMetrics());
		}

		return keepLearningDTO;
	}

	/**
	 * Only versions whose status is "2", "3" or "4" may be published. The request mode picks the
	 * target environment through the operate-to-env map. For example, with envs [{operate
	 * "switch", env "p1"}, {operate "gray", env "p2"}], mode "gray" resolves to "p2". A mode with
	 * no entry gives a null env for the log lookup.
	 */
	public void publish(DeployPublishDTO deployPublishDTO) {
		String modelDetailId = deployPublishDTO.getModelDetailId();
		Optional<ModelDetailInfo> detailInfoOptional = detailInfoDao.findById(modelDetailId);
		ModelDetailInfo modelDetailInfo = detailInfoOptional.orElseThrow(() -> new BusinessException("无效的模型版本标识"));
		String status = modelDetailInfo.getStatus();
		if (!"2".equals(status) && !"4".equals(status) && !"3".equals(status)) {
			throw new BusinessException("无法部署该模型");
		}
		String baseId = modelDetailInfo.getBaseId();

		Optional<ModelBaseInfo> baseInfoOptional = baseInfoDao.findById(baseId);
		ModelBaseInfo modelBaseInfo = baseInfoOptional.orElseThrow(() -> new BusinessException("无效的模型版本标识"));

		Optional<DeployEnvInfo> optional = deployEnvInfoDao.findById(deployPublishDTO.getEnvId());
		DeployEnvInfo deployEnvInfo = optional.orElseThrow(() -> new BusinessException("无效的服务环境标识"));

		String mode = deployPublishDTO.getMode();
		List<EnvInfo> envs = deployEnvInfo.getEnvs();
		// Collectors.toMap throws IllegalStateException if two EnvInfo entries share an operate
		// value, and NullPointerException if an env is null.
		Map<String, String> map = envs.stream().collect(Collectors.toMap(EnvInfo::getOperate, EnvInfo::getEnv));
		String env = map.get(mode);

		String serviceId = deployEnvInfo.getServiceId();
		EnvEnum envEnum = EnvEnum.getEnumByServiceId(serviceId);

		// The log for this base in the target environment is fetched before any remote call. Later
		// it is either repointed to the new version or, if absent, replaced by a new record.
		Optional<ModelDeployLog> deployOptional = deployLogDao.findDeployInfoByBaseId(env, baseId);
		if (deployOptional.isPresent()) {
			ModelDeployLog oldDeployLog = deployOptional.get();
			// When switching over a deployment that has learning on, the old pipeline schedule is
			// stopped before the new version goes out.
			if ("switch".equals(mode) && oldDeployLog.getKeepLearning()) {
				cubeStudioReqService.closePipelineCron(getPipelineId(oldDeployLog), deployEnvInfo.getTrainDomain());
			}
		}

		if ("switch".equals(mode)) {
			// Only production environments push features to the guide service. A feature is each
			// selected column with columnType "1", mapped from name to nickname, or to "" when the
			// nickname is empty.
			if (envEnum.getProd()) {
				// 发版后将模型的特征更新到领航知识图谱
				KnowledgeUpdateDTO knowledgeUpdateDTO = new KnowledgeUpdateDTO();
				knowledgeUpdateDTO.setSceneId(modelBaseInfo.getSceneId());
				knowledgeUpdateDTO.setSceneName(modelBaseInfo.getModelName());
				JSONObject feature = new JSONObject();
				for (ModelDataConfig config : modelDetailInfo.getDataConfig()) {
					if (Boolean.TRUE.equals(config.getSelected()) && "1".equals(config.getColumnType())) {
						String nickName = config.getNickName();
						feature.put(config.getName(), StringUtils.isEmpty(nickName) ? "" : nickName);
					}
				}
				knowledgeUpdateDTO.setFeature(feature);
				ResultBean resultBean = restTemplate.postForObject(mlopsConfig.getGuide() + "/ai/guide/feature_recommend_agent/KG_update", knowledgeUpdateDTO, ResultBean.class);
				// A non-zero code aborts before the gateway publish, so nothing is deployed and no
				// record changes.
				if (resultBean.getCode() != 0) {
					throw new BusinessException("发版出现错误：" + resultBean.getMsg());
				}
			}
		}
		// Production uses the base tenant. Other environments use testTenantId and fall back to
		// tenantId when it is empty.
		String tenantId = envEnum.getProd() ? modelBaseInfo.getTenantId() : (String) StringUtils.defaultIfEmpty(modelBaseInfo.getTestTenantId(), modelBaseInfo.getTenantId());

		PublishModelDTO publishModelDTO = new PublishModelDTO();
		publishModelDTO.setSceneId(modelBaseInfo.getSceneId());
		publishModelDTO.setModelUrl(modelDetailInfo.getModelObsShareUrl());
		publishModelDTO.setVersion(modelDetailInfo.getVersion());
		publishModelDTO.setTenantId(tenantId);
		publishModelDTO.setPodType(CommonUtil.getEnvType());
		publishModelDTO.setDomain(deployEnvInfo.getDomain());
		publishModelDTO.setType(modelBaseInfo.getType());
		publishModelDTO.setOperateType(mode);


		String gatewayDomain = deployEnvInfo.getGatewayDomain();
		// The integration token is issued for this environment and tenant. It is sent under two
		// header names, next to the application token.
		String integrationToken = iamIntegrationService.getIntegrationToken(envEnum, tenantId);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add("digi-middleware-auth-user", integrationToken);
		httpHeaders.add("digi-middleware-auth-app", athenaConfig.getAppToken());
		httpHeaders.add("token", integrationToken);
		HttpEntity<PublishModelDTO> httpEntity = new HttpEntity<>(publishModelDTO, httpHeaders);
		ResultBean response = restTemplate.postForObject(gatewayDomain + "/infer/deploy/publish", httpEntity, ResultBean.class);
		// A non-zero gateway code aborts before any repository write, so the deploy log and
		// version status stay as they were.
		if (response.getCode()!=0){
			throw new BusinessException("发版出现错误："+ response.getMsg());
		}
		// 修改版本
		ModelDeployLog deployLog;
		// Repoints the existing log. The count runs before the save, so it still includes this
		// log. A count of 1 or less means the outgoing version had no other deployment, so its
		// status becomes "4". The stored LearningConfig is kept; only keepLearning is reset.
		if (deployOptional.isPresent()) {
			deployLog = deployOptional.get();
			String oldModelDetailId = deployLog.getModelDetailId();
			Long count = deployLogDao.count(oldModelDetailId);
			if (count <= 1) {
				ModelDetailInfo update = new ModelDetailInfo();
				update.setStatus("4");
				detailInfoDao.update(oldModelDetailId,update);
			}
			deployLog.setKeepLearning(false);
			deployLog.setSupportLearning(supportLearning(modelDetailId));
			deployLog.setModelDetailId(modelDetailId);
			deployLog.setVersion(modelDetailInfo.getVersion());
		}else {
			// First deployment of this base in this environment: a fresh log with learning off.
			deployLog = new ModelDeployLog();
			deployLog.setServiceId(serviceId);
			deployLog.setEnv(env);
			deployLog.setBaseId(baseId);
			deployLog.setModelDetailId(modelDetailId);
			deployLog.setVersion(modelDetailInfo.getVersion());
			deployLog.setKeepLearning(false);
			deployLog.setSupportLearning(supportLearning(modelDetailId));
		}
		deployLogDao.save(deployLog);
		// The published version is marked "3" whatever status it had before.
		modelDetailInfo.setStatus("3");
		detailInfoDao.save(modelDetailInfo);
	}

	/**
	 * Records, per serviceId, the OBS share URL to use for this dataset in that environment. The
	 * map is created when absent, and a second call for the same service overwrites the earlier
	 * URL. openLearning and getOssPath read this map.
	 */
	public void publishConfig(PublishConfigDTO publishConfigDTO) {
		Optional<DatasetConfigData> optional = dataDao.findById(publishConfigDTO.getDatasetId());
		DatasetConfigData datasetConfigData = optional.orElseThrow(() -> new BusinessException("数据接入配置无效"));
		Map<String, String> deployEnvConfig = Optional.ofNullable(datasetConfigData.getDeployObsEnvConfig()).orElse(new HashMap<>());
		String envId = publishConfigDTO.getEnvId();
		Optional<DeployEnvInfo> envInfoOptional = deployEnvInfoDao.findById(envId);
		DeployEnvInfo deployEnvInfo = envInfoOptional.orElseThrow(() -> new BusinessException("环境标识无效"));
		deployEnvConfig.put(deployEnvInfo.getServiceId(), publishConfigDTO.getObsShareUrl());
		datasetConfigData.setDeployObsEnvConfig(deployEnvConfig);
		dataDao.save(datasetConfigData);
	}

	/**
	 * Reads the per-service entry of deployEnvConfig, which is a different map from the
	 * deployObsEnvConfig written by publishConfig. If there is no entry, it falls back to the
	 * dataset's own config share URL, and then to "".
	 */
	public String getEnvConfig(GetPublishConfigDTO getPublishConfigDTO) {
		Optional<DatasetConfigData> optional = dataDao.findById(getPublishConfigDTO.getDatasetId());
		DatasetConfigData datasetConfigData = optional.orElseThrow(() -> new BusinessException("数据接入配置无效"));
		Optional<DeployEnvInfo> envInfoOptional = deployEnvInfoDao.findById(getPublishConfigDTO.getEnvId());
		DeployEnvInfo deployEnvInfo = envInfoOptional.orElseThrow(() -> new BusinessException("环境标识无效"));
		Map<String, EnvObsFileInfo> deployEnvConfig = datasetConfigData.getDeployEnvConfig();
		if(CollUtil.isNotEmpty(deployEnvConfig) && deployEnvConfig.containsKey(deployEnvInfo.getServiceId())){
			return deployEnvConfig.get(deployEnvInfo.getServiceId()).getObsShareUrl();
		}
		Config dataConfig = datasetConfigData.getConfig();
		if (Objects.nonNull(dataConfig)){
			return dataConfig.getObsShareUrl();
		}
		return "";
	}


	/**
	 * Returns one entry per environment log of the version's base. enabled is false for a log
	 * already pointing at this version and true otherwise, so the caller can offer a switch only
	 * where another version is live. Returns an empty list when there are no logs.
	 */
	public List<DeployLogDTO> getDeployLog(String modelDetailId) {
		Optional<ModelDetailInfo> optional = detailInfoDao.findById(modelDetailId);
		ModelDetailInfo modelDetailInfo = optional.orElseThrow(() -> new BusinessException("模型版本标识无效"));
		List<ModelDeployLog> deployLogs = deployLogDao.findByBaseId(modelDetailInfo.getBaseId());
		List<DeployLogDTO> result = new ArrayList<>();
		if (CollUtil.isNotEmpty(deployLogs)) {
			for (ModelDeployLog log : deployLogs) {
				DeployLogDTO logDTO = new DeployLogDTO();
				logDTO.setEnv(log.getEnv());
				logDTO.setVersion(log.getVersion());
				if (modelDetailId.equals(log.getModelDetailId())) {
					logDTO.setEnabled(false);
				}else {
					logDTO.setEnabled(true);
				}
				result.add(logDTO);
			}
		}
		return result;
	}

	/**
	 * The version to train is taken from the "switch" environment's deploy log, not from the
	 * request, so the log must exist. The support flag stored on the log is preferred; a null flag
	 * is recomputed from the dataset configs.
	 */
	public void openLearning(OpenLearningDTO openLearningDTO) {
		Optional<DeployEnvInfo> optional = deployEnvInfoDao.findById(openLearningDTO.getEnvId());
		DeployEnvInfo deployEnvInfo = optional.orElseThrow(() -> new BusinessException("无效的服务环境标识"));
		List<EnvInfo> envs = deployEnvInfo.getEnvs();
		Map<String, String> map = envs.stream().collect(Collectors.toMap(EnvInfo::getOperate, EnvInfo::getEnv));
		String env = map.get("switch");
		Optional<ModelDeployLog> deployOptional = deployLogDao.findDeployInfoByBaseId(env, openLearningDTO.getBaseId());
		ModelDeployLog deployLog = deployOptional.orElseThrow(() -> new BusinessException("当前环境未部署模型无法开启持续学习"));
		String modelDetailId = deployLog.getModelDetailId();
		Optional<ModelDetailInfo> detailOptional = detailInfoDao.findById(modelDetailId);
		ModelDetailInfo modelDetailInfo = detailOptional.orElseThrow(() -> new BusinessException("无效的模型版本标识"));

		Optional<ModelBaseInfo> optionalModelBaseInfo = modelBaseInfoDao.findById(modelDetailInfo.getBaseId());
		ModelBaseInfo modelBaseInfo = optionalModelBaseInfo.orElseThrow(() -> new BusinessException("无效的模型版本标识"));

		List<DatasetConfigData> configData = dataDao.findByModelDetailId(modelDetailId);
		Boolean supported = deployLog.getSupportLearning();
		if (Objects.isNull(supported)) {
			supported = supportLearning(configData);
		}
		if (!supported) {
			throw new BusinessException("当前模型版本不支持持续学习");
		}

		JSONArray dslParams = new JSONArray();
		String serviceId = deployLog.getServiceId();
		EnvEnum selectEnvEnum = EnvEnum.getEnumByServiceId(serviceId);
		String tenantId = tenantService.getTenantId();
		// Each config is copied first, so the source fields set below change only the copy passed
		// to transformDsl, not the loaded config.
		for (DatasetConfigData config : configData) {
			DatasetConfigData datasetConfigData = BeanUtil.copyProperties(config, DatasetConfigData.class);
			// Only accessType "0" sources in a production target get environment handling. If the
			// service has no stored file and the data was configured for another environment, a
			// new temporary OBS file is created and shared. An async ESP fetch then fills it for
			// the target environment, and the copy is pointed at it before the fetch finishes.
			if ("0".equals(config.getAccessType())) {
				Map<String, EnvObsFileInfo> deployEnvConfig = Optional.ofNullable(datasetConfigData.getDeployEnvConfig()).orElse(Collections.emptyMap());
				Config conf = config.getConfig();
				String dataEnv = conf.getDataEnv();
				EnvEnum espEnvEnum = EnvEnum.getEnumByCode(dataEnv);
				if (selectEnvEnum.getProd()) {
					if (!deployEnvConfig.containsKey(serviceId) && !espEnvEnum.equals(selectEnvEnum)) {
						CallEspDTO callEspDTO = new CallEspDTO();
						callEspDTO.setId(config.getId());
						callEspDTO.setDataEnv(selectEnvEnum);
						callEspDTO.setInterfaceName(conf.getInterfaceName());
						callEspDTO.setEnv(CommonUtil.getEnvType());
						callEspDTO.setReqParam(conf.getReqParam());
						callEspDTO.setTimer(conf.getTimer());
						String dataUrl = obsService.generateTempDataPath(tenantId, IdUtil.fastSimpleUUID() + ".json", "publish");
						obsService.create(dataUrl);
						String shareUrl = obsService.share(dataUrl);
						callEspDTO.setDataUrl(dataUrl);
						callEspDTO.setDataShareUrl(shareUrl);
						asyncDatasetService.executeEsp(callEspDTO, config);
						datasetConfigData.setSourceObsKey(dataUrl);
						datasetConfigData.setSourceObsShareUrl(shareUrl);
					}else {
						// 已经数据配置了
						EnvObsFileInfo envObsFileInfo = deployEnvConfig.get(serviceId);
						if (Objects.nonNull(envObsFileInfo)){
							datasetConfigData.setSourceObsKey(envObsFileInfo.getObsKey());
							datasetConfigData.setSourceObsShareUrl(envObsFileInfo.getObsShareUrl());
						}
					}
				}
			}else if ("3".equals(config.getAccessType())) {
				// For accessType "3", the share URL stored by publishConfig for this service
				// replaces the source URL when present.
				Map<String, String> deployEnvConfig = Optional.ofNullable(datasetConfigData.getDeployObsEnvConfig()).orElse(Collections.emptyMap());
				if (deployEnvConfig.containsKey(serviceId)) {
					datasetConfigData.setSourceObsShareUrl(deployEnvConfig.get(serviceId));
				}
			}
			dslParams.add(DatasetManageService.transformDsl(datasetConfigData));
		}

		// A merge status of "2" appends a merge DSL built from the original configs after the
		// per-source DSLs.
		if ("2".equals(modelDetailInfo.getMergeStatus())) {
			JSONObject mergeDsl = DatasetManageService.transformMergeDsl(configData, modelDetailInfo.getMergeConfig());
			dslParams.add(mergeDsl);
		}

		LearningConfig learningConfig = deployLog.getLearningConfig();
		String trainDomain = deployEnvInfo.getTrainDomain();
		// Reuses the pipeline saved on the deploy log; otherwise one is created from the
		// environment's template. A newly created config is persisted only by the save at the end.
		if (Objects.isNull(learningConfig)) {
			learningConfig = cubeStudioReqService.createPipeline(trainDomain, deployEnvInfo.getTemplatePipelineId());
		}
		String timeField = "";
		String timeFormat = "";
		List<String> features = new ArrayList<>();
		List<String> featuresType = new ArrayList<>();
		String targetType = "";
		// Selected columns are sorted by columnType. "0" gives the time field (the last one wins),
		// "1" gives the features, and "2" gives the target type. Date features carry their format,
		// for example "date" with format "yyyyMMdd" becomes "date@yyyyMMdd".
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
		// Builds the training parameters from the timing configs. A null cluster dimension sends
		// "0" for both the groupby period and the groupby length.
		JSONObject trainConfig = new JSONObject();
		List<String> groupby = modelDetailInfo.getTimingHandleConfig().getGroupBy();
		trainConfig.put("do_split", "1".equals(modelDetailInfo.getTimingHandleConfig().getDataCrop()));
		trainConfig.put("split_period", modelDetailInfo.getTimingHandleConfig().getDateUnit());
		trainConfig.put("split_length", modelDetailInfo.getTimingHandleConfig().getDateStep());
		trainConfig.put("groupby_column", groupby);
		trainConfig.put("groupby_method", modelDetailInfo.getTimingHandleConfig().getClusterMethod());
		ClusterDimension clusterDimension = modelDetailInfo.getTimingHandleConfig().getClusterDimension();
		trainConfig.put("groupby_period", Objects.isNull(clusterDimension) ? "0" : clusterDimension.getUnit());
		trainConfig.put("groupby_length", Objects.isNull(clusterDimension) ? "0" : clusterDimension.getValue());
		trainConfig.put("time_column", timeField);
		trainConfig.put("time_format", timeFormat);
		trainConfig.put("input_shift_width", modelDetailInfo.getTimingHandleConfig().getSlideWindow());
		trainConfig.put("output_shift_width", modelDetailInfo.getTimingHandleConfig().getPredictWindow());
		trainConfig.put("target_column", modelDetailInfo.getTimingHandleConfig().getCluster());
		trainConfig.put("target_type", targetType);
		// Dictionary items are added after the fixed keys. An item whose name matches an earlier
		// key, or an item in a later list, replaces that value.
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
		trainConfig.put("train_size_ratio", "0.8");
		trainConfig.put("features", features);
		trainConfig.put("features_type", featuresType);
		trainConfig.put("continual_learning", true);
		trainConfig.put("dsl_params", dslParams);
		trainConfig.put("env_id",deployEnvInfo.getId());
		trainConfig.put("eval_metric",openLearningDTO.getIterateMetrics());

		// 更新cube studio的配置
		String cpu = "" + modelDetailInfo.getCpu();
		// Memory gets a "G" suffix, e.g. 8 becomes "8G". The timeout is multiplied by 60, e.g. 30
		// becomes 1800.
		String memory = modelDetailInfo.getMemory() + "G";
		String gpu = modelDetailInfo.getGpu();
		Integer timeout = modelDetailInfo.getTimeout() * 60;
		// A GPU is requested only for service "HwTest"; every other service gets "0".
		if (!"HwTest".equals(serviceId)) {
			gpu = "0";
		}

		String sceneId = modelBaseInfo.getSceneId();
		// The training job reads past scores from the environment domain for this scene, using a
		// token issued for the base tenant.
		String api = deployEnvInfo.getDomain() + "/api/ai/v1/score/" + sceneId;
		trainConfig.put("history_score_api",api);
		trainConfig.put("history_score_user_token",iamIntegrationService.getIntegrationToken(selectEnvEnum,modelBaseInfo.getTenantId()));
		cubeStudioReqService.setPipelineConfig(learningConfig.getPipelineId(), learningConfig.getTaskId(), modelBaseInfo.getTenantId(), trainDomain, modelDetailId,sceneId,trainConfig, "3", memory, cpu, gpu, timeout);
		// 按所选周期启动定时训练
		String cronCode = openLearningDTO.getCron();
		// The pipeline config is written before the cron starts, so the first scheduled run uses
		// it. The cron code and metrics are then stored with the config on the log, which is saved
		// with keepLearning=true.
		cubeStudioReqService.startPipelineCron(learningConfig.getPipelineId(), cronMap.get(cronCode), trainDomain);
		learningConfig.setCron(cronCode);
		learningConfig.setIterateMetrics(openLearningDTO.getIterateMetrics());
		deployLog.setLearningConfig(learningConfig);
		deployLog.setKeepLearning(true);
		deployLogDao.save(deployLog);
	}

	/**
	 * Stops the schedule of the pipeline resolved by getPipelineId. The log's LearningConfig is
	 * left in place, so a later openLearning reuses the same pipeline.
	 */
	public void closeLearning(CloseLearningDTO closeLearningDTO) {
		Optional<DeployEnvInfo> optional = deployEnvInfoDao.findById(closeLearningDTO.getEnvId());
		DeployEnvInfo deployEnvInfo = optional.orElseThrow(() -> new BusinessException("无效的服务环境标识"));
		List<EnvInfo> envs = deployEnvInfo.getEnvs();
		Map<String, String> map = envs.stream().collect(Collectors.toMap(EnvInfo::getOperate, EnvInfo::getEnv));
		String env = map.get("switch");
		Optional<ModelDeployLog> deployOptional = deployLogDao.findDeployInfoByBaseId(env, closeLearningDTO.getBaseId());
		ModelDeployLog deployLog = deployOptional.orElseThrow(() -> new BusinessException("当前环境未部署模型，无法关闭持续学习"));
		cubeStudioReqService.closePipelineCron(getPipelineId(deployLog), deployEnvInfo.getTrainDomain());
		deployLog.setKeepLearning(false);
		deployLogDao.save(deployLog);
	}

	/**
	 * Prefers the pipeline id in the log's own LearningConfig. Otherwise it uses the base record's
	 * config and picks the id per service: "HwProd", "AzureProd", or the HwTest id for any other
	 * service. Returns null when neither config exists.
	 */
	public String getPipelineId(ModelDeployLog deployLog) {
		LearningConfig learningConfig = deployLog.getLearningConfig();
		String pipelineId;
		if (Objects.isNull(learningConfig)) {
			Optional<ModelBaseInfo> optionalBaseInfo = modelBaseInfoDao.findById(deployLog.getBaseId());
			ModelBaseInfo modelBaseInfo = optionalBaseInfo.orElseThrow(() -> new BusinessException("模型版本标识无效"));
			learningConfig = modelBaseInfo.getLearningConfig();
			if (Objects.isNull(learningConfig)) {
				return null;
			}
			String serviceId = deployLog.getServiceId();
			if ("HwProd".equals(serviceId)) {
				pipelineId = learningConfig.getHwProdCubePipelineId();
			} else if ("AzureProd".equals(serviceId)) {
				pipelineId = learningConfig.getAzureProdCubePipelineId();
			} else {
				pipelineId = learningConfig.getHwTestCubePipelineId();
			}
		} else {
			pipelineId = learningConfig.getPipelineId();
		}
		return pipelineId;
	}

	/**
	 * The logs are queried by this version id, so both groupings produce at most one key. envs
	 * holds the distinct serviceIds. keepLearning is true if any log has it true. With no logs,
	 * both fields stay unset.
	 */
	public ModelDetailCardDTO getCardInfo(String modelDetailId) {
		List<ModelDeployLog> logs = deployLogDao.findByModelDetailId(modelDetailId);
		Map<String, Set<String>> logMap = logs.stream().collect(Collectors.groupingBy(ModelDeployLog::getModelDetailId, Collectors.mapping(ModelDeployLog::getServiceId, Collectors.toSet())));
		Map<String, Boolean> flagMap = logs.stream().collect(Collectors.groupingBy(ModelDeployLog::getModelDetailId, Collectors.reducing(false, t -> Boolean.TRUE.equals(t.getKeepLearning()), (l, r) -> l || r)));

		Optional<ModelDetailInfo> optional = detailInfoDao.findById(modelDetailId);
		ModelDetailInfo modelDetailInfo = optional.orElseThrow(() -> new BusinessException("模型版本标识无效"));
		String baseId = modelDetailInfo.getBaseId();
		Optional<ModelBaseInfo> optionalBase = baseInfoDao.findById(baseId);
		ModelBaseInfo modelBaseInfo = optionalBase.orElseThrow(() -> new BusinessException("模型版本标识无效"));
		ModelDetailCardDTO cardInfo = new ModelDetailCardDTO();
		if (logMap.containsKey(modelDetailId)) {
			cardInfo.setEnvs(new ArrayList<>(logMap.get(modelDetailId)));
		}
		if (flagMap.containsKey(modelDetailId)) {
			cardInfo.setKeepLearning(flagMap.get(modelDetailId));
		}
		cardInfo.setSupport(supportLearning(modelDetailId));
		cardInfo.setModelDetailId(modelDetailId);
		cardInfo.setModelVersion(modelDetailInfo.getVersion());
		cardInfo.setStatus(modelDetailInfo.getStatus());
		cardInfo.setErrorMsg(modelDetailInfo.getTrainError());
		// Only MAE, MAPE and "偏差准确率" entries reach the card; other names are dropped. MAE and MAPE
		// are returned as they are, and default lang text is filled in on the loaded objects when
		// it is missing.
		List<ModelEvaluate> evaluate = modelDetailInfo.getEvaluate();
		List<ModelEvaluate> eva = new ArrayList<>();
		if (CollUtil.isNotEmpty(evaluate)){
			for (ModelEvaluate e : evaluate) {
				if ("MAE".equals(e.getName())) {
					eva.add(e);
					if (Objects.isNull(e.getLang())) {
						JSONObject mae = ModelEvaluate.mae();
						e.setLang(mae);
					}
				}else if ("MAPE".equals(e.getName())) {
					eva.add(e);
					if (Objects.isNull(e.getLang())) {
						JSONObject mape = ModelEvaluate.mape();
						e.setLang(mape);
					}
				}else if ("偏差准确率".equals(e.getName())) {
					// The value is cast to a list of maps. The new entry takes the value of the
					// element whose name is "1.0"; without one, its value stays unset.
					List<Map<String,Object>> values = (List<Map<String, Object>>) e.getValue();
					ModelEvaluate modelEvaluate = new ModelEvaluate();
					modelEvaluate.setName("偏差准确率");
					modelEvaluate.setDescription(e.getDescription());
					for (Map<String, Object> value : values) {
						if ("1.0".equals(value.get("name"))){
							modelEvaluate.setValue(value.get("value"));
							break;
						}
					}
					modelEvaluate.setLang(e.getLang());
					if (Objects.isNull(e.getLang())) {
						JSONObject da = ModelEvaluate.da();
						modelEvaluate.setLang(da);
					}
					eva.add(modelEvaluate);
				}
			}
		}
		cardInfo.setEvaluate(eva);
		cardInfo.setModelBaseId(baseId);
		cardInfo.setModelName(modelBaseInfo.getModelName());
		cardInfo.setLang(modelBaseInfo.getLang());
		return cardInfo;
	}


	/**
	 * Returns the service-specific URL from deployObsEnvConfig, as written by publishConfig. It
	 * falls back to the dataset's sourceObsShareUrl when the map is empty or has no entry for the
	 * service.
	 */
	public String getOssPath(String envId, String id) {
		Optional<DeployEnvInfo> envInfoOptional = deployEnvInfoDao.findById(envId);
		DeployEnvInfo deployEnvInfo = envInfoOptional.orElseThrow(() -> new BusinessException("环境标识无效"));
		Optional<DatasetConfigData> optional = dataDao.findById(id);
		DatasetConfigData datasetConfigData = optional.orElseThrow(() -> new BusinessException("数据接入配置标识无效"));
		String sourceObsShareUrl = datasetConfigData.getSourceObsShareUrl();
		Map<String, String> obsEnvConfig = datasetConfigData.getDeployObsEnvConfig();
		if (CollUtil.isNotEmpty(obsEnvConfig)){
			return obsEnvConfig.getOrDefault(deployEnvInfo.getServiceId(),sourceObsShareUrl);
		}
		return sourceObsShareUrl;
	}

	/**
	 * Treats the identifier as a base id.
	 */
	public KeepLearningConfigDTO getLearningConfig(String envId, String baseIdOrModelDetailId) {
		return getLearningConfig(envId, baseIdOrModelDetailId, true);
	}

	/**
	 * Looks up the "switch" environment's log either by base id or by version id. The result is an
	 * empty DTO when no log matches, and has no cron or metrics when the log has no
	 * LearningConfig.
	 */
	public KeepLearningConfigDTO getLearningConfig(String envId, String baseIdOrModelDetailId,Boolean isBaseId) {
		Optional<DeployEnvInfo> optional = deployEnvInfoDao.findById(envId);
		DeployEnvInfo deployEnvInfo = optional.orElseThrow(() -> new BusinessException("无效的服务环境标识"));
		List<EnvInfo> envs = deployEnvInfo.getEnvs();
		Map<String, String> map = envs.stream().collect(Collectors.toMap(EnvInfo::getOperate, EnvInfo::getEnv));
		String env = map.get("switch");
		Optional<ModelDeployLog> deployInfo;
		if (isBaseId) {
			deployInfo = deployLogDao.findDeployInfoByBaseId(env, baseIdOrModelDetailId);
		}else {
			deployInfo = deployLogDao.findByModelDetailIdAndEnv(baseIdOrModelDetailId, env);
		}
		KeepLearningConfigDTO keepLearningConfigDTO = new KeepLearningConfigDTO();
		if (deployInfo.isPresent()) {
			ModelDeployLog deployLog = deployInfo.get();
			keepLearningConfigDTO.setModelDetailId(deployLog.getModelDetailId());
			LearningConfig config = deployLog.getLearningConfig();
			if (Objects.nonNull(config)){
				keepLearningConfigDTO.setCron(config.getCron());
				keepLearningConfigDTO.setIterateMetrics(config.getIterateMetrics());
			}
		}
		return keepLearningConfigDTO;
	}
}
