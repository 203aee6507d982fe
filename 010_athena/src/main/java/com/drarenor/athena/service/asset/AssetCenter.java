/*
 * Keeps three Mongo collections in step. An AssetDefinition per application and code holds the
 * lasting assetId. Asset records hold that asset's versions per source branch and design version.
 * AssetRelation records tie a referring application's design version and branch to an assetId.
 * Reads run from relations to assets by assetId, and then to Task records read under a switched
 * branch database and design version. The copy methods clone relations with a cleared objectId, so
 * their inserts add new records.
 */
package com.drarenor.athena.service.asset;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.asset.AssetDefinitionMongoDao;
import com.drarenor.athena.dao.mongodao.asset.AssetMongoDao;
import com.drarenor.athena.dao.mongodao.asset.AssetRelationMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.dto.asset.AssetInfoDto;
import com.drarenor.athena.dto.asset.AssetRelationInfoDto;
import com.drarenor.athena.dto.asset.AssetTaskCategoryDto;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.mongodb.domain.application.AssetDefinition;
import com.drarenor.athena.mongodb.domain.application.AssetRelation;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The digital assets (DTD: tasks with their data states) an application publishes, and the
 * references other applications keep to them per design version and branch.
 */
@Service
public class AssetCenter {
    /**
     * DEVELOP names the branch database the tasks are read from. EFFECT is the adpStatus that
     * marks a version as effective.
     */
    private static final String DEVELOP = "develop";
    private static final String EFFECT = "effect";

    @Autowired
    private AssetMongoDao assetMongoDao;
    @Autowired
    private AssetDefinitionMongoDao assetDefinitionMongoDao;
    @Autowired
    private AssetRelationMongoDao assetRelationMongoDao;
    @Autowired
    private TaskMongoDao taskMongoDao;

    /**
     * Stores one version of a DTD asset (replacing the same version), defining the asset on its
     * first save.
     */
    public void saveDTDAsset(AssetInfoDto assetInfoDto) {
        // The required fields are checked before anything is written.
        if (!assetInfoDto.judgeSaveRequiredFields()) {
            throw new BusinessException("资产信息不完整：" + assetInfoDto.getCode());
        }
        // Every version with the same application and code shares this definition's assetId. A
        // missing definition is created once, with a random UUID and type DTD.
        AssetDefinition definition = assetDefinitionMongoDao.selectByApplicationAndCode(assetInfoDto.getCode(), assetInfoDto.getApplication());
        if (definition == null) {
            definition = assetInfoDto.convertAssetDefinition();
            definition.setAssetId(UUID.randomUUID().toString());
            definition.setType(AssetDefinition.AssetTypeEnum.DTD.getCode());
            assetDefinitionMongoDao.insert(definition);
        }
        // Delete then insert: saving the same code, application, source branch and design version
        // twice leaves one record.
        assetMongoDao.deleteByCodeAndApplicationAndSourceBranchAndAdpVersion(assetInfoDto);
        Asset asset = assetInfoDto.convertAsset();
        // assetId and type come from the definition, not from the dto.
        asset.setAssetId(definition.getAssetId());
        asset.setType(definition.getType());
        assetMongoDao.insert(asset);
    }

    public void deleteVersionAsset(AssetInfoDto assetInfoDto) {
        // Uses the delete set of required fields, which is checked separately from the save set.
        if (!assetInfoDto.judgeDeleteRequiredFields()) {
            throw new BusinessException("资产信息不完整：" + assetInfoDto.getCode());
        }
        assetMongoDao.deleteByCodeAndApplicationAndSourceBranchAndAdpVersion(assetInfoDto);
    }

    /**
     * The DTD assets the application refers to in the version and branch: each one's effective
     * version, else its newest develop version.
     */
    public List<Asset> getRefDTDAssetList(String application, String adpVersion, String branch) {
        List<Asset> assets = new ArrayList<>();
        for (AssetRelation relation : refRelations(application, adpVersion, branch)) {
            // A relation whose asset has no version at all is skipped here. getRefDTDAllAsset
            // reports such a relation instead.
            Asset asset = currentAsset(relation.getAssetId());
            if (asset != null) {
                assets.add(asset);
            }
        }
        return assets;
    }

