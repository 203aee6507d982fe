/*
 * Resolves assets of type DTD, a task together with the data states it reads from and writes to,
 * into movable business data. loadBusinessData reads the task, its data states and their data
 * descriptions from the asset's source branch and version. replaceBusinessDataToApplication
 * rewrites those DTOs for a target application and appends any copied actions to the same DTO.
 * insertBusinessDataToApplication then persists whatever the DTO holds, so it sees actions only if
 * the replace step ran first on that instance. getRefBusiness sorts the tasks of referenced assets
 * into effect and draft lists and merges their data descriptions, states, features and decisions
 * into one AssetTaskCategoryDto.
 */
package com.drarenor.athena.service.asset.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;

import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataDescriptionMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataFeatureSetMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataStateMongoDao;
import com.drarenor.athena.dao.mongodao.data.DecisionMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.dto.asset.AssetInfoDto;
import com.drarenor.athena.dto.asset.AssetTaskCategoryDto;
import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.dto.businessData.DTDAssetBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.mongodb.domain.application.AssetDefinition;
import com.drarenor.athena.mongodb.domain.application.AssetRelation;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.DataStateVo;
import com.drarenor.athena.mongodb.domain.data.Decision;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.service.asset.AssetBusinessDataAction;
import com.drarenor.athena.service.businessData.DataDescriptionBusinessDataOperate;
import com.drarenor.athena.service.businessData.TaskBusinessDataOperate;
import com.drarenor.athena.service.businessData.appDataImportExport.ActionImportExportDataDeal;
import com.drarenor.athena.service.businessData.appDataImportExport.DataDescriptionImportExportDataDeal;
import com.drarenor.athena.service.businessData.appDataImportExport.TaskImportExportDataDeal;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import io.jsonwebtoken.lang.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DTDAssetDataAction implements AssetBusinessDataAction<AssetTaskCategoryDto> {
    private TaskMongoDao taskMongoDao;
    private DataStateMongoDao dataStateMongoDao;
    private DataDescriptionMongoDao dataDescriptionMongoDao;
    private TaskBusinessDataOperate taskBusinessDataOperate;
    private DataDescriptionBusinessDataOperate dataDescriptionBusinessDataOperate;
    private DataDescriptionImportExportDataDeal dataDescriptionImportExportDataDeal;
    private TaskImportExportDataDeal taskImportExportDataDeal;
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
    private ActionMetadataMongoDao actionMetadataMongoDao;
    private ActionImportExportDataDeal actionImportExportDataDeal;
    private DecisionMongoDao decisionMongoDao;
    private DataFeatureSetMongoDao dataFeatureSetMongoDao;

    @Autowired
    public void setDecisionMongoDao(DecisionMongoDao decisionMongoDao) {
        this.decisionMongoDao = decisionMongoDao;
    }

    @Autowired
    public void setDataFeatureSetMongoDao(DataFeatureSetMongoDao dataFeatureSetMongoDao) {
        this.dataFeatureSetMongoDao = dataFeatureSetMongoDao;
    }

    @Autowired
    public void setActionImportExportDataDeal(ActionImportExportDataDeal actionImportExportDataDeal) {
        this.actionImportExportDataDeal = actionImportExportDataDeal;
    }

    @Autowired
    public void setActionMetadataMongoDao(ActionMetadataMongoDao actionMetadataMongoDao) {
        this.actionMetadataMongoDao = actionMetadataMongoDao;
    }

    @Autowired
    public void setTaskImportExportDataDeal(TaskImportExportDataDeal taskImportExportDataDeal) {
        this.taskImportExportDataDeal = taskImportExportDataDeal;
    }

    @Autowired
    public void setBuildGeneratorCodeUtil(BuildGeneratorCodeUtil buildGeneratorCodeUtil) {
        this.buildGeneratorCodeUtil = buildGeneratorCodeUtil;
    }

    @Autowired
    public void setDataDescriptionImportExportDataDeal(DataDescriptionImportExportDataDeal dataDescriptionImportExportDataDeal) {
        this.dataDescriptionImportExportDataDeal = dataDescriptionImportExportDataDeal;
    }

    @Autowired
    public void setDataStateMongoDao(DataStateMongoDao dataStateMongoDao) {
        this.dataStateMongoDao = dataStateMongoDao;
    }

    @Autowired
    public void setDataDescriptionMongoDao(DataDescriptionMongoDao dataDescriptionMongoDao) {
        this.dataDescriptionMongoDao = dataDescriptionMongoDao;
    }

    @Autowired
    public void setDataDescriptionBusinessDataOperate(DataDescriptionBusinessDataOperate dataDescriptionBusinessDataOperate) {
        this.dataDescriptionBusinessDataOperate = dataDescriptionBusinessDataOperate;
    }

    @Autowired
    public void setTaskBusinessDataOperate(TaskBusinessDataOperate taskBusinessDataOperate) {
        this.taskBusinessDataOperate = taskBusinessDataOperate;
    }

    @Autowired
    public void setTaskMongoDao(TaskMongoDao taskMongoDao) {
        this.taskMongoDao = taskMongoDao;
    }

    @Override
    public AssetDefinition.AssetTypeEnum getAssetType() {
        return AssetDefinition.AssetTypeEnum.DTD;
    }

    /**
     * Returns a fresh AssetInfoDto whose content lists the task code under "task" and each data
     * state code under "dataState", and whose business data carries the task plus its data
     * descriptions. Both lookups run inside the asset's source branch and ADP version, so the same
     * code can resolve to different documents per branch.
     */
    @Override
    public AssetInfoDto loadBusinessData(AssetInfoDto asset) {
        AssetInfoDto assetInfoDto = new AssetInfoDto();
        Map<String, List<Map<String, Object>>> content = new HashMap<>();
        assetInfoDto.setContent(content);
        Task task = SwitchDatabaseUtils.switchBranchDatabase(asset.getSourceBranch(),
                () -> SwitchAdpVersionUtils.switchAdpVersion(asset.getAdpVersion(), () -> this.taskMongoDao.selectByCode(asset.getCode()))
        );
        // Fails with the asset code and version in the message when no task exists for that code,
        // before any data state is read.
        Assert.notNull(task, String.format("%s任务 %s版本不存在", asset.getCode(), asset.getAdpVersion()));
        // The set unions the task's input and output states and drops repeats, e.g. from [A,B] and
        // to [B,C] give {A,B,C}; its iteration order, and so the order of the "dataState" list, is
        // not fixed.
        Set<String> dataStateCodes = new HashSet<>();
        dataStateCodes.addAll(task.getFrom());
        dataStateCodes.addAll(task.getTo());

        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("code", task.getCode());
        content.put("task", Arrays.asList(taskMap));

        List<Map<String, Object>> dataStates = dataStateCodes.stream().map(c -> {
            Map<String, Object> dataStateMap = new HashMap<>();
            dataStateMap.put("code", c);
            return dataStateMap;
        }).collect(Collectors.toList());
        content.put("dataState", dataStates);

        // If the task's business data cannot be found the lambda returns null, so the asset
        // carries null business data while its content map is still filled.
        DTDAssetBusinessDataDto businessDataDto = SwitchDatabaseUtils.switchBranchDatabase(asset.getSourceBranch(),
                () -> SwitchAdpVersionUtils.switchAdpVersion(asset.getAdpVersion(), () -> {
                    DTDAssetBusinessDataDto dtdAssetBusinessDataDto = new DTDAssetBusinessDataDto();
                    TaskBusinessDataDto taskBusinessDataDto = this.taskBusinessDataOperate.findByCode(task.getCode(), task.getApplication());
                    if (taskBusinessDataDto == null) return null;
                    dtdAssetBusinessDataDto.setTaskBusinessData(taskBusinessDataDto);
                    List<DataState> dataStatesList = this.dataStateMongoDao.selectByCodeList(dataStateCodes);
                    // Several data states can share one data description, so codes are collected
                    // into a set and states with an empty data code are skipped; each description
                    // is then fetched only once.
                    Set<String> dataDescCodes = dataStatesList.stream().filter(d -> StringUtils.isNotEmpty(d.getDataCode())).map(DataState::getDataCode).collect(Collectors.toSet());
                    for (String dataDescCode : dataDescCodes) {
                        DataDescriptionBusinessDataDto dataBusiness = this.dataDescriptionBusinessDataOperate.findByCode(dataDescCode, task.getApplication());
                        // Each description's states are cut down to those the task touches, e.g. a
                        // description with states A, B and X under a task using A and C keeps only
                        // A.
                        dataBusiness.setDataStates(dataBusiness.getDataStates().stream().filter(d -> dataStateCodes.contains(d.getCode())).collect(Collectors.toList()));
                        dtdAssetBusinessDataDto.getDataDescriptionBusinessDataList().add(dataBusiness);
                    }
                    return dtdAssetBusinessDataDto;
                })
        );
        assetInfoDto.setBusinessData(businessDataDto);
        return assetInfoDto;
    }

    /**
     * Reads optional keys from specifyingParam: newTaskCode, plus dataStateCodesMap,
     * codeAndNameMap and oldDsNewDsMap, each of which falls back to an empty map when the key is
     * absent.
     */
    @Override
    public void replaceBusinessDataToApplication(BusinessDataDto businessDataDto, String toApplication, Map<String, Object> specifyingParam) {
        // 先处理业务对象，再处理动作，最后处理任务
        DTDAssetBusinessDataDto dtdAssetBusinessDataDto = (DTDAssetBusinessDataDto) businessDataDto;
        List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList = dtdAssetBusinessDataDto.getDataDescriptionBusinessDataList();
        String newTaskCode = (String) specifyingParam.get("newTaskCode");
        Map<String, String> dataStateCodesMap = specifyingParam.containsKey("dataStateCodesMap") ? (Map<String, String>) specifyingParam.get("dataStateCodesMap") : new HashMap<>();
        Map<String, String> codeAndNameMap = specifyingParam.containsKey("codeAndNameMap") ? (Map<String, String>) specifyingParam.get("codeAndNameMap") : new HashMap<>();
        Map<String, String> oldDsNewDsMap = specifyingParam.containsKey("oldDsNewDsMap") ? (Map<String, String>) specifyingParam.get("oldDsNewDsMap") : new HashMap<>();
        // A key present with a null or empty value also yields a fresh map, so the handlers below
        // never receive null for the data state mapping.
        if (CollectionUtil.isEmpty(dataStateCodesMap)) {
            dataStateCodesMap = new HashMap<>();
        }
        // One dataStateCodesMap and one codeAndNameMap instance are passed to every description
        // handler and later to the task handler, so all of them work on the same maps.
        for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
            String code = dataDescriptionBusinessDataDto.getDataDescription().getCode();
            // A description keeps a caller-chosen code from oldDsNewDsMap when one is given;
            // otherwise it gets a new random 32-character hex id, so unmapped descriptions never
            // reuse their old code.
            String newDataDescriptionCode = oldDsNewDsMap.containsKey(code) ? oldDsNewDsMap.get(code) : IdUtil.fastSimpleUUID();
            Map<String, Object> params = new HashMap<>();
            params.put("targetApplication", toApplication);
            params.put("needNewObjectId", true);
            params.put("newCode", newDataDescriptionCode);
            params.put("dataStateCodeMap", dataStateCodesMap);
            params.put("codeAndNameMap", codeAndNameMap);
            this.dataDescriptionImportExportDataDeal.businessDataHandle(dataDescriptionBusinessDataDto, params);
        }
        TaskBusinessDataDto taskBusinessData = dtdAssetBusinessDataDto.getTaskBusinessData();
        //动作的处理
        Collection<String> allRelationActionIds = taskBusinessData.getAllRelationActionIds();
        List<ActionMetaData> actions = actionMetadataMongoDao.selectActionIdByActionsExcludeEsp(allRelationActionIds);
        Map<String, String> actionIdMap = new HashMap<>();
        // 目标应用不同时复制关联的动作
        if (!toApplication.equals(taskBusinessData.getTask().getApplication())) {
            for (ActionMetaData actionMetaData : actions) {
                ActionMetaDataBusinessDataDto actionBusinessDataDto = (ActionMetaDataBusinessDataDto) this.actionImportExportDataDeal.getAbstractBusinessDataOperate().findByCode(actionMetaData.getActionId(), actionMetaData.getApplication());
                // The copy's id is the old id plus an underscore and the first four hex characters
                // of a random UUID, e.g. "approve" becomes something like "approve_3f9a".
                String newActionId = actionMetaData.getActionId() + "_" + IdUtil.fastSimpleUUID().substring(0, 4);
                HashMap<String, Object> params = new HashMap<>();
                params.put("targetApplication", toApplication);
                params.put("needNewObjectId", true);
                //用动作id 来作为别的关联的code
                params.put("newActionId", newActionId);
                ActionMetaDataBusinessDataDto actionMetaDataBusinessDataDto = this.actionImportExportDataDeal.businessDataHandle(actionBusinessDataDto, params);
                // A null result from the handler leaves the action out of both actionIdMap and the
                // DTO's action list, so it is neither remapped on the task nor inserted later.
                if (actionMetaDataBusinessDataDto != null) {
                    actionIdMap.put(actionMetaData.getActionId(), newActionId);
                    dtdAssetBusinessDataDto.getActionMetaDataBusinessDataDto().add(actionMetaDataBusinessDataDto);
                }
            }

        }
        Map<String, Object> params = new HashMap<>();
        params.put("targetApplication", toApplication);
        params.put("needNewObjectId", true);
        // An empty or missing newTaskCode falls back to a generated standard code for the target
        // application with the "TK" argument.
        params.put("newCode", StringUtils.isNotEmpty(newTaskCode) ? newTaskCode : this.buildGeneratorCodeUtil.createStandardCode(toApplication, "TK"));
        params.put("dataStateCodeMap", dataStateCodesMap);
        params.put("actionIdMap", actionIdMap);
        params.put("codeAndNameMap", codeAndNameMap);
        // 处理任务的业务数据
        this.taskImportExportDataDeal.businessDataHandle(taskBusinessData, params);
    }

    /**
     * Persists actions first, then the task, then the data descriptions, each through the insert
     * operation of its own import/export handler.
     */
    @Override
    public void insertBusinessDataToApplication(BusinessDataDto businessDataDto) {
        DTDAssetBusinessDataDto dtdAssetBusinessDataDto = (DTDAssetBusinessDataDto) businessDataDto;
        //处理事件动作的
        List<ActionMetaDataBusinessDataDto> actionMetaDataBusinessDataDto = dtdAssetBusinessDataDto.getActionMetaDataBusinessDataDto();
        TaskBusinessDataDto taskBusinessData = dtdAssetBusinessDataDto.getTaskBusinessData();
        List<DataDescriptionBusinessDataDto> dataDescriptionBusinessDataList = dtdAssetBusinessDataDto.getDataDescriptionBusinessDataList();
        if (!actionMetaDataBusinessDataDto.isEmpty()) {
            for (ActionMetaDataBusinessDataDto metaDataBusinessDataDto : actionMetaDataBusinessDataDto) {
                this.actionImportExportDataDeal.getAbstractBusinessDataOperate().insertBusinessData(metaDataBusinessDataDto);
            }
        }
        // The task is inserted only when present; the action and description lists are iterated
        // without a null check.
        if (taskBusinessData != null) {
            this.taskImportExportDataDeal.getAbstractBusinessDataOperate().insertBusinessData(taskBusinessData);
        }
        if (!dataDescriptionBusinessDataList.isEmpty()) {
            for (DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto : dataDescriptionBusinessDataList) {
                this.dataDescriptionImportExportDataDeal.getAbstractBusinessDataOperate().insertBusinessData(dataDescriptionBusinessDataDto);
            }
        }
    }

    /**
     * Builds the deleted-asset list by subtraction: every asset id found in the relations is
     * marked deleted, then each asset still in assetList is removed again, e.g. relations
     * {a1,a2,a3} and assets {a1,a3} leave {a2}.
     */
    @Override
    public AssetTaskCategoryDto getRefBusiness(List<AssetRelation> allAssetRelations, List<Asset> assetList) {
        AssetTaskCategoryDto res = new AssetTaskCategoryDto();
        /**
         * 先将所有关联资产标记为已删除，再移除仍然存在的资产
         */
        Set<String> assetIdSet = allAssetRelations.stream().map(AssetRelation::getAssetId).collect(Collectors.toSet());
        res.getDeleteAssetId().addAll(assetIdSet);


        for (Asset asset : assetList) {
            res.getDeleteAssetId().remove(asset.getAssetId());
            // An asset counts as effective only when its ADP status equals the RUN_STATE code; any
            // other status, including null, puts it on the draft side.
            boolean isEffect = VersionStatusEnum.RUN_STATE.getCode().equals(asset.getAdpStatus());
            // The task is always read from the "develop" branch in the asset's ADP version,
            // whatever branch the asset came from; a missing task is still added to the list as
            // null.
            Task refTask = SwitchDatabaseUtils.switchBranchDatabase("develop",
                    () -> SwitchAdpVersionUtils.switchAdpVersion(asset.getAdpVersion(), () -> this.taskMongoDao.selectByCode(asset.getCode()))
            );
            if (isEffect) {
                res.getEffectTask().add(refTask);
            } else {
                res.getDraftTask().add(refTask);
            }
            // Loading the related descriptions runs under the same branch and version switch, so
            // its state, feature and decision queries hit the same database as the task lookup.
            SwitchDatabaseUtils.switchBranchDatabase("develop", () -> {
                SwitchAdpVersionUtils.switchAdpVersion(asset.getAdpVersion(), () -> {
                    this.loadDataDesc(refTask, isEffect, res);
                });
            });
        }
        return res;
    }

    /**
     * Merges one task's data descriptions into res, which is shared across all tasks in
     * getRefBusiness, and returns without change for a null task.
     */
    private void loadDataDesc(Task refTask, Boolean isEffect, AssetTaskCategoryDto res) {
        Set<String> refDataStateCodes = new HashSet<>();
        if (refTask == null)
        {
            return;
        }
        refDataStateCodes.addAll(refTask.getFrom());
        refDataStateCodes.addAll(refTask.getTo());

        Set<String> dataDescCodes = new HashSet<>();
        // States are fetched for the union of the task's from and to codes, and their data codes
        // select the descriptions; repeated or null codes in descCodes go to the query as they
        // are.
        List<DataState> dataStates = this.dataStateMongoDao.selectByCodeList(refDataStateCodes);
        List<String> descCodes = dataStates.stream().map(d -> d.getDataCode()).collect(Collectors.toList());
        List<DataDescription> dataDescriptions = this.dataDescriptionMongoDao.selectByCodes(descCodes);
        // Every description loaded here is flagged as a reference, whether it ends up in a new
        // entry or is matched to an existing one.
        dataDescriptions.forEach(d -> d.setBcReference(true));
        // groupingBy rejects a null key, so data states without a data code are left out here,
        // much as loadBusinessData filters blank codes out.
        Map<String, List<DataState>> dataStateMap = dataStates.stream().filter(d -> d.getDataCode() != null).collect(Collectors.groupingBy(DataState::getDataCode));

        // dataDescCodes only removes repeats within this one task; repeats across tasks are caught
        // by the search of res below.
        for (DataDescription dataDescription : dataDescriptions) {
            // 做去重
            if (dataDescCodes.contains(dataDescription.getCode())) {
                continue;
            }
            dataDescCodes.add(dataDescription.getCode());
            // 在生效和草稿列表中查找已有的数据对象
            Optional<DataDescriptionAndStateDto> optional = Stream.of(res.getEffectDataDescriptionAndStateDto(), res.getDraftDataDescriptionAndStateDto()).flatMap(Collection::stream).
                    filter(d -> d.getDataDescription().getCode().equals(dataDescription.getCode())).findFirst();
            DataDescriptionAndStateDto ddas = null;
            if (optional.isPresent()) {
                ddas = optional.get();
            }
            if (ddas == null) {
                // A new entry goes to the effect or draft list according to the current task, and
                // the description object is set only on new entries, so an existing entry keeps
                // its first description.
                ddas = new DataDescriptionAndStateDto();
                if (isEffect) {
                    res.getEffectDataDescriptionAndStateDto().add(ddas);
                } else {
                    res.getDraftDataDescriptionAndStateDto().add(ddas);
                }
                ddas.setDataDescription(dataDescription);
            }

            // 合并数据状态，已存在的跳过
            if (dataStateMap.containsKey(dataDescription.getCode())) {
                // A null or empty state list is replaced by a new ArrayList before merging, so
                // states can be appended to it safely.
                if (CollectionUtil.isEmpty(ddas.getDataStateList())) {
                    ddas.setDataStateList(new ArrayList<>());
                }
                // Codes already on the entry are collected before the loop, so states contributed
                // by earlier tasks are not added twice.
                Set<String> dsCodeSet = ddas.getDataStateList().stream().map(d -> d.getCode()).collect(Collectors.toSet());
                for (DataState dataState : dataStateMap.get(dataDescription.getCode())) {
                    DataStateVo dsVo = new DataStateVo();
                    // Each state is copied into a DataStateVo and flagged as a reference; the copy
                    // is made even when its code is already present and is then discarded.
                    BeanUtils.copyProperties(dataState, dsVo);
                    dsVo.setBcReference(true);
                    if (!dsCodeSet.contains(dataState.getCode())) {
                        ddas.getDataStateList().add(dsVo);
                    }
                }
            }

            //查询数据对象的数据特征
            List<DataFeatureSet> dataFeatureSets = dataFeatureSetMongoDao.selectByDataCodeAndApplication(dataDescription.getCode(), dataDescription.getApplication());
            //查询数据对象的决策
            List<Decision> decisions = decisionMongoDao.selectByDataCodeAndApplication(dataDescription.getCode(), dataDescription.getApplication());
            ddas.setDataFeatures(dataFeatureSets);
            ddas.setDecision(decisions);

        }
    }
}
