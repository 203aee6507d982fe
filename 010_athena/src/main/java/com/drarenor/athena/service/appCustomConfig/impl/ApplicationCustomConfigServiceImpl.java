/*
 * Manages plugin configurations on two levels: application configs, and system configs that one
 * tenant owns and can share with other tenants by id. It also gathers the customized UI components
 * used in an application's page designs, sub pages, page views and statement activity configs.
 * Create and update first check that the plugin name is unique, that no control type repeats, and
 * that no removed control type is still referenced. Only then do they write to Mongo and queue an
 * operation record through RecordCommitLocal. Component gathering caches its result on each source
 * document through customComponentContainsFlag: null means parse and write back, true means reuse
 * the stored list, and false means the document has nothing to add.
 */
package com.drarenor.athena.service.appCustomConfig.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.drarenor.athena.constant.Constant;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.SubPageMongoDao;
import com.drarenor.athena.dao.mongodao.appCustomConfig.ApplicationCustomConfigMongoDao;
import com.drarenor.athena.dao.mongodao.appCustomConfig.CustomControlRelationMongoDao;
import com.drarenor.athena.dao.mongodao.task.PageViewMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.dao.mysqldao.ApplicationDao;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.pagedesign.SubPage;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.appCustomConfig.AppCustomConfigDetailResDto;
import com.drarenor.athena.dto.appCustomConfig.AppCustomConfigDto;
import com.drarenor.athena.dto.appCustomConfig.CustomControlResDto;
import com.drarenor.athena.dto.appCustomConfig.PublicPrivateCustomControlResDto;
import com.drarenor.athena.dto.appCustomConfig.SysAppCustomConfigDetailResDto;
import com.drarenor.athena.dto.appCustomConfig.SysAppCustomConfigDto;
import com.drarenor.athena.dto.appCustomConfig.SysApplicationCustomConfigShareDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRes;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfigShare;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.appCustomConfig.ApplicationCustomConfigService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DslResolveUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * All fields are injected dependencies. None holds request data, so per-request context such as
 * the tenant, token and version comes from CurThreadInfoUtils at the moment of each call.
 */
@Service
@Slf4j
public class ApplicationCustomConfigServiceImpl implements ApplicationCustomConfigService {
    /**
     * Resolves the current tenant id from the IAM token in searchReferences, checkShareTenantIds
     * and getCustomControlList. Other methods read the tenant from
     * CurThreadInfoUtils.getCurTokenTenant() instead.
     */
    @Resource
    private TenantService tenantService;
    @Resource
    private ApplicationCustomConfigMongoDao applicationCustomConfigMongoDao;
    /**
     * Serves the activity, pageDesign, neo4jActivity and activityConfigs queries, and the upserts
     * that write parsed component results back to page designs and activity configs.
     */
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Resource
    private ApplicationDao applicationDao;
    @Resource
    private CustomControlRelationMongoDao customControlRelationMongoDao;
    /**
     * Used only by checkShareTenantIds, which asks it once per distinct shared tenant id whether
     * that tenant exists.
     */
    @Resource
    private IamServiceApiHelper iamServiceApiHelper;
    /**
     * Builds the adpCode that addCustomConfig gives to a new application config, requested with
     * the prefix argument "CS".
     */
    @Resource
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
    /**
     * Supplies the three comma-separated component type lists that queryCustomComponents reads by
     * key.
     */
    @Resource
    private PresetDataService presetDataService;
    @Autowired
    private PageViewMongoDao pageViewMongoDao;
    @Autowired
    private TaskMongoDao taskMongoDao;
    @Autowired
    private SubPageMongoDao subPageMongoDao;
    /**
     * Set through its setter. Used for package code clash checks, tenant-scoped application
     * counts, referenced application info, and the source application lookup in
     * getCustomControlList.
     */
    private ApplicationMongoDao applicationMongoDao;
    /**
     * Set through its setter. Its branch database name map decides which branch databases
     * getRefApp scans for relations.
     */
    private MongodbConfig mongodbConfig;

    @Autowired
    public void setMongodbConfig(MongodbConfig mongodbConfig) {
        this.mongodbConfig = mongodbConfig;
    }
    @Autowired
    public void setApplicationMongoDao(ApplicationMongoDao applicationMongoDao) {
        this.applicationMongoDao = applicationMongoDao;
    }