    /**
     * The tasks of the referred DTD assets, read from the develop branch at the asset's version:
     * effective assets give effectTask, the others draftTask; references to assets that no
     * longer exist give deleteAssetId.
     */
    public AssetTaskCategoryDto getRefDTDAllAsset(String application, String adpVersion, String branch) {
        AssetTaskCategoryDto result = new AssetTaskCategoryDto();
        for (AssetRelation relation : refRelations(application, adpVersion, branch)) {
            Asset asset = currentAsset(relation.getAssetId());
            if (asset == null) {
                result.getDeleteAssetId().add(relation.getAssetId());
                continue;
            }
            // The task is read inside a switch to the develop branch database, nested with a
            // switch to the asset's adpVersion. It is therefore that version's task, whatever
            // branch or version the caller is working in.
            Task task = SwitchDatabaseUtils.switchBranchDatabase(DEVELOP, () -> SwitchAdpVersionUtils.switchAdpVersion(asset.getAdpVersion(),
                    () -> taskMongoDao.selectByCode(asset.getCode())));
            // A relation whose asset still exists but whose task is gone is also reported in
            // deleteAssetId.
            if (task == null) {
                result.getDeleteAssetId().add(relation.getAssetId());
            } else if (EFFECT.equals(asset.getAdpStatus())) {
                result.getEffectTask().add(task);
            } else {
                result.getDraftTask().add(task);
            }
        }
        return result;
    }

    public void removeRelationMultipleVersions(String adpVersion, String branch, String application) {
        assetRelationMongoDao.deleteByAdpVersionAndBranchAndApplication(adpVersion, branch, application);
    }

    /**
     * The references of one design version are given to another version of the same branch.
     */
    public void copyRelationMultipleVersions(String sourceVersion, String targetVersion, String branch, String application) {
        // Example: relations of V1 on branch b become copies with adpVersion V2, and V1 keeps its
        // own. Relations already present on V2 stay; unlike copyAppRef, nothing is cleared first.
        List<AssetRelation> relations = assetRelationMongoDao.selectByUserBranchAndAdpVersionAndApp(sourceVersion, branch, application);
        relations.forEach(relation -> {
            relation.setObjectId(null);
            relation.setAdpVersion(targetVersion);
        });
        // insertAll is skipped for an empty list.
        if (!relations.isEmpty()) {
            assetRelationMongoDao.insertAll(relations);
        }
    }

    /**
     * The references of the application's source branch replace those of the target branch.
     */
    public void copyAppRef(String application, String sourceBranch, String targetBranch) {
        // The source is read before the target is deleted. So a call with the same source and
        // target branch deletes the relations and reinserts them with new ids, rather than losing
        // them.
        List<AssetRelation> relations = assetRelationMongoDao.selectByApplicationAndBranch(application, sourceBranch);
        assetRelationMongoDao.deleteByApplicationAndBranch(application, targetBranch);
        relations.forEach(relation -> {
            relation.setObjectId(null);
            relation.setUserBranch(targetBranch);
        });
        if (!relations.isEmpty()) {
            assetRelationMongoDao.insertAll(relations);
        }
    }

    private List<AssetRelation> refRelations(String application, String adpVersion, String branch) {
        AssetRelationInfoDto query = new AssetRelationInfoDto();
        query.setApplication(application);
        query.setAdpVersion(adpVersion);
        query.setUserBranch(branch);
        // Only DTD-type relations are returned.
        return assetRelationMongoDao.select(query, AssetDefinition.AssetTypeEnum.DTD);
    }

    private Asset currentAsset(String assetId) {
        Asset asset = assetMongoDao.selectEffectByAssetId(assetId);
        // The effective version wins, and the newest version is the fallback. null comes back only
        // when the asset has neither.
        return asset != null ? asset : assetMongoDao.selectLastOneNew(assetId);
    }
}
