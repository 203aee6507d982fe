/*
 * Reads, counts and deletes asset relation documents in MongoDB, sending every operation through
 * the injected decorator. Queries match combinations of assetId, application, userBranch,
 * adpVersion, type and bizType, and some methods fix type to "ref" or bizType to "DTD". The
 * paginated pair builds a filter from advanced parameters or a keyword on assetId, ANDs it with
 * the application/type/bizType filter, then groups by assetId so each asset counts once.
 * selectCountPagination and selectPagination build the same filter, so they should get the same
 * arguments for the total to match the pages.
 */
package com.drarenor.athena.dao.mongodao.asset;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.PageReqCondition;
import com.drarenor.athena.dto.asset.AssetRelationInfoDto;
import com.drarenor.athena.mongodb.domain.application.AssetDefinition;
import com.drarenor.athena.mongodb.domain.application.AssetRelation;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Slf4j
@Repository
public class AssetRelationMongoDao {
    /**
     * Injected by Spring and shared by every method; the class keeps no other state.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void save(AssetRelation assetRelation) {
        mongoPrimaryRepositoryDecorator.save(assetRelation);
    }

    /**
     * Matches every type, bizType, branch and version of the asset within the application.
     */
    public List<AssetRelation> find(String assetId,String application) {
        Query query = new Query(Criteria.where("assetId").is(assetId)
                .and("application").is(application));
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }

    public List<AssetRelation> findByApplication(String application) {
        Query query = new Query(Criteria.where("application").is(application).and("bizType").is("DTD"));
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }

    /**
     * Narrower than findByApplication: it adds type "ref" to the same application and "DTD"
     * filter.
     */
    public List<AssetRelation> findByRefApplication(String application) {
        Query query = new Query(Criteria.where("application").is(application).and("type").is("ref").and("bizType").is("DTD"));
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }

    @Deprecated
    public void delete(String assetId, String application, String type) {
        // Removes every matching relation across all branches and versions.
        Query query = new Query(Criteria.where("assetId").is(assetId)
                .and("application").is(application).and("type").is(type));
        mongoPrimaryRepositoryDecorator.delete(query, AssetRelation.class);
    }

