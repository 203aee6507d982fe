/*
 * Holds the fields linking an asset to an application, version and user branch, and converts them
 * into an AssetRelation entity stamped with create and edit info. The create factory keeps version
 * "0" and branch "develop" when the given values are empty.
 */
package com.drarenor.athena.dto.asset;

import com.drarenor.athena.mongodb.domain.application.AssetRelation;
import com.drarenor.athena.utils.user.UserHelper;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AssetRelationInfoDto {
    private String assetId;

    private String application;
    private String adpVersion = "0";
    private String userBranch = "develop";


    /**
     * True only when application, version and branch are all non-empty; assetId is not checked,
     * and a setter passing null or "" still fails this check.
     */
    public Boolean judgeRequiredFields(){
        return StringUtils.isNotEmpty(application) && StringUtils.isNotEmpty(adpVersion) && StringUtils.isNotEmpty(userBranch);
    }

    public AssetRelation convertAssetRelation(){
        AssetRelation assetRelation = new AssetRelation();

        assetRelation.setAssetId(assetId);
        assetRelation.setApplication(application);
        assetRelation.setAdpVersion(adpVersion);
        assetRelation.setUserBranch(userBranch);
        UserHelper.fillCreateInfo(assetRelation);
        UserHelper.fillEditInfo(assetRelation);
        return assetRelation;
    }

    /**
     * Example: create("a1", "app", null, "") yields adpVersion "0" and userBranch "develop".
     */
    public static AssetRelationInfoDto create(String assetId, String application, String userAdpVersion, String userBranch){
        AssetRelationInfoDto assetRelationInfoDto = new AssetRelationInfoDto();

        assetRelationInfoDto.setAssetId(assetId);
        assetRelationInfoDto.setApplication(application);

        // keep the defaults when no version or branch is given
        if (StringUtils.isNotEmpty(userAdpVersion)){
            assetRelationInfoDto.setAdpVersion(userAdpVersion);
        }
        if (StringUtils.isNotEmpty(userBranch)){
            assetRelationInfoDto.setUserBranch(userBranch);
        }
        return assetRelationInfoDto;
    }
}
