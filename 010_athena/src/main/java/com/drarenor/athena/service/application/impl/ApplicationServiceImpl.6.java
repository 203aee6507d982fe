package com.drarenor.athena.service.application.impl;

import cn.hutool.http.HttpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.dto.application.ApplicationCopyDto;
import com.drarenor.athena.enums.TenantTeamEnum;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationExample;
import com.drarenor.athena.mongodb.domain.application.ApplicationInstallRecord;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.service.application.ApplicationDataManageService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.archive.ArchiveService;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.github.benmanes.caffeine.cache.Cache;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

@Slf4j
public abstract class ApplicationServiceImpl implements ApplicationService {

	@Autowired
	private AppBranchMapper appBranchMapper;

	@Autowired
	public ApplicationMapper applicationMapper;

	@Autowired
	public MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

	@Autowired
	public MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

	@Autowired
	private ArchiveService archiveService;

	@Autowired
	private ApplicationDataManageService applicationDataManageService;

	@Autowired
	private CollectionPKMapper collectionPKMapper;

	@Autowired
	private Cache appBranchCaffeineCache;

	@Value("${rest-url.appToken}")
	protected String appToken;

	@Override
	public void iamCreateModule(Application application, List<Map<String, Object>> appInfo) {
		String createModuleUrl = "/api/iam/v2/dev/app/module";
		JSONObject param = new JSONObject();
		param.put("remarks", "");
		if (application.getAppType() == 12 || application.getAppType() == 6) {
			param.put("id", "data-ask");
			param.put("nameCN", "数据问答");
			param.put("nameTW", "數據問答");
			param.put("nameUS", "data-ask");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "data-ask");
		}
		if (application.getAppType() == 12) {
			param.put("id", "dataset");
			param.put("nameCN", "数据集");
			param.put("nameTW", "數據集");
			param.put("nameUS", "dataset");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "dataset");
			return;
		} else if (application.getAppType() == 6) {
			if (StringUtils.equals("dataset", application.getAppSystem())) {
				param.put("id", "dataset");
				param.put("nameCN", "数据集");
				param.put("nameTW", "數據集");
				param.put("nameUS", "dataset");
				createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "dataset");
				return;
			}
			param.put("id", "bigScreen");
			param.put("nameCN", "大屏");
			param.put("nameTW", "大屏");
			param.put("nameUS", "bigScreen");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "bigScreen");

			param.put("id", "scene");
			param.put("nameCN", "场景");
			param.put("nameTW", "场景");
			param.put("nameUS", "scene");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "scene");

			param.put("id", "metric");
			param.put("nameCN","指标");
			param.put("nameTW","指標");
			param.put("nameUS","metric");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "metric");

			param.put("id", "appData");
			param.put("nameCN","应用数据");
			param.put("nameTW","應用數據");
			param.put("nameUS","appData");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "appData");

			param.put("id", "board");
			param.put("nameCN", "收藏夹");
			param.put("nameTW", "收藏夾");
			param.put("nameUS", "board");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "board");

			param.put("id", "classification");
			param.put("nameCN","分类");
			param.put("nameTW","分類");
			param.put("nameUS","classification");
			createAgileModule(param, appInfo, createModuleUrl, application.getCode(), "classification");
			return;
		}
		for (Map<String, Object> appMap : appInfo) {
			param.put("id", "basicDataEntry");
			param.put("nameCN","基础资料录入");
			param.put("nameTW","基礎資料錄入");
			param.put("nameUS","basicDataEntry");
			Long appSid = (Long) appMap.get("appSid");
			ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
			String token = (String) appMap.get("token");
			param.put("appSid", appSid);
			String iamDomain = singleModuleConfig.getIam().getDomain();
			String response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			JSONObject responseObj = JSON.parseObject(response);
			Boolean success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'basicDataEntry', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组basicDataEntry成功", application.getCode());

			param.put("id", "datasource");
			param.put("nameCN","TBB图表");
			param.put("nameTW","TBB圖表");
			param.put("nameUS","datasource");
			response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			responseObj = JSON.parseObject(response);
			success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'datasource', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组datasource成功", application.getCode());

			param.put("id", "report");
			param.put("nameCN","报表");
			param.put("nameTW","報表");
			param.put("nameUS","report");
			response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			responseObj = JSON.parseObject(response);
			success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'report', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组report成功", application.getCode());

			param.put("id", "mobilePageDesign");
			param.put("nameCN","移动端设计器");
			param.put("nameTW","移動端設計器");
			param.put("nameUS","mobilePageDesign");
			response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			responseObj = JSON.parseObject(response);
			success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'mobilePageDesign', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组mobilePageDesign成功", application.getCode());
		}
	}

	private void createAgileModule(JSONObject param, List<Map<String, Object>> appInfo, String createModuleUrl, String code, String moduleId) {
		for (Map<String, Object> appMap : appInfo) {
			try {
				Long appSid = (Long) appMap.get("appSid");
				ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
				String token = (String) appMap.get("token");
				param.put("appSid", appSid);
				String iamDomain = singleModuleConfig.getIam().getDomain();
				String response = HttpUtil.createPost(iamDomain + createModuleUrl)
					.body(JSON.toJSONString(param))
					.header("digi-middleware-auth-user", token)
					.header("digi-middleware-auth-app", appToken).execute().body();
				JSONObject responseObj = JSON.parseObject(response);
				Boolean success = responseObj.getBoolean("success");
				if (!success) {
					log.error("创建{}模组失败，参数:{}，返回:{}", moduleId, JSON.toJSONString(param), response);
				}
				log.info("IAM创建应用:{} 模组{}成功", code, moduleId);
			} catch (Exception e) {
				log.error("创建{}模组失败! 参数:{}，返回:{}", moduleId, JSON.toJSONString(param), e.getMessage());
			}
		}
	}

	private void createAppData(JSONObject param, List<Map<String, Object>> appInfo, String createModuleUrl, String code) {
		for (Map<String, Object> appMap : appInfo) {
			param.put("id", "appData");
			param.put("nameCN","应用数据");
			param.put("nameTW","應用數據");
			param.put("nameUS","appData");
			Long appSid = (Long) appMap.get("appSid");
			ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
			String token = (String) appMap.get("token");
			param.put("appSid", appSid);
			String iamDomain = singleModuleConfig.getIam().getDomain();
			String response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken).execute().body();
			JSONObject responseObj = JSON.parseObject(response);
			Boolean success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'appData', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组appData成功", code);
		}
	}

	private void createScene(JSONObject param, List<Map<String, Object>> appInfo, String createModuleUrl, String code) {
	}

	private void createScreen(JSONObject param, List<Map<String, Object>> appInfo, String createModuleUrl, String code) {
		for (Map<String, Object> appMap : appInfo) {
			param.put("id", "bigScreen");
			param.put("nameCN","大屏");
			param.put("nameTW","大屏");
			param.put("nameUS","bigScreen");
			Long appSid = (Long) appMap.get("appSid");
			ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
			String token = (String) appMap.get("token");
			param.put("appSid", appSid);
			String iamDomain = singleModuleConfig.getIam().getDomain();
			String response = HttpUtil.createPost(iamDomain + createModuleUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", token)
				.header("digi-middleware-auth-app", appToken)
				.execute().body();
			JSONObject responseObj = JSON.parseObject(response);
			Boolean success = responseObj.getBoolean("success");
			if (!success) {
				log.error("创建模组失败，参数:{}，返回:{}", JSON.toJSONString(param), response);
				throw new BusinessException("IAM failed to create the application module 'bigScreen', error message:" + responseObj.getString("errorMessage"));
			}
			log.info("IAM创建应用:{} 模组bigScreen成功", code);
		}
	}

	@Override
	public void createCommodity(List<Map<String, Object>> appInfo, String appId, String tenantTeamId) {
		String productCode;
		if (TenantTeamEnum.DEV_PARTNERS.getType().equals(tenantTeamId)) {
			productCode = "ODM";
		} else {
			productCode = "lcdp";
		}
		for (Map<String, Object> appMap : appInfo) {
			ModuleConfig singleModuleConfig = (ModuleConfig) appMap.get("moduleConfig");
			String iamToken = (String) appMap.get("token");
			//在 GMC 创建商品
			ModuleConfig.Module gcmModule  = singleModuleConfig.getGmc();
			String gcmDomain = gcmModule.getDomain();
			String createCommodityUrl = "/api/cloudgoods/auto/deploy";
			JSONObject param = new JSONObject();
			param.put("sysId", appId);
			param.put("platformCode", "Athena");
			param.put("paymentType ", "人/月");
			param.put("tenancyPeriod", "12");
			param.put("productCode", productCode);
			param.put("usersNumber", "50");
			param.put("userNumberCode", "0");
			param.put("showConsole", false);
			param.put("pmEmails", UserHelper.getCurrentUser().getName());

			String response = HttpUtil.createPost(gcmDomain + createCommodityUrl)
				.body(JSON.toJSONString(param))
				.header("digi-middleware-auth-user", iamToken)
				.header("digi-middleware-auth-app", appToken)
				.execute().body();
			JSONObject responseObj = JSON.parseObject(response);
			Boolean success = responseObj.getBoolean("success");
			if (!success) {
				log.error("GMC创建商品失败，url:{}，参数:{}，返回:{}", gcmDomain + createCommodityUrl,JSON.toJSONString(param), response);
				throw new BusinessException("GMC failed to create the product, error message:" + responseObj.getString("errorMessage"));
			}
		}
	}

	private List<String> getGitPermissionApplication() {
		UserHelper.getCurrentUser();
		List<Application> applicationPOS = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("abandon").is(0)), Application.class);
		List<String> applicationCodeList = new ArrayList<>();
		for (Application applicationPO : applicationPOS) {
			applicationCodeList.add(applicationPO.getCode());
		}
		return applicationCodeList;
	}

	private boolean isMemberInProject(UserPO userPO, String projectId) {
		return true;
	}

	@Override
	public boolean isMemberInApp(String appCode) {
		ApplicationPO applicationPO = applicationMapper.selectOne(new QueryWrapper<ApplicationPO>().eq("abandon", 0).eq("code", appCode));
		UserPO userPO = UserHelper.getCurrentUser();
		return isMemberInProject(userPO, applicationPO.getGitProjectId());
	}

	@Override
	public void copyApplication(ApplicationCopyDto applicationCopyDto) {
		try {
			applicationDataManageService.copyApplication(applicationCopyDto);
		} catch (NoSuchAlgorithmException e) {
			throw new BusinessException("Failed to generate 8-bit application code, error message:" + e.getMessage(), e);
		}
	}

	@Override
	public void deleteAppByCodeAndBranch(String code, String branch) {
		if (archiveService.judgeIfBranchLocked(code, branch)) {
			throw new BusinessException("The current branch is locked. Please confirm that the 'merge' request submitted by the application has been closed correctly!");
		}
		List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList(new QueryWrapper<CollectionPKPO>().eq("abandon", 0));
		if (!CollectionUtils.isEmpty(collectionPKPOS)) {
			collectionPKPOS.forEach(collectionPKPO -> {
				Query query  = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(code));
				mongoMultiRepositoryDecorator.removeByBranch(branch , collectionPKPO.getCollection(), query);
			});
		}
		appBranchMapper.delete(new QueryWrapper().eq("application", code).eq("name", branch));
		appBranchCaffeineCache.invalidateAll();
	}

	@Override
	public List<ApplicationExample> getExampleApplications(Integer appType) {
		QueryWrapper<ApplicationPO> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("tenant_id", "SYSTEM");
		if (null != appType) {
			queryWrapper.eq("app_type", appType);
		}
		List<ApplicationPO> exampleApp = applicationMapper.selectList(queryWrapper);
		Set<String> exampleAppCode = CollectionUtils.isEmpty(exampleApp) ? Collections.EMPTY_SET : exampleApp.stream().map(ApplicationPO::getCode).collect(Collectors.toSet());
		List<Application> applications = mongoPrimaryRepositoryDecorator.find(QueryUtils.findInCode(exampleAppCode), Application.class);

		List<ApplicationExample> applicationExamples = mongoPrimaryRepositoryDecorator.find(QueryUtils.findInApplication(exampleAppCode), ApplicationExample.class);
		if (CollectionUtils.isEmpty(applications)) {
			return Collections.EMPTY_LIST;
		}
		Map<String, Application> applicationMaps = applications.stream().collect(Collectors.toMap(Application::getCode, Application -> Application));
		applicationExamples.forEach(item->{
			Application application = applicationMaps.get(item.getApplication());
			item.setName(application.getName());
			item.setDescription(application.getDescription());
			item.setLang(application.getLang());
		});
		return applicationExamples;
	}

	@Override
	public JSONObject installExampleApp(String code, String sourceCode, String token, String name, String description, Object lang, Boolean isFromNewbieTask) {
		String uuid = UUID.randomUUID().toString();
		ApplicationInstallRecord applicationInstallRecord = new ApplicationInstallRecord();
		applicationInstallRecord.setApplication(code);
		applicationInstallRecord.setSourceApplication(sourceCode);
		applicationInstallRecord.setCode(uuid);
		applicationInstallRecord.setStatus(0);
		mongoPrimaryRepositoryDecorator.save(applicationInstallRecord,"applicationInstallRecord");
		String deployUuid = installExampleApp(code, sourceCode, token, uuid, name, description, lang, isFromNewbieTask);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("uuid",uuid);
		jsonObject.put("deployUuid",deployUuid);
		return jsonObject;
	}

}