    /**
     * A null field in the DTO becomes an is(null) clause, which in MongoDB matches documents where
     * that field is null or missing.
     */
    public AssetRelation selectByAssetIdAndAdpVersionAndUserBranchAndApplication(AssetRelationInfoDto assetRelationInfoDto) {
        Criteria criteria = Criteria.where("assetId").is(assetRelationInfoDto.getAssetId())
                .and("application").is(assetRelationInfoDto.getApplication())
                .and("userBranch").is(assetRelationInfoDto.getUserBranch())
                .and("adpVersion").is(assetRelationInfoDto.getAdpVersion());
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query, AssetRelation.class);
    }

    public void insert(AssetRelation assetRelation) {
        mongoPrimaryRepositoryDecorator.insert(assetRelation);
    }

    /**
     * Clears the whole application/branch/version set, whatever its assetId or type.
     */
    public void delete(AssetRelationInfoDto assetRelationInfoDto) {
        Criteria criteria = Criteria.where("application").is(assetRelationInfoDto.getApplication())
                .and("userBranch").is(assetRelationInfoDto.getUserBranch())
                .and("adpVersion").is(assetRelationInfoDto.getAdpVersion());
        Query query = new Query(criteria);
        mongoPrimaryRepositoryDecorator.delete(query,AssetRelation.class);
    }

    public List<AssetRelation> select(AssetRelationInfoDto assetRelationInfoDto, AssetDefinition.AssetTypeEnum assetTypeEnum) {
        Criteria criteria = Criteria.where("application").is(assetRelationInfoDto.getApplication())
                .and("bizType").is(assetTypeEnum.getCode()).and("type").is("ref");
        // Each optional filter is skipped when its value is null or empty. For example, userBranch
        // "" and adpVersion "1.0" add only the adpVersion clause. The result of and() need not be
        // reassigned, because the new clause joins the same criteria chain.
        if(StringUtils.isNotEmpty(assetRelationInfoDto.getUserBranch())){
            criteria.and("userBranch").is(assetRelationInfoDto.getUserBranch());
        }
        if(StringUtils.isNotEmpty(assetRelationInfoDto.getAdpVersion())){
            criteria.and("adpVersion").is(assetRelationInfoDto.getAdpVersion());
        }
        if(StringUtils.isNotEmpty((assetRelationInfoDto.getAssetId()))){
            criteria.and("assetId").is(assetRelationInfoDto.getAssetId());
        }
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,AssetRelation.class);
    }

    /**
     * Counts raw documents, not distinct assets, so each branch, version and type of the asset
     * adds one.
     */
    public Long selectRefCountByAssetIdAndApplication(String assetId,String application) {
        Criteria criteria = Criteria.where("assetId").is(assetId).and("application").is(application);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.count(query, AssetRelation.class);
    }

    /**
     * An empty assetIds list makes the in clause match nothing, so nothing is deleted.
     */
    public void deleteByAssetIdsAndVersionAndBranchAndApp(List<String> assetIds,String adpVersion,String branch, String application) {
        Criteria criteria = Criteria.where("application").is(application)
                .and("userBranch").is(branch)
                .and("adpVersion").is(adpVersion)
                .and("assetId").in(assetIds);
        Query query = new Query(criteria);
        mongoPrimaryRepositoryDecorator.delete(query, AssetRelation.class);
    }

    public Collection<String> selectRefAppAppByAssetId(String assetId) {
        Criteria criteria = Criteria.where("assetId").is(assetId).and("type").is("ref");
        Query query = new Query(criteria);
        // Only application (and _id by default) is loaded, so other fields of the returned objects
        // are unset.
        query.fields().include("application");
        // Collecting into a set drops applications repeated across branches or versions; the set
        // has no defined order.
        return mongoPrimaryRepositoryDecorator.find(query,AssetRelation.class).stream()
                .map(AssetRelation::getApplication).collect(Collectors.toSet());
    }

    public List<AssetRelation> selectByAssetId(String assetId) {
        Criteria criteria = Criteria.where("assetId").is(assetId);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }

    public List<String> selectAssetIdByAppCode(String appCode, String type) {
        Criteria criteria = Criteria.where("application").is(appCode).and("bizType").is(type);
        Query query = new Query(criteria);
        // The list can repeat an assetId when the asset has relations in several branches or
        // versions.
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class)
                .stream().map(AssetRelation::getAssetId).collect(Collectors.toList());
    }

    public Long selectCountPagination(PageReqCondition<String> pageReqCondition, String appCode, String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);
        // With no keyword or advanced filter, the base application/"ref" filter is used alone.
        if(criteria == null){
            criteria = Criteria.where("application").is(appCode).and("type").is("ref");
            // An empty type leaves bizType unfiltered.
            if(!StringUtils.isEmpty(type)){
                criteria = criteria.and("bizType").is(type);
            }
        } else {
            Criteria criteria1 = Criteria.where("application").is(appCode).and("type").is("ref");
            if(!StringUtils.isEmpty(type)){
                criteria1 = criteria1.and("bizType").is(type);
            }
            // The filters are combined with andOperator rather than chained, so both may name the
            // same field without clashing.
            criteria = new Criteria().andOperator(criteria1, criteria);
        }

        final MatchOperation match = Aggregation.match(criteria);
        // Grouping by assetId and then counting gives the number of distinct assets. For example,
        // matches on assets A, A, B, C, C form 3 groups, so total is 3.
        Aggregation aggregation = Aggregation.newAggregation(
                match
                ,Aggregation.group("assetId")
                ,Aggregation.count().as("total"));
        AggregationResults<JSONObject> res = mongoPrimaryRepositoryDecorator.aggregate(aggregation, AssetRelation.class, JSONObject.class);
        // With no matches the count stage emits no document, so this returns 0 instead of failing
        // on get(0).
        if (CollectionUtils.isEmpty(res.getMappedResults())) {
            return 0L;
        }
        return res.getMappedResults().get(0).getInteger("total").longValue();
    }

    public List<AssetRelation> selectPagination(PageReqCondition<String> pageReqCondition, String appCode, String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);
        if(criteria == null){
            criteria = Criteria.where("application").is(appCode).and("type").is("ref");
            if(!StringUtils.isEmpty(type)){
                criteria = criteria.and("bizType").is(type);
            }
        } else {
            Criteria criteria1 = Criteria.where("application").is(appCode).and("type").is("ref");
            if(!StringUtils.isEmpty(type)){
                criteria1 = criteria1.and("bizType").is(type);
            }
            criteria = new Criteria().andOperator(criteria1, criteria);
        }
        Query query = new Query(criteria);
        query.limit(pageReqCondition.getPageSize());
        query.skip((pageReqCondition.getPageNum() - 1) * pageReqCondition.getPageSize());
        query.with(Sort.by(Sort.Direction.DESC,"_id"));

        final MatchOperation match = Aggregation.match(criteria);
        // Each group keeps the first whole document that reaches it as doc. After grouping, _id
        // holds the assetId, so pages are ordered by assetId descending. With pageNum 3 and
        // pageSize 10, the skip is 20 and at most 10 are returned, so pageNum starts at 1. Paging
        // after grouping keeps the pages consistent with selectCountPagination.
        Aggregation aggregation = Aggregation.newAggregation(
                match
                ,Aggregation.group("assetId").first(Aggregation.ROOT).as("doc")
                ,Aggregation.sort(Sort.by(Sort.Direction.DESC, "_id"))
                ,Aggregation.skip((pageReqCondition.getPageNum()-1) * pageReqCondition.getPageSize())
                ,Aggregation.limit(pageReqCondition.getPageSize()));

        // The collection is named directly here, and each result is read as a loose JSON object
        // holding the grouped doc.
        final AggregationResults<JSONObject> res = mongoPrimaryRepositoryDecorator.aggregate(aggregation, "assetRelation", JSONObject.class);

        final List<AssetRelation> result = res.getMappedResults().stream()
                .map(j -> {
                            // Puts the string form of _id under objectId, then round-trips the map
                            // through a JSON string into AssetRelation.
                            final Map doc = (Map) j.get("doc");
                            doc.put("objectId", doc.get("_id").toString());
                            return JSONObject.parseObject(JSONObject.toJSONString(doc), AssetRelation.class);
                        }
                ).collect(Collectors.toList());
        return result;
    }

    /**
     * Advanced query parameters take priority, and the keyword is used only when they yield no
     * criteria. Returns null when neither applies, and callers then use their base filter alone.
     */
    @Nullable
    private static Criteria buildAdvancedCondition(PageReqCondition<String> pageReqCondition) {
        Criteria criteria = null;
        //条件查询-高级查询
        if (pageReqCondition.getAdvancedQueryParams() != null) {
            final Criteria criteria1 = pageReqCondition.getAdvancedQueryParams().buildCriteria();
            if (criteria1 != null) {
                criteria = criteria1;
            }
        }
        if (criteria == null) {
            if (StringUtils.isNotEmpty(pageReqCondition.getCondition())) {
                // Pattern.quote makes the keyword literal and the surrounding .* make it a
                // case-insensitive substring test. For example, "a.b" matches "XA.BY" but not
                // "aXb".
                final Pattern pattern = Pattern.compile(".*" + Pattern.quote(pageReqCondition.getCondition()) + ".*", Pattern.CASE_INSENSITIVE);
                criteria = new Criteria();
                // An or with a single clause acts the same as that clause alone.
                criteria.orOperator(Criteria.where("assetId").regex(pattern));
            }
        }
        return criteria;
    }
    public AssetRelation selectByObjectId(String objectId) {
        // Looks up one relation by its document id.
        Criteria criteria = Criteria.where("_id").is(objectId);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query, AssetRelation.class);
    }

    public void deleteByObjectId(String objectId) {
        Criteria criteria = Criteria.where("_id").is(objectId);
        Query query = new Query(criteria);
        mongoPrimaryRepositoryDecorator.delete(query, AssetRelation.class);
    }

    /**
     * Returns every type, bizType and version for the application in that branch.
     */
    public List<AssetRelation> selectByApplicationAndBranch(String application, String userBranch) {
        Criteria criteria = Criteria.where("application").is(application)
                .and("userBranch").is(userBranch);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }

    /**
     * Inserts the list in one batch call to the decorator.
     */
    public void insertAll(List<AssetRelation> relations) {
        mongoPrimaryRepositoryDecorator.insertAll(relations);
    }

    /**
     * Deletes across every version and type of the application in that branch.
     */
    public void deleteByApplicationAndBranch(String application, String userBranch) {
        Criteria criteria = Criteria.where("application").is(application)
                .and("userBranch").is(userBranch);
        Query query = new Query(criteria);
        mongoPrimaryRepositoryDecorator.delete(query, AssetRelation.class);
    }
    /**
     * Returns one DTD relation of the application; which one is not defined when several match.
     */
    public AssetRelation findOneAssetRelation(String application) {
        Query query = new Query(Criteria.where("application").is(application).and("bizType").is("DTD"));
        return mongoPrimaryRepositoryDecorator.findOne(query, AssetRelation.class);
    }

    /**
     * Limited to "ref" relations but with any bizType.
     */
    public List<AssetRelation> selectByApplicationAndBranchAndVersion(String application,String adpVersion, String branch) {
        Criteria criteria = Criteria.where("application").is(application)
                .and("userBranch").is(branch)
                .and("adpVersion").is(adpVersion)
                .and("type").is("ref");
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }

    /**
     * Matches any application, branch or version.
     */
    public List<AssetRelation> selectByAssetIdAndType(String assetId,String type) {
        Criteria criteria = Criteria.where("assetId").is(assetId).and("type").is(type);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }

    /**
     * Same filter as the DTO overload; branchKey is matched against the userBranch field.
     */
    public AssetRelation selectByAssetIdAndAdpVersionAndUserBranchAndApplication(String assetId, String adpVersion, String branchKey, String appCode) {
        Criteria criteria = Criteria.where("assetId").is(assetId)
                .and("application").is(appCode)
                .and("userBranch").is(branchKey)
                .and("adpVersion").is(adpVersion);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query, AssetRelation.class);
    }

    /**
     * The parameters come in the order adpVersion, userBranch, application, which differs from the
     * related selectByApplicationAndBranchAndVersion.
     */
    public List<AssetRelation> selectByUserBranchAndAdpVersionAndApp(String adpVersion, String userBranch, String application) {
        Criteria criteria = Criteria.where("adpVersion").is(adpVersion)
                .and("userBranch").is(userBranch)
                .and("application").is(application);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }

    /**
     * Same filter as delete(AssetRelationInfoDto) but goes through the decorator's remove call.
     */
    public void deleteByAdpVersionAndBranchAndApplication(String adpVersion, String userBranch, String application) {
        Criteria criteria = Criteria.where("adpVersion").is(adpVersion)
                .and("userBranch").is(userBranch)
                .and("application").is(application);
        Query query = new Query(criteria);
        mongoPrimaryRepositoryDecorator.remove(query, AssetRelation.class);
    }

    public List<AssetRelation> findByApplicationAndAdpVersion(String application,String adpVersion) {
        // Combines all four fixed filters: application, bizType "DTD", adpVersion and type "ref".
        Query query = new Query(Criteria.where("application").is(application).and("bizType").is("DTD").and("adpVersion").is(adpVersion).and("type").is("ref"));
        return mongoPrimaryRepositoryDecorator.find(query, AssetRelation.class);
    }
}
