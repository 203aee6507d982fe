/*
 * Holds one asset's metadata for checking and saving, and converts it to and from persisted
 * entities. Three static factories build it from an Asset, a Task or a WorkBenchPortal. content
 * maps a sub-asset type key, such as "task" or "dataState", to a list of property maps. The Task
 * and WorkBenchPortal factories read the branch and tenant from CurThreadInfoUtils, so they need
 * that per-thread context to be set first. convertAsset and convertAssetDefinition turn the DTO
 * back into storage objects, and convertAsset works out the stored status through assetAdpStatus.
 */
package com.drarenor.athena.dto.asset;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.mongodb.domain.application.AssetDefinition;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchPortal;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * Lombok generates the getters and setters, and the Spring and commons-beanutils property copying
 * below relies on them.
 */
@Data
public class AssetInfoDto {

    /**
     * Source tag set by both factories that build from a Task or a WorkBenchPortal.
     */
    public static final String SD_SOURCE = "SD";
    public static final String CB_SOURCE = "CB";
    /**
     * 资产代码
     */
    private String code;
    /**
     * 上游元数据
     */
    private Map metadata;

    /**
     * 详细内容
     */
    private Map<String, List<Map<String, Object>>> content;

    /**
     * 所属应用
     */
    private String application;

    /**
     * 版本号
     */
    private String adpVersion = "0";

    /**
     * 租户id
     */
    private String adpTenantId;

    private String assetName;

    /**
     * 资产来源
     */
    private String source;

    /**
     * 当前分支
     */
    private String sourceBranch = "develop";

    /**
     * 当前状态
     */
    private String adpStatus;

    private BusinessDataDto businessData;

    /**
     * 当前资产下的备注数
     */
    private Integer adpRemarkNumber;

    /**
     * 多语信息
     */
    private Map<String, MultiLanguageDTO> lang;


    /**
     * True only when every field needed for a save is non-empty. A null adpVersion or sourceBranch
     * fails this check even though both have defaults.
     */
    public Boolean judgeSaveRequiredFields(){
        return  StringUtils.isNotEmpty(code) && StringUtils.isNotEmpty(application)
                && StringUtils.isNotEmpty(adpVersion) && StringUtils.isNotEmpty(adpTenantId)
                && StringUtils.isNotEmpty(source) && StringUtils.isNotEmpty(sourceBranch)
                && StringUtils.isNotEmpty(adpStatus);
    }

    /**
     * A delete needs fewer fields than a save; version, tenant and source are not checked.
     */
    public Boolean judgeDeleteRequiredFields(){
        return StringUtils.isNotEmpty(code) && StringUtils.isNotEmpty(application)
                && StringUtils.isNotEmpty(sourceBranch)
                && StringUtils.isNotEmpty(adpStatus);
    }

    /**
     * Example: adpVersion "0" on develop gives RUN_STATE whatever adpStatus holds. adpVersion "3"
     * on develop gives RUN_STATE only if adpStatus already equals the RUN_STATE code. Any other
     * branch gives DESIGN_STATE.
     */
    public VersionStatusEnum assetAdpStatus(){
        //adpVersion为0且sourceBranch为develop时为运行态
        if ("0".equals(this.adpVersion) && "develop".equals(this.sourceBranch)) {
            return VersionStatusEnum.RUN_STATE;
        }
        //sourceBranch为develop且adpStatus原值为运行态时，存为运行态
        if("develop".equals(this.sourceBranch) && VersionStatusEnum.RUN_STATE.getCode().equals(this.getAdpStatus())){
            return VersionStatusEnum.RUN_STATE;
        }
        //不满足以上需求的资产都为设计态
        return VersionStatusEnum.DESIGN_STATE;
    }

    public AssetDefinition convertAssetDefinition() {
        AssetDefinition assetDefinition = new AssetDefinition();
        // Falls back to the code when there is no assetName, so the definition always gets a
        // display name if code is set.
        assetDefinition.setAssetName(StringUtils.isNotEmpty(assetName) ? assetName : this.code);
        assetDefinition.setCode(this.code);
        assetDefinition.setApplication(this.application);
        assetDefinition.setSource(this.source);
        assetDefinition.setLang(this.lang);
        assetDefinition.setAdpTenantId(this.adpTenantId);
        return assetDefinition;
    }

    public Asset convertAsset() {
        Asset asset = new Asset();
        // businessData is excluded because Asset stores it as a JSON string, which is written just
        // below instead.
        BeanUtils.copyProperties(this ,asset, "businessData");
        if (this.businessData != null) {
            asset.setBusinessData(JSONObject.toJSONString(this.businessData));
        }
        // Replaces the adpStatus copied above with the derived state. A WorkBenchPortal DTO built
        // with DESIGN_STATE, version "0" and branch develop is therefore saved as RUN_STATE.
        asset.setAdpStatus(this.assetAdpStatus().getCode());
        return asset;
    }