    /**
     * 添加应用定制插件
     * @param applicationCustomConfig
     * @return
     */
    @Override
    public AppCustomConfigDetailResDto addCustomConfig(ApplicationCustomConfig applicationCustomConfig) {
        //代码以CS开头
        String standardCode = buildGeneratorCodeUtil.createStandardCode(applicationCustomConfig.getApplication(), "CS");
        // A null result keeps whatever adpCode the caller put on the entity. Any other result
        // replaces it. Because the name and control checks below run after this step and throw
        // before any write, a rejected request stores nothing.
        if (standardCode != null) {
            applicationCustomConfig.setAdpCode(standardCode);
        }
        //重复校验 插件名称
        Assert.isFalse(applicationCustomConfigMongoDao.checkIsExistPluginName(applicationCustomConfig.getName()),applicationCustomConfig.getName() + "此插件名称已经存在");

        //校验control 是否重复
        checkSameControlType(applicationCustomConfig.getCustomControl());

        //数据存储至MongoDb
        UserHelper.fillCreateInfo(applicationCustomConfig);
        // Create info is filled before edit info, so a new record carries both sets of audit
        // fields from the same request. The insert is reached only after both checks above have
        // passed.
        UserHelper.fillEditInfo(applicationCustomConfig);
        applicationCustomConfigMongoDao.insert(applicationCustomConfig);

        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(applicationCustomConfig.getApplication(),"applicationCustomizedConfig",
                JSON.parseObject(JSON.toJSONString(applicationCustomConfig)),"create"));
        // The response is built from the very object that was just inserted, so it already carries
        // the generated adpCode and the audit fields.
        return AppCustomConfigDetailResDto.create(applicationCustomConfig);
    }

    /**
     * Validates the name, the control types and the share tenants before any write, then inserts
     * the system config and creates its share records. Unlike addCustomConfig, no code is
     * generated here: the adpCode given in the DTO keys both the config and its shares. The
     * operation record is written with an empty application.
     */
    @Override
    public SysAppCustomConfigDetailResDto addSysCustomConfig(SysAppCustomConfigDto appCustomConfigDto) {
        //重复校验 插件名称
        Assert.isFalse(applicationCustomConfigMongoDao.checkIsExistPluginName(appCustomConfigDto.getName()),appCustomConfigDto.getName() + "此插件名称已经存在");
        //校验control 是否重复
        checkSameControlType(appCustomConfigDto.getCustomControl());
        //校验 shareTenantIds
        checkShareTenantIds(appCustomConfigDto.getShareTenantIdList());
        //数据存储至MongoDb
        SysApplicationCustomConfig sysApplicationCustomConfig = appCustomConfigDto.createSysApplicationCustomConfig();
        // Fill order matches addCustomConfig. The entity comes from the DTO's own factory method,
        // so fields the DTO does not map are not stored.
        UserHelper.fillCreateInfo(sysApplicationCustomConfig);
        UserHelper.fillEditInfo(sysApplicationCustomConfig);
        applicationCustomConfigMongoDao.insertSys(sysApplicationCustomConfig);

        //处理共享 租户ids
        List<SysApplicationCustomConfigShareDto> shareList = saveShareTenants(appCustomConfigDto.getAdpCode(), appCustomConfigDto.getShareTenantIdList());

        //操作记录
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(sysApplicationCustomConfig));
        // The share list goes into the recorded object as a JSON string under shareTenantIdList,
        // not as a nested array. Readers of the record must parse it a second time.
        jsonObject.put("shareTenantIdList",JSONObject.toJSONString(shareList));
        RecordCommitLocal.add(new OperationRecordWrapper("","sysApplicationCustomizedConfig",jsonObject,"create"));

        SysAppCustomConfigDetailResDto sysAppCustomConfigDetailResDto = SysAppCustomConfigDetailResDto.create(sysApplicationCustomConfig);
        // The response lists the share entries that saveShareTenants returned: first the ones
        // inserted now, then the ones already stored before this call.
        sysAppCustomConfigDetailResDto.setShareTenantIdList(shareList);
        return sysAppCustomConfigDetailResDto;
    }

    /**
     *
     * @param adpCode
     * @param shareTenantIdList 页面传递过来的共享租户IDs
     */
    private List<SysApplicationCustomConfigShareDto> saveShareTenants(String adpCode, List<SysApplicationCustomConfigShareDto> shareTenantIdList) {
        // Compares the requested share tenants with the ones stored for adpCode. It inserts a
        // share record for each requested tenant id that is not yet stored, and returns those new
        // entries followed by every stored entry. A stored share whose tenant is missing from the
        // request is neither removed nor changed. Example: stored {T1} and request [T1, T2] give
        // one insert for T2, and the method returns [T2, T1]. The request list is iterated
        // directly, so it must not be null.
        List<SysApplicationCustomConfigShareDto> returnShareList = new ArrayList<>();
        //查询已存在的 shareTenantId系统插件共享配置
        List<String> existShareTenantIds = new ArrayList<>();
        // The stored shares are read once, before any insert. The closing loop reuses this
        // snapshot, so a share inserted in this call is returned only once, from the first loop.
        List<SysApplicationCustomConfigShare> existConfigShares = applicationCustomConfigMongoDao.selectExistShareTenantId(adpCode);
        if (CollectionUtil.isNotEmpty(existConfigShares)) {
            // Reduces the stored shares to distinct tenant ids, so the membership test below looks
            // at tenant ids only and ignores status.
            existShareTenantIds = existConfigShares.stream().map(SysApplicationCustomConfigShare::getShareTenantId).distinct().collect(Collectors.toList());
        }

        //新增共享租户
        for (SysApplicationCustomConfigShareDto newShareTenant : shareTenantIdList) {
            //如果请求的共享租户ids 已存在 ，则不需要再新增
            if (!existShareTenantIds.contains(newShareTenant.getShareTenantId())) {
                //新增系统插件共享配置
                SysApplicationCustomConfigShare sysApplicationCustomConfigShare = new SysApplicationCustomConfigShare();
                sysApplicationCustomConfigShare.setShareTenantId(newShareTenant.getShareTenantId());
                // The share code is the tenant id, a hyphen and a random hutool UUID. For example,
                // tenant T2 gives "T2-" followed by a 36-character UUID. So two shares of one
                // tenant under different plugins still get different codes.
                sysApplicationCustomConfigShare.setShareCode(newShareTenant.getShareTenantId() + "-" + IdUtil.fastUUID());
                // Every share created here starts with status "Y".
                sysApplicationCustomConfigShare.setStatus("Y");
                sysApplicationCustomConfigShare.setAdpCode(adpCode);
                UserHelper.fillCreateInfo(sysApplicationCustomConfigShare);
                UserHelper.fillEditInfo(sysApplicationCustomConfigShare);
                applicationCustomConfigMongoDao.insertSysShare(sysApplicationCustomConfigShare);
                // Copies the saved entity's properties onto the caller's DTO, so the caller's
                // request object itself gains shareCode, status, adpCode and the audit fields.
                // That same instance is what the method returns. A requested id that was already
                // stored is skipped here; its stored version is added by the loop below.
                BeanUtils.copyProperties(sysApplicationCustomConfigShare,newShareTenant);
                returnShareList.add(newShareTenant);
            }
        }

        //返回最终的share列表
        for(SysApplicationCustomConfigShare existConfigShare:existConfigShares){
            // Turns each stored share from the snapshot into a fresh DTO, so these entries reflect
            // stored data rather than request data.
            SysApplicationCustomConfigShareDto dto = new SysApplicationCustomConfigShareDto();
            BeanUtils.copyProperties(existConfigShare,dto);
            returnShareList.add(dto);
        }

        return returnShareList;
    }

    /**
     * Loads the stored config by adpCode and runs the rename, control type and reference checks.
     * It then copies the request onto the stored document and saves it. A missing adpCode throws
     * BusinessException before any check runs.
     */
    @Override
    public AppCustomConfigDetailResDto updateCustomConfig(ApplicationCustomConfig applicationCustomConfig) {
        ApplicationCustomConfig oldApplicationCustomConfig = applicationCustomConfigMongoDao.findByAdpCode(applicationCustomConfig.getAdpCode());
        if (oldApplicationCustomConfig == null) throw new BusinessException(String.format("adpCode: %s 不存在对应的定制插件配置" ,applicationCustomConfig.getAdpCode()));
        //操作校验
        updateOperationVerification(applicationCustomConfig.getName(), oldApplicationCustomConfig.getName(), applicationCustomConfig.getAdpCode(),
                applicationCustomConfig.getCustomControl(),oldApplicationCustomConfig.getCustomControl());
        // Spring's copyProperties copies every readable property of the request, nulls included,
        // onto the stored entity. Only id, appId, application, createBy and createDate are
        // excluded. A field left null in the request therefore clears the stored value, while
        // ownership and creation audit always come from the stored record.
        BeanUtils.copyProperties(applicationCustomConfig,oldApplicationCustomConfig,new String[]{"id","appId","application","createBy","createDate"});

        //数据存储至MongoDb
        UserHelper.fillEditInfo(oldApplicationCustomConfig);
        // The stored entity, now carrying the request's values, is what gets saved, recorded and
        // returned. This keeps the excluded fields intact in all three.
        applicationCustomConfigMongoDao.save(oldApplicationCustomConfig);

        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(oldApplicationCustomConfig.getApplication(),"applicationCustomizedConfig",
                JSON.parseObject(JSON.toJSONString(oldApplicationCustomConfig)),"update"));

        AppCustomConfigDetailResDto appCustomConfigDetailResDto = AppCustomConfigDetailResDto.create(oldApplicationCustomConfig);
        return appCustomConfigDetailResDto;
    }

    /**
     * Appends a reference (name, target code, language) to each control DTO for every relation of
     * the current tenant that uses the control's type. All types are looked up in one query and
     * grouped by type. A control with no matching relation keeps its reference list as it was. For
     * a null or empty input nothing changes, although the tenant is still resolved first. Each
     * DTO's reference list must be non-null and mutable, because addAll is called on it.
     */
    @Override
    public void searchReferences(List<CustomControlResDto> customControl) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        if (!CollectionUtils.isEmpty(customControl)) {
            List<String> typeList = customControl.stream().map(CustomControlResDto::getType).collect(Collectors.toList());
            List<CustomControlRelation> customControlRelations = customControlRelationMongoDao.selectRelationByType(typeList);
            // The type query is not limited to a tenant. Relations of other tenants are dropped
            // only here, by comparing each relation's adpTenantId with the current tenant id.
            List<CustomControlRelation> collect = customControlRelations.stream().filter(e -> e.getAdpTenantId().equals(tenantId)).collect(Collectors.toList());
            // Groups relations by control type. Example: relations r1(A) and r2(A) for types [A,
            // B] give {A: [r1, r2]}. Control A then gains two references, and control B gains
            // none.
            Map<String, List<CustomControlRelation>> typeMapRelations = collect.stream().collect(Collectors.groupingBy(CustomControlRelation::getCustomControlType));
            for (CustomControlResDto customControlResDto : customControl) {
                if (typeMapRelations.containsKey(customControlResDto.getType())) {
                    List<CustomControlResDto.Reference> references = typeMapRelations.get(customControlResDto.getType()).stream().map(r -> new CustomControlResDto.Reference(r.getName(), r.getTargetCode(), r.getLang())).collect(Collectors.toList());
                    customControlResDto.getReferences().addAll(references);
                }
            }
        }
    }

    /**
     * The system counterpart of updateCustomConfig, plus reconciliation of share tenants. Share
     * tenants are checked before the name and control checks. Only id and creation audit are
     * protected from the copy. The recorded object holds the requested share list, while the
     * response holds the reconciled list.
     */
    @Override
    public SysAppCustomConfigDetailResDto updateSysCustomConfig(SysApplicationCustomConfig sysApplicationCustomConfig,List<SysApplicationCustomConfigShareDto> shareList) {
        //查询系统插件信息
        SysApplicationCustomConfig oldSysApplicationCustomConfig = applicationCustomConfigMongoDao.findSysByAdpCode(sysApplicationCustomConfig.getAdpCode());
        // A missing config throws before the share check runs, so IAM is not called for an unknown
        // adpCode.
        if (oldSysApplicationCustomConfig == null) throw new BusinessException(String.format("adpCode: %s 不存在对应的定制插件配置" ,sysApplicationCustomConfig.getAdpCode()));

        //校验 shareTenantIds
        checkShareTenantIds(shareList);

        //操作校验
        updateOperationVerification(sysApplicationCustomConfig.getName(), oldSysApplicationCustomConfig.getName(), sysApplicationCustomConfig.getAdpCode(),
                sysApplicationCustomConfig.getCustomControl(),oldSysApplicationCustomConfig.getCustomControl());

        //修改系统插件
        BeanUtils.copyProperties(sysApplicationCustomConfig,oldSysApplicationCustomConfig,new String[]{"id","createBy","createDate"});

        //数据存储至MongoDb
        UserHelper.fillEditInfo(oldSysApplicationCustomConfig);
        // The config is saved before the shares are reconciled. saveShareTenants adds to the
        // stored shares but does not remove any, so a tenant left out of shareList keeps its
        // share.
        applicationCustomConfigMongoDao.saveSys(oldSysApplicationCustomConfig);

        //处理共享 租户ids
        List<SysApplicationCustomConfigShareDto> updateAfterShareList = saveShareTenants(sysApplicationCustomConfig.getAdpCode(),shareList);

        //操作记录
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(oldSysApplicationCustomConfig));
        // Because saveShareTenants copies saved data onto the request DTOs for newly shared
        // tenants, those entries in shareList now carry their generated shareCode and status when
        // they are serialized here.
        jsonObject.put("shareTenantIdList",JSONObject.toJSONString(shareList));
        RecordCommitLocal.add(new OperationRecordWrapper("","sysApplicationCustomizedConfig",jsonObject,"update"));

        SysAppCustomConfigDetailResDto sysAppCustomConfigDetailResDto = SysAppCustomConfigDetailResDto.create(oldSysApplicationCustomConfig);
        sysAppCustomConfigDetailResDto.setShareTenantIdList(updateAfterShareList);

        return sysAppCustomConfigDetailResDto;
    }

    /**
     * Applies the update rules in a fixed order. The name must be unique, checked only when it
     * changed and excluding this config's own adpCode. No control type may repeat or belong to
     * another config. Control types being dropped must have no relations. The new name must be
     * non-null, because equals is called on it.
     */
    private void updateOperationVerification(String name, String oldName,
                                             String adpCode, List<CustomControlRes> newCustomControlList, List<CustomControlRes> oldCustomControlList) {
        //重复校验 插件名称
        if(!name.equals(oldName)) {
            Assert.isFalse(applicationCustomConfigMongoDao.checkIsExistPluginNameExcludeCurId(name, adpCode),String.format("%s此插件名称已经存在",name));
        }
        //校验control 是否重复
        checkSameControlTypeExcludeCur(newCustomControlList,adpCode);

        // Runs last, so a rename or a duplicate type is reported before any reference problem.
        checkControlRelation(newCustomControlList,oldCustomControlList,adpCode);
    }

    /**
     * Checks only the types that the update drops: old types minus new types. Example: old {A, B,
     * C} and new [B, D] give {A, C} to check, while the added type D is not checked here. With no
     * old controls, nothing is checked. With no new controls, every old type is checked.
     */
    private void checkControlRelation(List<CustomControlRes> newCustomControlList,
                                      List<CustomControlRes> oldCustomControlList,
                                      String adpCode) {
        if (!CollectionUtils.isEmpty(oldCustomControlList)) {
            // A mutable set is built from the old types and then shrunk in place by the loop
            // below. Whatever remains afterwards is exactly the set of dropped types.
            Set<String> oldTypeList = oldCustomControlList.stream().map(CustomControlRes::getType).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(newCustomControlList)) {
                newCustomControlList.forEach(
                        customControlRes -> {
                            if (oldTypeList.contains(customControlRes.getType())) {
                                oldTypeList.remove(customControlRes.getType());
                            }
                        }
                );
            }
            Collection<String> needDeleteControlTypeList = oldTypeList;
            // Skips the relation query when the update drops no type.
            if (!needDeleteControlTypeList.isEmpty()) {
                doCheckRelation(adpCode, needDeleteControlTypeList);
            }
        }
    }

    @Override
    public List<ApplicationCustomConfig> queryCustomConfig(String application) {
        // Returns the DAO's list for the application as is, with no reference lookup and no
        // mapping to a DTO.
        return applicationCustomConfigMongoDao.selectListByApplication(application);
    }

    /**
     * Loads the config by adpCode and refuses the delete while any of its control types is
     * referenced. It then deletes the config and records the snapshot it read before the delete. A
     * config without controls is deleted with no reference check.
     */
    @Override
    public void deleteCustomConfig(AppCustomConfigDto appCustomConfigDto) {
        ApplicationCustomConfig oldApplicationCustomConfig = applicationCustomConfigMongoDao.findOne(appCustomConfigDto.getAdpCode());
        if (oldApplicationCustomConfig == null) throw new BusinessException(String.format("%s 不存在对应的定制插件配置" ,appCustomConfigDto.getAdpCode()));
        //是否有其他活动引用当前活动
        if (!CollectionUtils.isEmpty(oldApplicationCustomConfig.getCustomControl())) {
            // Every control type of the config is treated as being removed, so a single referenced
            // type blocks the whole delete.
            List<String> needDeleteType = oldApplicationCustomConfig.getCustomControl().stream().map(CustomControlRes::getType).collect(Collectors.toList());
            doCheckRelation(oldApplicationCustomConfig.getAdpCode(), needDeleteType);
        }

        // Deletes by the DTO's adpCode, which equals the loaded config's adpCode because the
        // lookup above used the same value.
        applicationCustomConfigMongoDao.deleteByAdpCode(appCustomConfigDto.getAdpCode());

        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(oldApplicationCustomConfig.getApplication(),"applicationCustomizedConfig",
                JSON.parseObject(JSON.toJSONString(oldApplicationCustomConfig)),"delete"));
    }

    /**
     * Asks the relation DAO which of the given types are still referenced with adpCode as the
     * source. Any result fails the hutool assertion with those types joined by commas, for example
     * "A,C" followed by the fixed message. An empty result passes silently.
     */
    private void doCheckRelation(String adpCode, Collection<String> needDeleteType) {
        List<String> existsType = customControlRelationMongoDao.selectControlTypeBySourceCodeAndType(adpCode, needDeleteType);
        Assert.isTrue(existsType.isEmpty(), String.format("%s 控件类型存在引用不能操作",String.join(",",existsType)));
    }

    /**
     * Refuses to delete a system config while the DAO returns any share record for its adpCode.
     * The shares must be gone first, because this method does not remove them. It then runs the
     * same reference check as deleteCustomConfig, deletes the config, and records it with an empty
     * application.
     */
    @Override
    public void deleteSysCustomConfig(SysAppCustomConfigDto appCustomConfigDto) {
        SysApplicationCustomConfig sysApplicationCustomConfig = applicationCustomConfigMongoDao.findSysByAdpCode(appCustomConfigDto.getAdpCode());
        if (sysApplicationCustomConfig == null) throw new BusinessException(String.format("%s 不存在对应的定制插件配置" ,appCustomConfigDto.getAdpCode()));
        //是否共享其他租户
        List<SysApplicationCustomConfigShare> sysShareByAdpCodes = applicationCustomConfigMongoDao.findSysShareByAdpCode(appCustomConfigDto.getAdpCode());
        if(CollectionUtil.isNotEmpty(sysShareByAdpCodes)){
            // The error names the plugin by its display name, not by adpCode.
            throw new BusinessException(String.format("%s 对应的定制插件配置已共享给其他租户", sysApplicationCustomConfig.getName()));
        }
        //是否有其他活动引用当前活动
        if (!CollectionUtils.isEmpty(sysApplicationCustomConfig.getCustomControl())) {
            List<String> needDeleteType = sysApplicationCustomConfig.getCustomControl().stream().map(CustomControlRes::getType).collect(Collectors.toList());
            doCheckRelation(sysApplicationCustomConfig.getAdpCode(),needDeleteType);
        }
        applicationCustomConfigMongoDao.deleteSysByAdpCode(appCustomConfigDto.getAdpCode());

         //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper("","sysApplicationCustomizedConfig",
                JSON.parseObject(JSON.toJSONString(sysApplicationCustomConfig)),"delete"));
    }

    /**
     * Takes two lookups: the relations of the application give the adpCodes it uses, and those
     * adpCodes select the system configs. A system config that the application uses only without a
     * relation record does not appear.
     */
    @Override
    public List<SysApplicationCustomConfig> queryUsedSysCustomConfig(String application) {
        //根据 application = customControlRelation (应用)
        List<String> codeList = customControlRelationMongoDao.selectExistAdpCodeByAdpApplication(application);
        //根据 codeList 查询 SysApplicationCustomConfig
        return applicationCustomConfigMongoDao.findSysByAdpCodeList(codeList);
    }

    @Override
    public List<String> queryRelateConfigActivity(String application, String pluginName) {
        ArrayList<String> activityNameList = new ArrayList<>();
        // elemMatch picks activities in the application's nameSpace that have at least one package
        // whose code equals pluginName. The other packages of such an activity do not matter.
        Criteria criteria = Criteria.where("nameSpace").is(application)
                .and("packages").elemMatch(Criteria.where("code").is(pluginName));
        Query query = new Query(criteria);
        List<Neo4jActivity> neo4jActivities = mongoMultiVersionsRepositoryDecorator.find(query, Neo4jActivity.class);
        // Activity names are collected in query order. The result is empty, not null, when nothing
        // matches.
        neo4jActivities.stream().forEach(a -> activityNameList.add(a.getName()));
        return activityNameList;
    }

    /**
     * Rejects an activity whose package codes equal the code of an application other than the
     * activity's own. Example: packages [p1, p2] on application X, where another application Y has
     * code p2, fails and names p2. An activity without packages passes at once.
     */
    @Override
    public void checkPackageCode(ActivityDto activityDto) {
        List<com.drarenor.athena.mongodb.domain.activity.Package> packages = activityDto.getPackages();
        if (CollectionUtils.isEmpty(packages)) return;
        List<String> codeList = packages.stream().map(com.drarenor.athena.mongodb.domain.activity.Package::getCode).collect(Collectors.toList());
        if (!codeList.isEmpty()) {
            // The activity's own application is excluded, so a package that shares its own
            // application's code is allowed.
            List<Application> applications = applicationMongoDao.selectByCodesExcludeTargetAppCodes(codeList, Arrays.asList(activityDto.getApplication()));
            if (CollectionUtil.isNotEmpty(applications)) {
                List<String> problemCodeList = applications.stream().map(Application::getCode).collect(Collectors.toList());
                // Reached only with a non-empty list, so this assertion throws every time it runs,
                // listing the clashing application codes joined by commas.
                Assert.isTrue(problemCodeList.isEmpty(),String.format("存在其他应用的code和插件名称%s相同",String.join(",",problemCodeList)));
            }
        }
    }

    @Override
    public AppCustomConfigDetailResDto queryCustomConfigDetail(String adpCode) {
        ApplicationCustomConfig applicationCustomConfig = applicationCustomConfigMongoDao.findByAdpCode(adpCode);
        // A missing config throws hutool's IllegalArgumentException here, whereas update and
        // delete throw BusinessException for the same case.
        Assert.notNull(applicationCustomConfig,adpCode + " not exits");
        AppCustomConfigDetailResDto appCustomConfigDetailResDto = AppCustomConfigDetailResDto.create(applicationCustomConfig);
        return appCustomConfigDetailResDto;
    }

    /**
     * Lists the system configs created under the current token tenant, each with its reference
     * count computed in asset-center mode.
     */
    @Override
    public List<SysAppCustomConfigDto> querySysCustomConfigList() {
        List<SysAppCustomConfigDto> res = new ArrayList<>();
        //创建的源社群 -> sys(common) -> application_customized_config
        String tenantId = CurThreadInfoUtils.getCurTokenTenant().getTenantId();
        List<SysApplicationCustomConfig> sysApplicationCustomConfigList = applicationCustomConfigMongoDao.findSysByAdpTenantId(tenantId);
        for (SysApplicationCustomConfig sysApplicationCustomConfig: sysApplicationCustomConfigList) {
            res.add(SysAppCustomConfigDto.create(sysApplicationCustomConfig));
        }
        // With isAssetCenter true, each count includes only referencing applications that exist
        // under the current tenant.
        setRefAppCount(res, true);
        return res;
    }

    /**
     * Collects referencing application codes for all the adpCodes in one scan over the branch
     * databases, then sets refCount on each DTO. The count is 0 with no references. In
     * asset-center mode it is the number of those applications found under the current tenant;
     * otherwise it is the number of distinct application codes. Example: codes {a1, a2, a3}, of
     * which only a1 and a3 belong to the current tenant, give 2 in asset-center mode and 3
     * otherwise.
     */
    @NotNull
    private void setRefAppCount(List<SysAppCustomConfigDto> res,Boolean isAssetCenter) {
        Set<String> adpCodes = res.stream().map(SysAppCustomConfigDto::getAdpCode).collect(Collectors.toSet());
        Map<String, Set<String>> appCount = getRefApp(adpCodes);
        for (SysAppCustomConfigDto re : res) {
            // Resetting to 0 first means a DTO with no references reports 0 rather than any value
            // from its factory.
            re.setRefCount(0);
            if (appCount.containsKey(re.getAdpCode())) {
                Set<String> appCodes = appCount.get(re.getAdpCode());
                if(isAssetCenter) {
                    // One count query runs per DTO that has references, each scoped to the current
                    // token tenant.
                    Long count = applicationMongoDao.selectCountByCodesAndTenantId(appCodes, CurThreadInfoUtils.getCurTokenTenant().getTenantId());
                    re.setRefCount(count.intValue());
                }else{
                    re.setRefCount(appCodes.size());
                }
            }
        }
    }

    /**
     * Switches into each branch database named by the branch map's keys and reads relations whose
     * source code is in adpCodes. It merges them into a map from source code to the set of
     * applications that reference it. The sets remove repeats across branches. Example: branch b1
     * yields (S1, appA), and branch b2 yields (S1, appA) and (S1, appB), giving {S1: {appA,
     * appB}}. A code with no relation has no key.
     */
    @NotNull
    private Map<String, Set<String>> getRefApp(Collection<String> adpCodes) {
        Map<String, String> branchDBNameMap = mongodbConfig.getBranchDBNameMap();
        Map<String, Set<String>> appCount = new HashMap<>();
        for (Map.Entry<String, String> entry : branchDBNameMap.entrySet()) {
            // The query runs inside the switch callback, so it reads the branch database. Any code
            // after the call runs in whatever database context SwitchDatabaseUtils leaves in
            // place.
            List<CustomControlRelation> relations = SwitchDatabaseUtils.switchBranchDatabase(entry.getKey(), () -> customControlRelationMongoDao.selectAppBySourceCodes(adpCodes));
            for (CustomControlRelation relation : relations) {
                if (appCount.containsKey(relation.getSourceCode())) {
                    appCount.get(relation.getSourceCode()).add(relation.getAdpApplication());
                } else {
                    Set<String> set = new HashSet<>();
                    set.add(relation.getAdpApplication());
                    appCount.put(relation.getSourceCode(), set);
                }
            }
        }
        return appCount;
    }

    /**
     * Lists the system configs shared to the current tenant: share records found by tenant id give
     * adpCodes, and those adpCodes load the configs. Reference counts then follow in asset-center
     * mode. With no shares the list stays empty.
     */
    @Override
    public List<SysAppCustomConfigDto> querySysCustomConfigShare() {
        List<SysAppCustomConfigDto> res = new ArrayList<>();
        //已被共享 的 sysApplicationCustomConfig
        String tenantId = CurThreadInfoUtils.getCurTokenTenant().getTenantId();
        List<SysApplicationCustomConfigShare> sysApplicationCustomConfigShareList = applicationCustomConfigMongoDao.findSysShareByShareTenantId(tenantId);
        if(CollectionUtil.isNotEmpty(sysApplicationCustomConfigShareList)){
            // adpCodes are not deduplicated here. A plugin shared to this tenant more than once
            // appears as often as findSysByAdpCodeList4Share returns it.
            List<String> adpCodeLit = sysApplicationCustomConfigShareList.stream().map(SysApplicationCustomConfigShare::getAdpCode).collect(Collectors.toList());
            if(CollectionUtil.isNotEmpty(adpCodeLit)){
                List<SysApplicationCustomConfig> sysByAdpCodeList = applicationCustomConfigMongoDao.findSysByAdpCodeList4Share(adpCodeLit);
                for (SysApplicationCustomConfig sysApplicationCustomConfig: sysByAdpCodeList) {
                    res.add(SysAppCustomConfigDto.create(sysApplicationCustomConfig));
                }
            }
        }
        // Runs on the empty list too, in which case getRefApp is still called with an empty code
        // set across every branch.
        setRefAppCount(res, true);
        return res;
    }

    @Override
    public SysAppCustomConfigDetailResDto querySysCustomConfigDetail(String adpCode) {
        SysApplicationCustomConfig sysApplicationCustomConfig = applicationCustomConfigMongoDao.findSysByAdpCode(adpCode);
        Assert.notNull(sysApplicationCustomConfig,adpCode + " not exits");
        SysAppCustomConfigDetailResDto sysAppCustomConfigDetailResDto = SysAppCustomConfigDetailResDto.create(sysApplicationCustomConfig);

        //查询共享 租户ID
        List<SysApplicationCustomConfigShare> responseShareList = applicationCustomConfigMongoDao.selectExistShareTenantId(adpCode);
        if (CollectionUtil.isNotEmpty(responseShareList)){
            List<SysApplicationCustomConfigShareDto> shareDtoList = responseShareList.stream().map(sysApplicationCustomConfigShare -> {
                SysApplicationCustomConfigShareDto dto = new SysApplicationCustomConfigShareDto();
                BeanUtils.copyProperties(sysApplicationCustomConfigShare, dto);
                return dto;
            }).collect(Collectors.toList());

            // When no share exists the list is left as the factory set it, so callers may see null
            // or an empty list depending on SysAppCustomConfigDetailResDto.create.
            sysAppCustomConfigDetailResDto.setShareTenantIdList(shareDtoList);
        }

        return sysAppCustomConfigDetailResDto;
    }

    /**
     * Applies two rules to a new config's controls. First, no type may repeat within the request:
     * [A, B, A] has 2 distinct types against 3 entries and fails. Second, no type may already be
     * stored on any config. If some are, a second query names them in a BusinessException. An
     * empty list passes both rules. A null list is not allowed, because it is streamed directly.
     */
    private void checkSameControlType(List<CustomControlRes> customControlList){
        List<String> typeList = customControlList.stream().map(CustomControlRes::getType).distinct().collect(Collectors.toList());
        // Repeats inside the request fail through hutool's IllegalArgumentException. Clashes with
        // stored data fail through BusinessException below.
        Assert.isTrue(typeList.size() == customControlList.size(),"控件存在相同类型");
        //校验application_customized_config control是否存在
        if(!typeList.isEmpty()){
            boolean existTypeFlag = applicationCustomConfigMongoDao.checkIsExistControlType(typeList);
            if(existTypeFlag){
                List<String> repeatType = applicationCustomConfigMongoDao.selectExistControlType(typeList);
                // Logs the full requested type list, while the exception names only the clashing
                // types.
                log.info("typeList:"+ String.join(",", typeList));
                throw new BusinessException(String.join(",",repeatType) + " 已存在相同控件类型");
            }
        }
    }

    /**
     * Rejects a share list with repeated tenant ids, a list that includes the current tenant, or a
     * list with any tenant id unknown to IAM. IAM is queried once per distinct id in list order,
     * and the checks stop at the first failure. An empty list passes without any IAM call. The
     * list must not be null.
     */
    private void checkShareTenantIds(List<SysApplicationCustomConfigShareDto> shareList){
        String currentTenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        List<String> shareTenantIdList = shareList.stream().map(SysApplicationCustomConfigShareDto::getShareTenantId).distinct().collect(Collectors.toList());
        Assert.isTrue(shareTenantIdList.size() == shareList.size(),"租户id重复，请完善");
        //校验租户ID 是否存在, 是否是当前租户
        if(!shareTenantIdList.isEmpty()){
            for (String tenantId: shareTenantIdList) {
                // The own-tenant test runs before the IAM call for each id, so sharing with
                // oneself fails without a remote lookup.
                if(currentTenantId.equals(tenantId)){
                    throw new BusinessException("排除本租户：" + tenantId);
                }
                Boolean aBoolean = iamServiceApiHelper.checkTenantIfExists(tenantId);
                if (!aBoolean) {
                    throw new BusinessException("租户" + tenantId + "在IAM不存在");
                }
            }
        }
    }

    /**
     * Same rules as checkSameControlType, but the stored-type lookups skip the config with
     * adpCode. An update that keeps its own types therefore passes, and only types owned by other
     * configs clash.
     */
    private void checkSameControlTypeExcludeCur(List<CustomControlRes> customControlList,String adpCode){
        List<String> typeList = customControlList.stream().map(CustomControlRes::getType).distinct().collect(Collectors.toList());
        Assert.isTrue(typeList.size() == customControlList.size(),"控件存在相同类型");
        //校验application_customized_config control是否存在
        if(!typeList.isEmpty()){
            boolean existTypeFlag = applicationCustomConfigMongoDao.checkIsExistControlTypeExcludeCur(typeList,adpCode);
            if(existTypeFlag){
                List<String> repeatType = applicationCustomConfigMongoDao.selectExistControlTypeExcludeCur(typeList,adpCode);
                log.info("typeList:"+ String.join(",", typeList));
                throw new BusinessException(String.join(",",repeatType) + " 已存在相同控件类型");
            }
        }
    }

    /**
     * Builds the control groups for an application in a fixed order. First come system configs
     * shared to the current tenant, then system configs that tenant owns, both typed PUBLIC. Next
     * come the application's own configs, typed PRIVATE. When the thread is marked as an
     * individual case, the last group is the source application's configs read from the standard
     * database, typed STANDARD. In every group, configs with no controls are skipped. Each
     * config's control list must be non-null, because isEmpty is called on it directly.
     */
    @Override
    public List<PublicPrivateCustomControlResDto> getCustomControlList(String application) {

        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        List<PublicPrivateCustomControlResDto> res = new ArrayList<>();
        //公有（被共享的插件）get shareTenantId
        List<SysApplicationCustomConfigShare> sysApplicationCustomConfigShareList = applicationCustomConfigMongoDao.findSysShareByShareTenantId(tenantId);
        if(CollectionUtil.isNotEmpty(sysApplicationCustomConfigShareList)){
            List<String> adpCodeLit = sysApplicationCustomConfigShareList.stream().map(SysApplicationCustomConfigShare::getAdpCode).collect(Collectors.toList());
            if(CollectionUtil.isNotEmpty(adpCodeLit)){
                List<SysApplicationCustomConfig> sysByAdpCodeList = applicationCustomConfigMongoDao.findSysByAdpCodeList4Share(adpCodeLit);
                for (SysApplicationCustomConfig sysApplicationCustomConfig: sysByAdpCodeList) {
                    if(!sysApplicationCustomConfig.getCustomControl().isEmpty()){
                        PublicPrivateCustomControlResDto publicPrivateCustomControlResDto = PublicPrivateCustomControlResDto.create(sysApplicationCustomConfig,PublicPrivateCustomControlResDto.PUBLIC_TYPE);
                        res.add(publicPrivateCustomControlResDto);
                    }
                }
            }
        }
        //源社群 get tenantId
        List<SysApplicationCustomConfig> sysApplicationCustomConfigList = applicationCustomConfigMongoDao.selectSysCustomControlByTenantId(tenantId);
        for (SysApplicationCustomConfig sysApplicationCustomConfig: sysApplicationCustomConfigList) {
            if(!sysApplicationCustomConfig.getCustomControl().isEmpty()){
                // Configs the tenant owns get PUBLIC_TYPE just like shared ones, so callers cannot
                // tell shared from owned by type alone.
                PublicPrivateCustomControlResDto publicPrivateCustomControlResDto = PublicPrivateCustomControlResDto.create(sysApplicationCustomConfig,PublicPrivateCustomControlResDto.PUBLIC_TYPE);
                res.add(publicPrivateCustomControlResDto);
            }
        }
        //私有（应用自己定制插件）get application
        List<ApplicationCustomConfig> applicationCustomConfigs = applicationCustomConfigMongoDao.selectCustomControlByApplication(application);
        for (ApplicationCustomConfig applicationCustomConfig: applicationCustomConfigs) {
            if(!applicationCustomConfig.getCustomControl().isEmpty()){
                PublicPrivateCustomControlResDto publicPrivateCustomControlResDto = PublicPrivateCustomControlResDto.create(applicationCustomConfig,PublicPrivateCustomControlResDto.PRIVATE_TYPE);
                res.add(publicPrivateCustomControlResDto);
            }
        }

        //（特殊场景下）标准应用自己定制插件
        if(CurThreadInfoUtils.getIndividualCase()){
            // selectByCode runs in the current database and its result is used inside the lambda,
            // so the application must exist there and have a source application code.
            Application app = applicationMongoDao.selectByCode(application);
            // Only the config query runs under the standard database switch. The application
            // lookup above has already completed outside it.
            List<ApplicationCustomConfig> standardApplicationCustomConfigs = SwitchDatabaseUtils.switchStandardDatabase(
                    () -> applicationCustomConfigMongoDao.selectCustomControlByApplication(app.getSourceApplicationCode()));
            for (ApplicationCustomConfig standardApplicationCustomConfig: standardApplicationCustomConfigs) {
                if(!standardApplicationCustomConfig.getCustomControl().isEmpty()){
                    PublicPrivateCustomControlResDto publicPrivateCustomControlResDto = PublicPrivateCustomControlResDto.create(standardApplicationCustomConfig,PublicPrivateCustomControlResDto.STANDARD_TYPE);
                    res.add(publicPrivateCustomControlResDto);
                }
            }
        }
        return res;
    }

    /**
     * 获取定制系统标准组件集合信息
     * @param application
     * @return
     */
    @Override
    public List<CustomComponent> queryCustomComponents(String application) {
        // The standard component type list is required, and a missing preset or value throws a
        // BusinessException. The container types and remove keys fall back to Constant lists when
        // their presets are absent.
        PresetData presetDataObject = presetDataService.getPresetDataObject("system_standard_component_type");
        if(Objects.isNull(presetDataObject) || Objects.isNull(presetDataObject.getValue())){
            throw new BusinessException("presetData 缺少系统标准组件类型配置，请联系管理员！");
        }
        String componentTypes = presetDataObject.getValue();
        // Splits on commas without trimming: "a, b" yields "a" and " b", and the second value then
        // fails to match type "b" in the set lookups.
        List<String> standardComponentTypeList = Arrays.asList(componentTypes.split(","));

        List<String> SYSTEM_CONTAINER_COMPONENT ;
        PresetData presetDataObjectB = presetDataService.getPresetDataObject("system_container_component_type");
        if(Objects.isNull(presetDataObjectB) || Objects.isNull(presetDataObjectB.getValue())){
            SYSTEM_CONTAINER_COMPONENT = Constant.SYSTEM_CONTAINER_COMPONENT_TYPE_LIST;
        }else {
            SYSTEM_CONTAINER_COMPONENT = Arrays.asList(presetDataObjectB.getValue().split(","));
        }

        List<String>  SYSTEM_CONTAINER_COMPONENT_REMOVEKEY ;
        PresetData presetDataObjectC = presetDataService.getPresetDataObject("system_container_component_removekeys");
        if(Objects.isNull(presetDataObjectC) || Objects.isNull(presetDataObjectC.getValue())){
            SYSTEM_CONTAINER_COMPONENT_REMOVEKEY = Constant.SYSTEM_CONTAINER_COMPONENT_REMOVEKEY_LIST;
        }else {
            SYSTEM_CONTAINER_COMPONENT_REMOVEKEY = Arrays.asList(presetDataObjectC.getValue().split(","));
        }
        
        // Converting to sets gives constant-time contains checks during traversal. Duplicate
        // entries in a preset collapse into one.
        Set<String> systemContainerSet = new HashSet<>(SYSTEM_CONTAINER_COMPONENT);
        Set<String> systemContainerRemoveSet = new HashSet<>(SYSTEM_CONTAINER_COMPONENT_REMOVEKEY);
        Set<String> standardComponentTypeListSet = new HashSet<>(standardComponentTypeList);
        
        //第一步 -> 从三类资源对象中将定制组件都组装到集合中
        List<CustomComponent> customizeComponents  = new ArrayList<>();
        // Results are concatenated in a fixed order: data entry (page designs, then sub pages),
        // then page views and manual start tasks, then statement configs.
        customizeComponents.addAll(getDataEntryCustomComponent(application,standardComponentTypeListSet,systemContainerSet,systemContainerRemoveSet));
        customizeComponents.addAll(getPageViewCustomComponent(application,standardComponentTypeListSet,systemContainerSet,systemContainerRemoveSet));
        customizeComponents.addAll(getStatementCustomComponent(application,standardComponentTypeListSet,systemContainerSet,systemContainerRemoveSet));
        return customizeComponents;
    }
    
    /**
     * Returns basic info for the applications that reference adpCode and exist under the current
     * tenant, but only in asset-center mode. Otherwise, or when nothing references the code, it
     * returns an empty list. The branch scan in getRefApp runs even when isAssetCenter is false,
     * because the flag is tested last. isAssetCenter must not be null, since it is unboxed.
     */
    @Override
    public List<Application> queryRefAppInfo(String adpCode, Boolean isAssetCenter) {
        List<Application> res = new ArrayList<>();
        Map<String, Set<String>> refApp = getRefApp(Arrays.asList(adpCode));
        if(refApp.containsKey(adpCode)&& !refApp.get(adpCode).isEmpty() && isAssetCenter){
            return applicationMongoDao.selectBasicInfoByCodesAndTenantId(refApp.get(adpCode), CurThreadInfoUtils.getCurTokenTenant().getTenantId());
        }
        return res;
    }

    /**
     * Gathers data entry components from the application's page designs and sub pages. Each
     * document uses the cached flag: null triggers a parse and a write back, true reuses the
     * stored components, and false contributes nothing.
     */
    private List<CustomComponent> getDataEntryCustomComponent(String application,Set<String> standardComponentTypeList, Set<String> systemContainerComponent, Set<String> systemContainerComponentRemove) {
        
        List<CustomComponent> customizeComponents  = new ArrayList<>();



        //页面设计
        Query query = new Query(Criteria.where("application").is(application));
        // Reads the "pageDesign" collection through the multi-version decorator, filtered only by
        // application.
        List<PageDesign> pageDesignList = mongoMultiVersionsRepositoryDecorator.find("pageDesign",query, PageDesign.class);
        for(PageDesign pageDesign:pageDesignList){
            Boolean containsFlag = pageDesign.getCustomComponentContainsFlag();
            if(Objects.isNull(containsFlag)){
                // The flag is set to false before parsing. A design in which nothing is found is
                // written back with false, and later calls skip it instead of parsing it again.
                pageDesign.setCustomComponentContainsFlag(false);
                List<CustomComponent> pageDesignCustomizeComponents  = new ArrayList<>();

                //获取pageUIElement
                List<PageUIElement> pageUIElements = pageDesign.getPageUIElement();
                //判断集合是否存在，不存在跳过遍历
                collectPageUIElementsComponentsData(standardComponentTypeList, systemContainerComponent, systemContainerComponentRemove, pageDesign.getName(), pageUIElements, pageDesignCustomizeComponents);

                // A page with a customized detail DSL yields one root component coded
                // "<code>-browse-page". SIGN-DOCUMENT pages never take this branch and fall
                // through to the page DSL check, which yields "<code>-basic-data". The root
                // component goes first into the page's customComponents, so the cached branch
                // returns it too.
                if(!"SIGN-DOCUMENT".equals(pageDesign.getCategory()) && Objects.nonNull(pageDesign.getDetailDsl()) && Objects.nonNull(pageDesign.getDetailDsl().getIsCustomize()) && pageDesign.getDetailDsl().getIsCustomize()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("headerName","定制界面组件");
                    //这里只有一个根组件
                    CustomComponent customComponent = DslResolveUtils.createCustomComponent(pageDesign.getName(), jsonObject, "DATA_ENTRY", pageDesign.getCode()+ "-browse-page");
                    pageDesignCustomizeComponents.add(0, customComponent);
                }else if (Objects.nonNull(pageDesign.getPageDsl()) && Objects.nonNull(pageDesign.getPageDsl().getIsCustomize()) && pageDesign.getPageDsl().getIsCustomize()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("headerName","定制界面组件");
                    //这里只有一个根组件
                    CustomComponent customComponent = DslResolveUtils.createCustomComponent(pageDesign.getName(), jsonObject, "DATA_ENTRY", pageDesign.getCode()+ "-basic-data");
                    pageDesignCustomizeComponents.add(0, customComponent);
                }

                // Only a non-empty result sets the flag to true and is stored. An empty result
                // leaves the flag false and the stored list untouched.
                if(CollectionUtil.isNotEmpty(pageDesignCustomizeComponents)){
                    pageDesign.setCustomComponentContainsFlag(true);
                    pageDesign.setCustomComponents(pageDesignCustomizeComponents);
                    customizeComponents.addAll(pageDesign.getCustomComponents());
                } 
                // The upsert is keyed on code alone and writes back the whole document, including
                // the new flag and components. Later calls then take the cached branch.
                Query queryB = new Query(Criteria.where("code").is(pageDesign.getCode()));
                mongoMultiVersionsRepositoryDecorator.upsert(queryB, pageDesign, PageDesign.class);
            }else if(containsFlag){
                if(CollectionUtil.isNotEmpty(pageDesign.getCustomComponents())){
                    customizeComponents.addAll(pageDesign.getCustomComponents());
                }
            }
        }

        //分页
        List<SubPage> subPages = subPageMongoDao.querySubPageList(new Query(Criteria.where("application").is(application)));
        // Sub pages use the same cached-flag scheme but have no root component step. Only their UI
        // element layouts are parsed.
        for(SubPage subPage:subPages){
            Boolean containsFlag = subPage.getCustomComponentContainsFlag();
            if(Objects.isNull(containsFlag)){
                subPage.setCustomComponentContainsFlag(false);
                List<CustomComponent> pageDesignCustomizeComponents  = new ArrayList<>();

                //获取pageUIElement
                List<PageUIElement> pageUIElements = subPage.getPageUIElement();
                collectPageUIElementsComponentsData(standardComponentTypeList, systemContainerComponent, systemContainerComponentRemove, subPage.getName(), pageUIElements, pageDesignCustomizeComponents);

                if(CollectionUtil.isNotEmpty(pageDesignCustomizeComponents)){
                    subPage.setCustomComponentContainsFlag(true);
                    subPage.setCustomComponents(pageDesignCustomizeComponents);
                    customizeComponents.addAll(subPage.getCustomComponents());
                }
                // Saved through the sub page DAO's update, rather than the decorator upsert used
                // for page designs.
                subPageMongoDao.update(subPage);
            }else if(containsFlag){
                if(CollectionUtil.isNotEmpty(subPage.getCustomComponents())){
                    customizeComponents.addAll(subPage.getCustomComponents());
                }
            }
        }
        return customizeComponents;
    }

    /**
     * Each UI element is serialized and parsed back into a JSONObject so that its
     * "elements.layout" array can be read generically. The traversal uses the type "DATA_ENTRY"
     * and labels components with the page name. Elements without an "elements" object add nothing,
     * and a null or empty element list is a no-op.
     */
    private static void collectPageUIElementsComponentsData(Set<String> standardComponentTypeList, Set<String> systemContainerComponent, Set<String> systemContainerComponentRemove, String pageDesignName, List<PageUIElement> pageUIElements, List<CustomComponent> pageDesignCustomizeComponents) {
        if(CollectionUtil.isNotEmpty(pageUIElements)) {
            for (PageUIElement pageUIElement : pageUIElements) {
                List<CustomComponent> elementCustomizeComponents = new ArrayList<>();
                //获取JsonObject
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(pageUIElement));
                if (CollectionUtil.isNotEmpty(jsonObject) && CollectionUtil.isNotEmpty(jsonObject.getJSONObject("elements"))) {
                    JSONObject elements = jsonObject.getJSONObject("elements");
                    JSONArray layout = elements.getJSONArray("layout");
                    //解析数组
                    DslResolveUtils.traverseCustomComponent(pageDesignName, layout, standardComponentTypeList, "DATA_ENTRY", elementCustomizeComponents, systemContainerComponent, systemContainerComponentRemove);
                }
                // Components of each element are appended after those of earlier elements, so the
                // output keeps the element order.
                pageDesignCustomizeComponents.addAll(elementCustomizeComponents);
            }
        }
    }

    /**
     * Gathers task-card components from the application's page views using the cached-flag scheme,
     * then adds one uncached component per qualifying manual start task. Each page view is parsed
     * and saved while the thread carries that view's version and the run state, and both are
     * removed before the next view.
     */
    private List<CustomComponent> getPageViewCustomComponent(String application,Set<String> standardComponentTypeList, Set<String> systemContainerComponent, Set<String> systemContainerComponentRemove) {
        List<CustomComponent> customizeComponents  = new ArrayList<>();
        //PageView 活动配置关联
        List<PageView> pageViewList = pageViewMongoDao.selectByApplication(application);
        for(PageView pageView:pageViewList){
            //设置当前版本信息
            CurThreadInfoUtils.setAdpVersion(pageView.getAdpVersion());
            CurThreadInfoUtils.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());

            Boolean containsFlag = pageView.getCustomComponentContainsFlag();
            if(Objects.isNull(containsFlag)){
                pageView.setCustomComponentContainsFlag(false);
                List<CustomComponent> pageViewCustomizeComponents  = new ArrayList<>();

                // The view's pages are serialized and parsed back as one JSONObject, from which
                // the "task-detail" and "project-detail" entries are read by key.
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(pageView.getPages()));
                if(CollectionUtil.isNotEmpty(jsonObject)) {
                    //获取JsonObject
                    JSONObject taskDetailJsonObject = jsonObject.getJSONObject("task-detail");
                    if(CollectionUtil.isNotEmpty(taskDetailJsonObject)){
                        JSONArray dataStates = taskDetailJsonObject.getJSONArray("dataStates");
                        if(CollectionUtil.isNotEmpty(dataStates)){
                            // Each data state's layout is traversed with the task-card label and
                            // the type "task-detail". Components from every data state go into the
                            // one list for this view.
                            for (Object dataState:dataStates) {
                                JSONObject dataStateJson = JSONObject.parseObject(JSON.toJSONString(dataState));
                                if(CollectionUtil.isNotEmpty(dataStateJson)){
                                    JSONArray layout = dataStateJson.getJSONArray("layout");
                                    //解析数组
                                    DslResolveUtils.traverseCustomComponent("任务卡", layout,standardComponentTypeList,"task-detail",pageViewCustomizeComponents, systemContainerComponent, systemContainerComponentRemove);
                                }
                            }
                        }

                        // A task-detail page marked isCustomize adds one root component coded as
                        // the page view code directly followed by "task-detail", with no
                        // separator. For example, "PV01" gives "PV01task-detail". Like the page
                        // design root, it goes first into the page view's cached components.
                        if(taskDetailJsonObject.containsKey("isCustomize") && taskDetailJsonObject.getBoolean("isCustomize")) {
                            JSONObject jsonObjectA = new JSONObject();
                            jsonObjectA.put("headerName","定制界面组件");
                            //这里只有一个根组件
                            String buttonType = "task-detail";
                            CustomComponent customComponent = DslResolveUtils.createCustomComponent("任务卡", jsonObjectA, "task-detail", pageView.getCode()+buttonType);
                            pageViewCustomizeComponents.add(0, customComponent);
                        }
                    }

                    // The project detail data states use the same "task-detail" type as the task
                    // detail ones, but with the project-card label. Null entries are skipped
                    // before parsing.
                    JSONObject projectDetailJsonObject = jsonObject.getJSONObject("project-detail");
                    if(CollectionUtil.isNotEmpty(projectDetailJsonObject)){
                        JSONArray projectDataStates = projectDetailJsonObject.getJSONArray("dataStates");
                        if(CollectionUtil.isNotEmpty(projectDataStates)){
                            for (Object dataState:projectDataStates) {
                                if(Objects.nonNull(dataState)){
                                    JSONObject dataStateJson = JSONObject.parseObject(JSON.toJSONString(dataState));
                                    if(CollectionUtil.isNotEmpty(dataStateJson)){
                                        JSONArray layout = dataStateJson.getJSONArray("layout");
                                        //解析数组
                                        DslResolveUtils.traverseCustomComponent("项目卡", layout,standardComponentTypeList,"task-detail",pageViewCustomizeComponents, systemContainerComponent, systemContainerComponentRemove);
                                    }
                                }
                            }
                        }
                    }
                }

                // A non-empty result is stored with the flag set to true. An empty one is saved
                // with false, so this view is not parsed again.
                if(CollectionUtil.isNotEmpty(pageViewCustomizeComponents)){
                    pageView.setCustomComponentContainsFlag(true);
                    pageView.setCustomComponents(pageViewCustomizeComponents);
                    customizeComponents.addAll(pageView.getCustomComponents());
                }
                pageViewMongoDao.save(pageView);
            }else if(containsFlag){
                if(CollectionUtil.isNotEmpty(pageView.getCustomComponents())){
                    customizeComponents.addAll(pageView.getCustomComponents());
                }
            }
            //移除当前版本信息
            CurThreadInfoUtils.removeAdpVersion();
            CurThreadInfoUtils.removeAdpStatus();
        }
        
        //手动发起任务
        List<Task> manualStartTaskList = taskMongoDao.selectByPatternAndCode(application, "CUSTOM", "start_");
        if(CollectionUtil.isNotEmpty(manualStartTaskList)){
            for (Task task:manualStartTaskList) {
                String projectCode = task.getProjectCode();
                if(StringUtils.isNotBlank(projectCode)){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("headerName", "定制界面组件");

                    CustomComponent customComponent = DslResolveUtils.createCustomComponent("手动发起项目", jsonObject, "task-detail", projectCode + "-task-detail");
                    customizeComponents.add(customComponent);
                }
            }
        }
        return customizeComponents;
    }


    /**
     * 收集报表类活动条件组件中的定制组件
     * @param application
     * @param standardComponentTypeList
     * @param systemContainerComponent
     * @param systemContainerComponentRemove
     * @return
     */
    private List<CustomComponent> getStatementCustomComponent(String application,Set<String> standardComponentTypeList, Set<String> systemContainerComponent, Set<String> systemContainerComponentRemove) {
        // Finds the application's STATEMENT pattern activities of category ABI-STATEMENT, loads
        // their activityConfigs by code, and parses each config's "condition-detail" layout with
        // the type "STATEMENT". Components are labeled with the config name, and the cached-flag
        // scheme applies as for page designs.
        List<CustomComponent> customizeComponents  = new ArrayList<>();

        //节点化活动
        Query query = new Query(Criteria.where("nameSpace").is(application).and("pattern").is("STATEMENT").and("category").is("ABI-STATEMENT"));
        List<Neo4jActivity> neo4jActivityList = mongoMultiVersionsRepositoryDecorator.find("neo4jActivity",query, Neo4jActivity.class);
        if(CollectionUtil.isNotEmpty(neo4jActivityList)){
            // The config query runs only when some activity matched, so it never receives an empty
            // in-list.
            List<String> codeList = neo4jActivityList.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());
            Query queryB = new Query(Criteria.where("application").is(application).and("code").in(codeList));
            List<ActivityConfig> activityConfigList = mongoMultiVersionsRepositoryDecorator.find("activityConfigs", queryB, ActivityConfig.class);
            for(ActivityConfig activityConfig:activityConfigList){
                Boolean containsFlag = activityConfig.getCustomComponentContainsFlag();
                if(Objects.isNull(containsFlag)){
                    //如果没做解析
                    activityConfig.setCustomComponentContainsFlag(false);
                    List<CustomComponent> statementCustomizeComponents  = new ArrayList<>();

                    JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(activityConfig.getPages()));
                    if(CollectionUtil.isNotEmpty(jsonObject)){
                        //条件组件
                        JSONObject objectJSONObject = jsonObject.getJSONObject("condition-detail");
                        if(CollectionUtil.isNotEmpty(objectJSONObject)){
                            JSONArray layout = objectJSONObject.getJSONArray("layout");
                            //解析数组
                            DslResolveUtils.traverseCustomComponent(activityConfig.getName(), layout,standardComponentTypeList,"STATEMENT",statementCustomizeComponents, systemContainerComponent, systemContainerComponentRemove);
                        }
                    }

                    if(CollectionUtil.isNotEmpty(statementCustomizeComponents)){
                        activityConfig.setCustomComponentContainsFlag(true);
                        activityConfig.setCustomComponents(statementCustomizeComponents);
                        customizeComponents.addAll(activityConfig.getCustomComponents());
                    }
                    // Writes the config back by code alone, storing the flag and any components
                    // found, so the next call takes the cached branch.
                    Query queryC = new Query(Criteria.where("code").is(activityConfig.getCode()));
                    mongoMultiVersionsRepositoryDecorator.upsert(queryC, activityConfig, ActivityConfig.class);
                }else if(containsFlag){
                    if(CollectionUtil.isNotEmpty(activityConfig.getCustomComponents())){
                        customizeComponents.addAll(activityConfig.getCustomComponents());
                    }
                }
            }
        }
        return customizeComponents;
    }
}
