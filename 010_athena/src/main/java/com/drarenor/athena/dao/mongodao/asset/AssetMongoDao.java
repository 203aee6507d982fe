/*
 * Spring Data MongoDB repository for Asset documents, where each method builds a Criteria or Query
 * and hands it to the injected primary repository decorator. Records are matched by the assetId,
 * application, code, sourceBranch, adpVersion and adpStatus fields, or by the document _id. Some
 * lookups add projections, sorting or limits, and several filters use the "effect" status. No
 * state is kept between calls other than the injected decorator, so the methods can be called in
 * any order.
 */
package com.drarenor.athena.dao.mongodao.asset;

import com.drarenor.athena.dto.asset.AssetInfoDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.mongodb.domain.application.AssetDefinition;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class AssetMongoDao {

    /**
     * Every read, write, count and delete in this class goes through this injected decorator;
     * nothing here talks to MongoDB directly.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void save(Asset asset) {
        mongoPrimaryRepositoryDecorator.save(asset);
    }

    /**
     * Matches on the business assetId, not the document _id. If several records share the assetId,
     * for example one per branch or version, only one of them comes back.
     */
    public Asset findOne(String assetId) {
        Query query = new Query(Criteria.where("assetId").is(assetId));

        return mongoPrimaryRepositoryDecorator.findOne(query, Asset.class);
    }

    public List<Asset> findByApplication(String application) {
        Query query = new Query(Criteria.where("application").is(application));

        return mongoPrimaryRepositoryDecorator.find(query,Asset.class);
    }

    public List<Asset> findByAssetIds(List<String> assetIds) {
        Query query = new Query(Criteria.where("assetId").in(assetIds));
        return mongoPrimaryRepositoryDecorator.find(query,Asset.class);
    }

    public void delete(String assetId) {
        Query query = new Query(Criteria.where("assetId").is(assetId));
        mongoPrimaryRepositoryDecorator.delete(query, Asset.class);
    }

    /**
     * All four fields are matched with equality, including null values from the DTO. Unlike the
     * selectBy and deleteBy variants further down, an empty adpVersion is not dropped here.
     */
    public Asset selectByApplicationAndCodeAndSourceBranchAndAdpVersion(AssetInfoDto assetInfoDto) {
        Criteria criteria = Criteria.where("application").is(assetInfoDto.getApplication())
                .and("code").is(assetInfoDto.getCode())
                .and("sourceBranch").is(assetInfoDto.getSourceBranch())
                .and("adpVersion").is(assetInfoDto.getAdpVersion());
        return mongoPrimaryRepositoryDecorator.findOne(new Query(criteria),Asset.class);
    }

    public void insert(Asset asset) {
        mongoPrimaryRepositoryDecorator.insert(asset);
    }

    public void delete(Asset asset) {
        mongoPrimaryRepositoryDecorator.delete(asset);
    }
    public List<Asset> selectByCodeAndApplication(String code, String application) {
        Criteria criteria = Criteria.where("application").is(application)
                .and("code").is(code);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Asset.class);
    }

    public List<Asset> selectByAssetId(String assetId) {
        Criteria criteria = Criteria.where("assetId").is(assetId);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Asset.class);
    }

    public Asset selectByAssetIdAndSourceBranchAndAdpVersion(String assetId, String sourceBranch, String adpVersion) {
        Criteria criteria = Criteria.where("assetId").is(assetId)
                .and("sourceBranch").is(sourceBranch)
                .and("adpVersion").is(adpVersion);
        return mongoPrimaryRepositoryDecorator.findOne(new Query(criteria),Asset.class);
    }

    /**
     * Only records of this assetId whose adpStatus is "effect" are moved back to "draft", and each
     * of them is stamped with the current time and the editor. Because updateMulti is used, every
     * matching version changes, not just the first one. Records that are already drafts keep their
     * old editDate.
     */
    public void updateDraftAdpStatusByAssetId(String editBy, String assetId) {
        Update update = new Update();
        update.set("adpStatus","draft");
        update.set("editDate",new Date());
        update.set("editBy",editBy);
        Criteria criteria = Criteria.where("assetId").is(assetId).and("adpStatus").is("effect");
        mongoPrimaryRepositoryDecorator.updateMulti(new Query(criteria), update, Asset.class);
    }

    public Asset selectEffectByAssetId(String assetId) {
        Criteria criteria = Criteria.where("assetId").is(assetId)
                .and("adpStatus").is("effect");
        return mongoPrimaryRepositoryDecorator.findOne(new Query(criteria),Asset.class);
    }

    /**
     * An empty collection gives an $in with no values, which in MongoDB matches no document, so
     * the result is empty.
     */
    public List<Asset> selectEffectByAssetIds(Collection<String> assetIds) {
        Criteria criteria = Criteria.where("assetId").in(assetIds)
                .and("adpStatus").is("effect");
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Asset.class);
    }

    /**
     * The projection leaves out businessData and content, so the returned Assets do not have those
     * fields filled in. Callers that need the full document should use selectByIds.
     */
    public List<Asset> selectBasicInfoByObjectId(List<String> objIds) {
        Criteria criteria=Criteria.where("_id").in(objIds);
        Query query=new Query(criteria);
        query.fields().exclude("businessData","content");
        return mongoPrimaryRepositoryDecorator.find(query,Asset.class);
    }

    public Asset selectByObjectId(String objId) {
        Criteria criteria=Criteria.where("_id").is(objId);
        Query query=new Query(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query,Asset.class);
    }

    /**
     * adpVersion is only added to the filter when it is non-empty. With code "c", application "a",
     * branch "dev" and adpVersion "" or null, every version of c on dev is returned.
     */
    public List<Asset> selectByCodeAndApplicationAndSourceBranchAndAdpVersion(AssetInfoDto assetInfoDto) {
        Criteria criteria = Criteria.where("code").is(assetInfoDto.getCode())
                .and("application").is(assetInfoDto.getApplication())
                .and("sourceBranch").is(assetInfoDto.getSourceBranch());
        if(StringUtils.isNotEmpty(assetInfoDto.getAdpVersion())){
            criteria.and("adpVersion").is(assetInfoDto.getAdpVersion());
        }
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria), Asset.class);
    }

    /**
     * Uses the same optional-adpVersion rule as the select above. An empty or null adpVersion
     * therefore deletes every version for the code, application and branch, not a single one.
     */
    public void deleteByCodeAndApplicationAndSourceBranchAndAdpVersion(AssetInfoDto assetInfoDto) {
        Criteria criteria = Criteria.where("code").is(assetInfoDto.getCode())
                .and("application").is(assetInfoDto.getApplication())
                .and("sourceBranch").is(assetInfoDto.getSourceBranch());
        if(StringUtils.isNotEmpty(assetInfoDto.getAdpVersion())){
            criteria.and("adpVersion").is(assetInfoDto.getAdpVersion());
        }
        mongoPrimaryRepositoryDecorator.delete(new Query(criteria), Asset.class);
    }

    /**
     * Sorting by adpVersion in descending order and limiting to one returns the record with the
     * highest adpVersion under MongoDB's ordering for that field's stored type.
     */
    public Asset selectLatestVersionByAssetIdAndSourceBranchAndApplication(String assetId, String branch, String application) {
        Criteria criteria =
                Criteria.where("assetId").is(assetId)
                .and("application").is(application)
                .and("sourceBranch").is(branch);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC, "adpVersion"));
        query.limit(1);
        return mongoPrimaryRepositoryDecorator.findOne(query,Asset.class);
    }

    /**
     * Only assetId (plus _id, which MongoDB includes by default) is projected, so the other fields
     * of the returned Asset are not filled in. Any record with the code and application will do,
     * since records sharing them are read as sharing one assetId.
     */
    public Asset selectAssetIdByCodeAndApplication(String code, String application) {
        Criteria criteria = Criteria.where("application").is(application)
                .and("code").is(code);
        Query query=new Query(criteria);
        query.fields().include("assetId");
        query.limit(1);
        return mongoPrimaryRepositoryDecorator.findOne(query,Asset.class);
    }

    /**
     * Both filters are optional and are skipped when empty or null. With only the application set,
     * every asset of that application on every branch and version is returned.
     */
    public List<Asset> selectByApplicationAndAdpVersionAndBranch(String application,String adpVersion,String branch) {
        Criteria criteria = Criteria.where("application").is(application);
        if(StringUtils.isNotEmpty(adpVersion)){
            criteria.and("adpVersion").is(adpVersion);
        }
        if(StringUtils.isNotEmpty(branch)){
            criteria.and("sourceBranch").is(branch);
        }
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Asset.class);
    }

    /**
     * Each returned Asset is mapped to its object id. The result has one entry per document in the
     * collection.
     */
    public List<String> selectAllId() {
        Query query = new Query();
        query.fields().include("_id");
        return mongoPrimaryRepositoryDecorator.find(new Query(),Asset.class).stream().map(Asset::getObjectId).collect(Collectors.toList());
    }

    /**
     * Counts the records whose adpStatus equals the RUN_STATE code. The other "effect" queries
     * compare against the literal "effect" instead.
     */
    public Long selectEffectCount(List<String> assetIds) {
        Criteria criteria = Criteria.where("assetId").in(assetIds).and("adpStatus").is(VersionStatusEnum.RUN_STATE.getCode());
        return mongoPrimaryRepositoryDecorator.count(new Query(criteria), Asset.class);
    }

    /**
     * Returns the subset of the given assetIds that exist in the collection. An id with many
     * versions appears once because the results are collected into a Set, and ids with no record
     * are absent.
     */
    public Set<String> selectExistAssetId(List<String> assetIds) {
        Criteria criteria = Criteria.where("assetId").in(assetIds);
        Query query=new Query(criteria);
        query.fields().include("assetId");
        return mongoPrimaryRepositoryDecorator.find(query,Asset.class).stream().map(Asset::getAssetId).collect(Collectors.toSet());
    }

    /**
     * The branch is fixed to "develop" and there is no sort. If several develop records share the
     * assetId, which one is returned is not determined by this query.
     */
    public Asset selectLastOneNew(String assetId) {
        Criteria criteria = Criteria.where("assetId").is(assetId).and("sourceBranch").is("develop");
        Query queryNew=new Query(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(queryNew,Asset.class);
    }

    public List<Asset> selectByApplicationAndBranch(String application,String branch) {
        Criteria criteria = Criteria.where("application").is(application).and("sourceBranch").is(branch);
        Query queryNew=new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(queryNew,Asset.class);
    }

    public void insertAll(List<Asset> assetList) {
        mongoPrimaryRepositoryDecorator.insertAll(assetList);
    }

    /**
     * Removes every record of the application on the given branch, across all versions and
     * statuses.
     */
    public void deleteByApplicationAndBranch(String application, String branch) {
        Criteria criteria = Criteria.where("application").is(application).and("sourceBranch").is(branch);
        Query queryNew=new Query(criteria);
        mongoPrimaryRepositoryDecorator.remove(queryNew, Asset.class);
    }

    /**
     * Every asset of this application and type is set to "draft", whatever its current status.
     * Unlike updateDraftAdpStatusByAssetId, editDate and editBy are left unchanged.
     */
    public void updateDraftByApplicationAndType(String application, AssetDefinition.AssetTypeEnum assetTypeEnum) {
        Criteria criteria = Criteria.where("application").is(application).and("type").is(assetTypeEnum.getCode());
        Update update = new Update();
        update.set("adpStatus","draft");
        mongoPrimaryRepositoryDecorator.updateMulti(new Query(criteria),update,Asset.class);
    }

    /**
     * Only assetId, adpVersion and adpRemarkNumber (plus _id) are loaded, which keeps the version
     * listing light.
     */
    public List<Asset> selectEffectVersionByAssetIds(List<String> assetIds) {
        Criteria criteria = Criteria.where("assetId").in(assetIds)
                .and("adpStatus").is("effect");
        Query tempQuery = new Query(criteria);
        tempQuery.fields().include("assetId", "adpVersion", "adpRemarkNumber");
        return mongoPrimaryRepositoryDecorator.find(tempQuery, Asset.class);
    }

    public List<Asset> selectByIds(List<String> objIds) {
        Criteria criteria=Criteria.where("_id").in(objIds);
        Query query=new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,Asset.class);
    }

    public List<Asset> selectBasicInfoByAssetId(String assetId) {
        Criteria criteria=Criteria.where("assetId").is(assetId);
        Query query=new Query(criteria);
        query.fields().exclude("businessData", "content");
        return mongoPrimaryRepositoryDecorator.find(query,Asset.class);
    }

    /**
     * Returns every version and branch of the given assets, projected to their version fields and
     * ordered by _id in descending order.
     */
    public List<Asset> selectVersionInfo(List<String> assetIds) {
        Criteria criteria=Criteria.where("assetId").in(assetIds);
        Query query=new Query(criteria);
        Field fields = query.fields();
        fields.include("assetId");
        fields.include("adpVersion");
        fields.include("sourceBranch");
        fields.include("adpRemarkNumber");
        query.with(Sort.by(Sort.Direction.DESC,"_id"));
        return mongoPrimaryRepositoryDecorator.find(query,Asset.class);
    }

    /**
     * Combines three filters: membership in the id list, the branch, and the RUN_STATE status
     * code.
     */
    public List<Asset> findByAssetIdsAndBranch(List<String> assetIds,String branch) {
        Criteria criteria=Criteria.where("assetId").in(assetIds).and("sourceBranch").is(branch).and("adpStatus").is(VersionStatusEnum.RUN_STATE.getCode());
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,Asset.class);
    }
}