    public static AssetInfoDto create(Asset asset){
        AssetInfoDto assetInfoDto = new AssetInfoDto();
        // Copies only properties whose names match and whose types can be assigned. Fields with no
        // match keep their defaults, such as adpVersion "0" and sourceBranch "develop".
        BeanUtils.copyProperties(asset ,assetInfoDto);

        return assetInfoDto;
    }

    public static AssetInfoDto create(Task task){
        AssetInfoDto assetInfoDto = new AssetInfoDto();
        assetInfoDto.setCode(task.getCode());
        assetInfoDto.setAssetName(task.getName());
        assetInfoDto.setSource(SD_SOURCE);
        assetInfoDto.setApplication(task.getApplication());
        assetInfoDto.setAdpVersion(task.getAdpVersion());
        // Replaces the "develop" default with the current thread's branch.
        assetInfoDto.setSourceBranch(CurThreadInfoUtils.getBranchKey());
        assetInfoDto.setAdpTenantId(CurThreadInfoUtils.getCurTokenTenant().getTenantId());

        // content gets a "task" entry holding a single {code} map and a "dataState" entry. The
        // "dataState" entry lists the from codes first, then the to codes.
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        HashMap<String, Object> taskCode = new HashMap<>();
        taskCode.put("code",task.getCode());
        map.put("task", Arrays.asList(taskCode));
        List<Map<String, Object>> dataStateList = new ArrayList<>();
        // A code that appears in both from and to ends up in the list twice.
        for (String code : task.getFrom()) {
            Map<String, Object> dataStateCode = new HashMap<>();
            dataStateCode.put("code",code);
            dataStateList.add(dataStateCode);
        }
        for (String code : task.getTo()) {
            Map<String, Object> dataStateCode = new HashMap<>();
            dataStateCode.put("code",code);
            dataStateList.add(dataStateCode);
        }
        map.put("dataState", dataStateList);
        assetInfoDto.setContent(map);
        Map<String, MultiLanguageDTO> lang = task.getLang();
        // The task's "name" translations become assetName. assetDesc is set to an empty
        // MultiLanguageDTO. If there is no "name" key, assetName maps to null.
        if (CollectionUtil.isNotEmpty(lang)) {
            Map<String, MultiLanguageDTO> newLang = new HashMap<>();
            MultiLanguageDTO multiLanguageDTO = lang.get("name");
            newLang.put("assetName", multiLanguageDTO);
            newLang.put("assetDesc", new MultiLanguageDTO<String>());
            assetInfoDto.setLang(newLang);
        }
        assetInfoDto.setAdpStatus(task.getAdpStatus());
        return assetInfoDto;
    }

    /**
     * assetsMap keys become content keys, and each object in a list becomes a map of its bean
     * properties.
     */
    public static AssetInfoDto create(WorkBenchPortal workBenchPortal,Map<String, List<?>> assetsMap){
        AssetInfoDto assetInfoDto = new AssetInfoDto();
        assetInfoDto.setCode(workBenchPortal.getCode());
        assetInfoDto.setAssetName(workBenchPortal.getName());
        assetInfoDto.setSource(SD_SOURCE);
        assetInfoDto.setApplication(workBenchPortal.getApplication());
        assetInfoDto.setAdpVersion("0");
        assetInfoDto.setSourceBranch(CurThreadInfoUtils.getBranchKey());
        assetInfoDto.setAdpTenantId(CurThreadInfoUtils.getCurTokenTenant().getTenantId());

        // If assetsMap is null or empty, content stays null rather than an empty map.
        if (null != assetsMap && assetsMap.size() > 0){
            Map<String, List<Map<String, Object>>> map = new HashMap<>();
            //子资产类型
            for (Map.Entry<String, List<?>> entry : assetsMap.entrySet()) {
                List<Map<String, Object>> list = new ArrayList<>();
                List<?> value = entry.getValue();
                //子资产信息
                value.forEach(o -> {
                    try {
                        //反射将子资产属性值赋入结构
                        list.add(new HashMap<>(org.apache.commons.beanutils.BeanUtils.describe(o)));
                    } catch (IllegalAccessException e) {
                        // Any reflection failure on one sub-asset aborts the whole creation as an
                        // unchecked exception.
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException(e);
                    }
                });
                map.put(entry.getKey(), list);
            }
            assetInfoDto.setContent(map);
        }
        Map<String, MultiLanguageDTO<String>> lang = workBenchPortal.getLang();
        if (CollectionUtil.isNotEmpty(lang)) {
            Map<String, MultiLanguageDTO> newLang = new HashMap<>();
            MultiLanguageDTO multiLanguageDTO = lang.get("name");
            newLang.put("assetName", multiLanguageDTO);
            newLang.put("assetDesc", new MultiLanguageDTO<String>());
            assetInfoDto.setLang(newLang);
        }
        // Always starts in design state, whatever the portal's own state is.
        assetInfoDto.setAdpStatus(VersionStatusEnum.DESIGN_STATE.getCode());
        return assetInfoDto;
    }
}
