/*
 * Builds Spring Data MongoDB criteria over asset definition documents and runs them through one
 * injected repository decorator. Lookups by id, code, application or type use a single criteria.
 * Paged lists come as count/select pairs that build the same criteria, so a total and its page
 * agree. Two private builders supply the shared filters: buildAdvancedCondition turns the
 * request's advanced parameters or keyword into a criterion, and buildPageCondition wraps it with
 * open-range, status and type rules. Pages use skip and limit with a fixed sort on _id, and the
 * decorator must be injected before any method runs.
 */
package com.drarenor.athena.dao.mongodao.asset;

import com.drarenor.athena.dto.PageReqCondition;
import com.drarenor.athena.dto.asset.UseAssetListReqDto;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.domain.application.AssetDefinition;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class AssetDefinitionMongoDao {

    /**
     * Set once through the autowired setter below; every query in this class goes through it.
     */
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    public void setMongoPrimaryRepositoryDecorator(MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator) {
        this.mongoPrimaryRepositoryDecorator = mongoPrimaryRepositoryDecorator;
    }

    /**
     * Both code and application must match; the parameters come code first, then application.
     */
    public AssetDefinition selectByApplicationAndCode(String code,String application) {
        Criteria criteria = Criteria.where("code").is(code).and("application").is(application);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query,AssetDefinition.class);
    }

    public void insert(AssetDefinition assetDefinition) {
        mongoPrimaryRepositoryDecorator.insert(assetDefinition);
    }

    public AssetDefinition selectByAssetId(String assetId) {
        Criteria criteria = Criteria.where("assetId").is(assetId);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query,AssetDefinition.class);
    }

    /**
     * Sets the status, the editor and an edit time of now on each document whose assetId matches,
     * using updateMulti so that every document sharing that id is changed.
     */
    public void updateStatus(Integer status, String editBy, String assetId) {
        Update update = new Update();
        update.set("status",status);
        update.set("editDate",new Date());
        update.set("editBy",editBy);

        Criteria criteria = Criteria.where("assetId").is(assetId);
        mongoPrimaryRepositoryDecorator.updateMulti(new Query(criteria),update, AssetDefinition.class);
    }

    public void save(AssetDefinition assetDefinition) {
        mongoPrimaryRepositoryDecorator.save(assetDefinition);
    }

    /**
     * Uses $in, so one query serves any number of ids; ids with no document simply do not appear
     * in the result.
     */
    public List<AssetDefinition> selectByAssetIds(Collection<String> assetIds) {
        Criteria criteria = Criteria.where("assetId").in(assetIds);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,AssetDefinition.class);
    }

    /**
     * Returns one page of the assets visible to the tenant. Pages are numbered from 1, so pageNum
     * 3 with pageSize 10 skips 20 documents and returns at most 10.
     */
    public List<AssetDefinition> selectPagination(PageReqCondition<String> pageReqCondition, String tenantId, String type) {
        Criteria criteria = buildPageCondition(pageReqCondition, tenantId, type);

        Query query = new Query(criteria);
        query.limit(pageReqCondition.getPageSize());
        query.skip( (pageReqCondition.getPageNum() - 1) * pageReqCondition.getPageSize());
        // A fixed descending sort on _id gives skip and limit a stable order, so consecutive pages
        // neither overlap nor drop documents.
        query.with(Sort.by(Sort.Direction.DESC,"_id"));

        return mongoPrimaryRepositoryDecorator.find(query,AssetDefinition.class);
    }

    /**
     * Uses the same criteria as selectPagination but no paging, so it gives the total that goes
     * with a page.
     */
    public Long countPagination(PageReqCondition<String> pageReqCondition, String tenantId,String type) {
        Criteria criteria = buildPageCondition(pageReqCondition, tenantId, type);

        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.count(query,AssetDefinition.class);
    }

    /**
     * Scopes to one application and, when type is non-null, to one type, joined with $and to any
     * advanced or keyword criteria.
     */
    public Long countApplicationPagination(PageReqCondition<String> pageReqCondition,String appCode,String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);
        if (criteria == null) {
            criteria = Criteria.where("application").is(appCode);
            if (type != null) {
                criteria = criteria.and("type").is(type);
            }
        } else {
            List<Criteria> criteriaList = new ArrayList<>();
            criteriaList.add(criteria);
            criteriaList.add(Criteria.where("application").is(appCode));
            if (type != null) {
                criteriaList.add(Criteria.where("type").is(type));
            }
            // Each part stays its own Criteria under $and, so keys already used by the advanced
            // criteria cannot collide with application or type.
            criteria = new Criteria().andOperator(criteriaList);
        }
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.count(query,AssetDefinition.class);
    }

    /**
     * Applies the same application scope as countApplicationPagination but returns one page. In
     * the branch with advanced criteria, the type filter is added only when type is non-empty.
     */
    public List<AssetDefinition> selectApplicationPagination(PageReqCondition<String> pageReqCondition, String appCode,String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);
        if(criteria==null){
            criteria = Criteria.where("application").is(appCode);
            if(type!=null){
                criteria = criteria.and("type").is(type);
            }
        }else{
            Criteria appCriteria = Criteria.where("application").is(appCode);
            if (!StringUtils.isEmpty(type)) {
                // The return value is not kept; the type condition reaches appCriteria through the
                // criteria chain that and() extends.
                appCriteria.and("type").is(type);
            }

            criteria = new Criteria().andOperator(appCriteria,criteria);
        }

        Query query = new Query(criteria);
        query.limit(pageReqCondition.getPageSize());
        query.skip( (pageReqCondition.getPageNum() - 1) * pageReqCondition.getPageSize());
        query.with(Sort.by(Sort.Direction.DESC,"_id"));

        return mongoPrimaryRepositoryDecorator.find(query,AssetDefinition.class);
    }

    /**
     * Visibility rule: openRange 'all'; or 'curTenant' owned by tenantId through adpTenantId; or
     * 'tenant' with tenantId listed in tenantInfos. Status 1, the type when given and any advanced
     * criteria are then added under one $and. For tenant T1, an asset with 'tenant' and
     * tenantInfos [T1, T2] passes, while a 'curTenant' asset owned by T2 does not.
     */
    @Nullable
    private Criteria buildPageCondition(PageReqCondition<String> pageReqCondition, String tenantId, String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);

        Criteria rangeCriteria = new Criteria();
        //可用范围：全部
        Criteria allCriteria = Criteria.where("openRange").is("all");
        //可用范围：当前应用所属租户
        Criteria curTenantCriteria = Criteria.where("openRange").is("curTenant").and("adpTenantId").is(tenantId);

        //可用范围：指定租户，需匹配
        Criteria tenantCriteria = Criteria.where("openRange").is("tenant").and("tenantInfos.tenantId").in(tenantId);

        rangeCriteria.orOperator(tenantCriteria,allCriteria,curTenantCriteria);
        List<Criteria> criteriaList = new ArrayList<>();
        criteriaList.add(rangeCriteria);

        criteriaList.add(Criteria.where("status").is(1));
        if (type != null) {
            criteriaList.add(Criteria.where("type").is(type));
        }

        // Both branches AND the same list. The advanced criteria, when present, is just one more
        // member, so its own $or stays apart from the range $or instead of clashing in one
        // document.
        if (criteria == null) {
            criteria = new Criteria();
            criteria.andOperator(criteriaList);
        } else {
            criteriaList.add(criteria);
            criteria = new Criteria().andOperator(criteriaList);
        }
        return criteria;
    }

    /**
     * Returns null when neither the advanced parameters nor a keyword yields a filter; callers use
     * that null to choose a plain criteria over an $and wrapper.
     */
    @Nullable
    private Criteria buildAdvancedCondition(PageReqCondition<String> pageReqCondition) {
        Criteria criteria = null;
        if (pageReqCondition.getAdvancedQueryParams() != null) {
            Criteria adVancedCriteria = pageReqCondition.getAdvancedQueryParams().buildCriteria();
            // Advanced parameters take precedence; the keyword below is used only when they
            // produce nothing.
            if (adVancedCriteria != null) {
                criteria = adVancedCriteria;
            }
        }
        if (criteria == null && StringUtils.isNotEmpty(pageReqCondition.getCondition())) {
            // Pattern.quote makes the keyword literal, and the .* on both sides turns it into a
            // case-insensitive substring match. So 'a.b' matches 'XA.BY' but not 'axb'.
            Pattern pattern = Pattern.compile(".*" + Pattern.quote(pageReqCondition.getCondition()) + ".*", Pattern.CASE_INSENSITIVE);
            criteria = new Criteria();
            // A hit in any one of the four text fields is enough.
            criteria.orOperator(Criteria.where("assetId").regex(pattern)
                    , Criteria.where("code").regex(pattern)
                    , Criteria.where("assetName").regex(pattern)
                    , Criteria.where("assetDesc").regex(pattern)
            );
        }
        return criteria;
    }

    /**
     * Available assets of one application and one type, returned as bare ids. The projection
     * leaves only assetId filled, which is all the mapping reads.
     */
    public List<String> selectAssetIdAvailableStatusByApplication(String appCode, String type) {
        Criteria criteria = Criteria.where("application").is(appCode).and("status").is(AssetDefinition.AVAILABLE_STATUS)
                .and("type").is(type);
        Query query = new Query(criteria);
        query.fields().include("assetId");
        return mongoPrimaryRepositoryDecorator.find(query,AssetDefinition.class).stream().map(AssetDefinition::getAssetId).collect(Collectors.toList());
    }

    /**
     * Counts assets of the given type owned by tenantId through adpTenantId, narrowed by any
     * advanced criteria.
     */
    public Long countSameTenantDtdAsset(PageReqCondition<String> pageReqCondition, String tenantId, String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);
        if(criteria==null){
            criteria = Criteria.where("adpTenantId").is(tenantId).and("type").is(type);
        }else{
            criteria = new Criteria().andOperator(Criteria.where("adpTenantId").is(tenantId)
                    ,Criteria.where("type").is(type)
                    ,criteria);
        }

        Query query = new Query(criteria);
        query.limit(pageReqCondition.getPageSize());
        query.skip( (pageReqCondition.getPageNum() - 1) * pageReqCondition.getPageSize());
        query.with(Sort.by(Sort.Direction.ASC,"_id"));

        // The count runs on a fresh Query with the same criteria, so it totals every match rather
        // than one page.
        return mongoPrimaryRepositoryDecorator.count(new Query(criteria),AssetDefinition.class);
    }

    /**
     * Returns one page of the same filter as countSameTenantDtdAsset, sorted by _id ascending.
     */
    public List<AssetDefinition> selectSameTenantDtdAsset(PageReqCondition<String> pageReqCondition, String tenantId, String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);
        if(criteria==null){
            criteria = Criteria.where("adpTenantId").is(tenantId).and("type").is(type);
        }else{
            criteria = new Criteria().andOperator(Criteria.where("adpTenantId").is(tenantId)
                    ,Criteria.where("type").is(type)
                    ,criteria);
        }

        Query query = new Query(criteria);
        query.limit(pageReqCondition.getPageSize());
        query.skip( (pageReqCondition.getPageNum() - 1) * pageReqCondition.getPageSize());
        query.with(Sort.by(Sort.Direction.ASC,"_id"));
        return mongoPrimaryRepositoryDecorator.find(query, AssetDefinition.class);
    }

    /**
     * Counts assets of the given type owned by other tenants that are either open to all or open
     * to listed tenants with tenantId among tenantInfos. The ne on adpTenantId in both
     * alternatives excludes the caller's own assets.
     */
    public Long countPlatformDtdAsset(PageReqCondition<String> pageReqCondition, String tenantId, String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);
        if(criteria==null){
            criteria = new Criteria().orOperator(
                    Criteria.where("adpTenantId").ne(tenantId).and("type").is(type).and("openRange").is("all")
                    , Criteria.where("adpTenantId").ne(tenantId).and("type").is(type).and("openRange").is("tenant").and("tenantInfos.tenantId").in(tenantId)
            );
        }else{
            Criteria openRangeCriteria = new Criteria().orOperator(
                    Criteria.where("adpTenantId").ne(tenantId).and("type").is(type).and("openRange").is("all")
                    , Criteria.where("adpTenantId").ne(tenantId).and("type").is(type).and("openRange").is("tenant").and("tenantInfos.tenantId").in(tenantId)
            );

            criteria = new Criteria().andOperator(
                    openRangeCriteria,
                    criteria);
        }

        Query query = new Query(criteria);
        query.limit(pageReqCondition.getPageSize());
        query.skip( (pageReqCondition.getPageNum() - 1) * pageReqCondition.getPageSize());
        query.with(Sort.by(Sort.Direction.ASC,"_id"));
        // As in countSameTenantDtdAsset, the count uses a fresh Query, so paging does not limit
        // the total.
        return mongoPrimaryRepositoryDecorator.count(new Query(criteria),AssetDefinition.class);
    }

    /**
     * Returns one page of the platform filter from countPlatformDtdAsset, ascending by _id.
     */
    public List<AssetDefinition> selectPlatformDtdAsset(PageReqCondition<String> pageReqCondition, String tenantId, String type) {
        Criteria criteria = buildAdvancedCondition(pageReqCondition);
        if(criteria==null){
            criteria = new Criteria().orOperator(
                    Criteria.where("adpTenantId").ne(tenantId).and("type").is(type).and("openRange").is("all")
                    , Criteria.where("adpTenantId").ne(tenantId).and("type").is(type).and("openRange").is("tenant").and("tenantInfos.tenantId").in(tenantId)
            );
        }else{
            Criteria openRangeCriteria = new Criteria().orOperator(
                    Criteria.where("adpTenantId").ne(tenantId).and("type").is(type).and("openRange").is("all")
                    , Criteria.where("adpTenantId").ne(tenantId).and("type").is(type).and("openRange").is("tenant").and("tenantInfos.tenantId").in(tenantId)
            );

            criteria = new Criteria().andOperator(
                    openRangeCriteria,
                    criteria);
        }

        Query query = new Query(criteria);
        query.limit(pageReqCondition.getPageSize());
        query.skip( (pageReqCondition.getPageNum() - 1) * pageReqCondition.getPageSize());
        query.with(Sort.by(Sort.Direction.ASC,"_id"));
        return mongoPrimaryRepositoryDecorator.find(query, AssetDefinition.class);
    }

    /**
     * The projection returns only assetId, code, type, assetName and application (plus _id); other
     * properties of the returned objects stay unset.
     */
    public List<AssetDefinition> selectBasicByApplicationAndCodes(String application,List<String> codes) {
        Criteria criteria = Criteria.where("code").in(codes).and("application").is(application);
        Query query = new Query(criteria);
        query.fields().include("assetId","code","type","assetName","application");
        return mongoPrimaryRepositoryDecorator.find(query, AssetDefinition.class);
    }

    /**
     * Both conditions must hold: the id is among assetIds and the status equals the given value.
     */
    public List<AssetDefinition> selectByAssetIdsAndStatus(List<String> assetIds, Integer status) {
        Criteria criteria = Criteria.where("assetId").in(assetIds).and("status").is(status);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,AssetDefinition.class);
    }

    /**
     * Totals the filter from buildAppUserAssetListCondition without paging, to go with
     * selectAppUseAssetList.
     */
    public Long countAppUseAssetList(PageReqCondition<UseAssetListReqDto> pageReqCondition) {
        UseAssetListReqDto condition = pageReqCondition.getCondition();
        List<Criteria> criteriaList = buildAppUserAssetListCondition(condition);
        Query query = new Query(new Criteria().andOperator(criteriaList));
        return mongoPrimaryRepositoryDecorator.count(query,AssetDefinition.class);
    }

    /**
     * Returns one page of the same filter, newest _id first; pageNum 2 with pageSize 20 skips 20.
     */
    public List<AssetDefinition> selectAppUseAssetList(PageReqCondition<UseAssetListReqDto> pageReqCondition) {
        UseAssetListReqDto condition = pageReqCondition.getCondition();
        List<Criteria> criteriaList = buildAppUserAssetListCondition(condition);
        Query query = new Query(new Criteria().andOperator(criteriaList));
        query.with(Sort.by(Sort.Direction.DESC,"_id"));
        query.limit(pageReqCondition.getPageSize());
        query.skip( (pageReqCondition.getPageNum() - 1) * pageReqCondition.getPageSize());
        return mongoPrimaryRepositoryDecorator.find(query, AssetDefinition.class);
    }

    /**
     * Callers AND every criterion in the list. The list always holds available status and
     * canReference-or-canCopy. Depending on the request it also holds a type filter unless the
     * type is 'ALL', one range alternative, explicit copy or reference flags, and a keyword match.
     */
    @NotNull
    private static List<Criteria> buildAppUserAssetListCondition(UseAssetListReqDto condition) {
        List<Criteria> criteriaList = new ArrayList<>();
        //状态启用
        Criteria statusCriteria = new Criteria();
        statusCriteria.and("status").is(AssetDefinition.AVAILABLE_STATUS);

        Criteria referenceOrCopyCriteria = new Criteria();
        referenceOrCopyCriteria.orOperator(Criteria.where("canReference").is(true),Criteria.where("canCopy").is(true));
        criteriaList.add(statusCriteria);
        criteriaList.add(referenceOrCopyCriteria);

        // Precondition: type must be non-null, since equals is called on it; 'ALL' disables the
        // type filter.
        if(!condition.getType().equals("ALL")){
            Criteria criteria = new Criteria();
            criteria.and("type").is(condition.getType());
            criteriaList.add(criteria);
        }

        // The tenant is taken from the current thread's token, so this must run where a token
        // tenant is set; a null here would fail at getTenantId.
        IamTenantInfo curTokenTenant = CurThreadInfoUtils.getCurTokenTenant();
        // Current-tenant range: assets owned by the caller's tenant under any of the three
        // openRange values. Otherwise: assets of other tenants that are open to all, or that list
        // the caller's tenant in tenantInfos.
        if(condition.getRange().equals(UseAssetListReqDto.CUR_TENANT_RANGE)){
            Criteria criteria = new Criteria();
            // The criterion is added before orOperator fills it; the list holds the same object,
            // so the later change still reaches the query.
            criteriaList.add(criteria);
            criteria.orOperator(Criteria.where("adpTenantId").is(curTokenTenant.getTenantId()).and("openRange").is("all"),
                    Criteria.where("openRange").is("tenant").and("adpTenantId").is(curTokenTenant.getTenantId()),
                    Criteria.where("openRange").is("curTenant").and("adpTenantId").is(curTokenTenant.getTenantId()));
        }else{
            Criteria criteria = new Criteria();
            criteriaList.add(criteria);
            criteria.orOperator(Criteria.where("adpTenantId").ne(curTokenTenant.getTenantId()).and("openRange").is("all"),
                    Criteria.where("openRange").is("tenant").and("tenantInfos.tenantId").in(curTokenTenant.getTenantId()).and("adpTenantId").ne(curTokenTenant.getTenantId())
                    );
        }

        // Only an explicit TRUE narrows the result; null or false leaves copy and reference
        // limited only by the either-or above.
        if (Boolean.TRUE.equals(condition.getCanCopy())) {
            Criteria criteria = new Criteria();
            criteriaList.add(criteria);
            criteria.and("canCopy").is(true);
        }

        if (Boolean.TRUE.equals(condition.getCanReference())) {
            Criteria criteria = new Criteria();
            criteriaList.add(criteria);
            criteria.and("canReference").is(true);
        }

        // Uses the same literal, case-insensitive substring match as buildAdvancedCondition, but
        // over publisherName instead of code.
        if (StringUtils.isNotEmpty(condition.getSearchContent())) {
            Pattern pattern = Pattern.compile(".*" + Pattern.quote(condition.getSearchContent()) + ".*", Pattern.CASE_INSENSITIVE);
            Criteria criteria = new Criteria();
            criteriaList.add(criteria);
            criteria.orOperator(Criteria.where("assetId").regex(pattern)
                    , Criteria.where("assetName").regex(pattern)
                    , Criteria.where("assetDesc").regex(pattern)
                    , Criteria.where("publisherName").regex(pattern));
        }
        return criteriaList;
    }

    public AssetDefinition selectByCodeAndType(String code, String type) {
        Criteria criteria = Criteria.where("code").is(code).and("type").is(type);
        return mongoPrimaryRepositoryDecorator.findOne(new Query(criteria),AssetDefinition.class);
    }

    /**
     * codes is a raw Collection passed directly to $in, so an empty collection matches nothing.
     */
    public List<AssetDefinition> selectByCodesAndType(Collection codes, String type) {
        Criteria criteria = Criteria.where("code").in(codes).and("type").is(type);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),AssetDefinition.class);
    }

    /**
     * An empty criteria matches every document; the projection keeps only assetId before the
     * mapping to a list of ids.
     */
    public List<String> selectAllAssetId() {
        Criteria criteria = new Criteria();
        Query query = new Query(criteria);
        query.fields().include("assetId");
        return mongoPrimaryRepositoryDecorator.find(query,AssetDefinition.class).stream().map(AssetDefinition::getAssetId).collect(Collectors.toList());
    }
}
