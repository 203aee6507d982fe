/*
 * Stores and queries Application documents through one shared MongoPrimaryRepositoryDecorator.
 * Most methods build a fresh Spring Data Criteria query on fields such as code, tenantId,
 * individual, appType and deleteStatus, then hand it to the decorator's find, findOne or count.
 * Some add an _id sort, paging or a field projection first. The individual flag splits the
 * records: is(true) selects individual apps, while ne(true) selects the rest, including documents
 * that lack the field. Only selectDistinctByType uses an aggregation pipeline, and only
 * selectByPage changes a Query passed in by the caller.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Slf4j
@Repository
public class ApplicationMongoDao {

    /**
     * The only collaborator; no method keeps any other state, so calls need no particular order.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Looks up through QueryUtils.findByCode, whereas selectByCode builds its own equality
     * criterion on the code field; findOne yields a single document, so when codes repeat only one
     * is seen.
     */
    public Application getApplication(String code){
        return mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(code),Application.class);
    }
    public Application getApplication(Query query){
        return mongoPrimaryRepositoryDecorator.findOne(query,Application.class);
    }

    public List<Application> getApplications(Query query){
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    /**
     * MongoDB $in with an empty collection matches nothing, so an empty argument gives an empty
     * list rather than every application.
     */
    public List<Application> selectByCodes(Collection<String> applicationCode) {
        Criteria criteria  = Criteria.where("code").in(applicationCode);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    /**
     * Combines $in and $nin on the same field, so a code must be in the first collection and
     * absent from the second: codes {A,B,C} excluding {B} return only A and C documents.
     */
    public List<Application> selectByCodesExcludeTargetAppCodes(Collection<String> applicationCode, Collection<String> excludeCodes) {
        Criteria criteria = Criteria.where("code").in(applicationCode).nin(excludeCodes);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, Application.class);
    }

    /**
     * Mutates the caller's Query. With both values present, PageRequest.of gives skip
     * pageNum*pageSize and limit pageSize, so pageNum 2 with pageSize 10 skips 20 and returns up
     * to 10. If either value is null, every match is returned. PageRequest.of rejects a negative
     * page or a size below one. Reusing the same Query afterwards, for example for
     * queryCountByQuery, carries this skip, limit and sort along.
     */
    public List<Application> selectByPage(Query query, Integer pageNum, Integer pageSize) {
        if(pageNum != null && pageSize != null) {
            Pageable pageable = PageRequest.of(pageNum,pageSize);
            query.with(pageable);
        }
        // A fixed _id order keeps consecutive pages from overlapping or skipping documents.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    public Long queryCountByQuery(Query query) {
        return mongoPrimaryRepositoryDecorator.count(query,Application.class);
    }

    public void saveNotSetEdit(Application application){
        mongoPrimaryRepositoryDecorator.saveNotSetEdit(application);
    }

    /**
     * Projects only code (plus _id by default), so the returned objects serve only for their
     * codes, and collecting into a Set drops repeated codes. A null flag matches documents where
     * commonApp is null or missing.
     */
    public Set<String> selectApplicationCodeByCommonApp(Boolean isCommonApp) {
        Criteria criteria = Criteria.where("commonApp").is(isCommonApp);
        Query query = new Query(criteria);
        Field fields = query.fields();
        fields.include("code");
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        return applications.stream().map(Application::getCode).collect(Collectors.toSet());
    }

    public Application selectByCode(String code) {
        Query query = new Query();
        Criteria criteria = Criteria.where("code").is(code);
        query.addCriteria(criteria);
        return mongoPrimaryRepositoryDecorator.findOne(query,Application.class);
    }

    public List<Application> selectByCategory(String category){
        Query query = new Query();
        Criteria criteria = Criteria.where("category").is(category);
        query.addCriteria(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    /**
     * An empty type list matches nothing, because $in [] never matches.
     */
    public List<Application> selectByAppType( List<Integer> appTypes){
        Query query = new Query();
        Criteria criteria = Criteria.where("appType").in(appTypes);
        query.addCriteria(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    /**
     * Uses the same filter as selectBySourceApplicationCodeAndIndividual and
     * findIndividualAppsBySourceAppCode: sourceApplicationCode equals the argument and individual
     * is true.
     */
    public List<Application> selectCheckUc(String applicationCode) {
        Query query = new Query();
        Criteria criteria = Criteria.where("sourceApplicationCode").is(applicationCode)
                .and("individual").is(true);
        query.addCriteria(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    public void insert(Application application){
        mongoPrimaryRepositoryDecorator.insert(application);
    }

    /**
     * The tenant may appear as belongTenantInfo or inside the useTenantInfos array. Dot notation
     * on an array matches when any element's tenantId equals the value. The $or sits inside
     * andOperator, so it is ANDed with the other conditions.
     */
    public Long selectOnlyOneByIndividualAndSourceApplicationCodeAndTenantId(String standardAppCode, String tenantId){
        Criteria criteria1=new Criteria().orOperator(Criteria.where("belongTenantInfo.tenantId").is(tenantId),
                Criteria.where("useTenantInfos.tenantId").is(tenantId));
        Criteria criteria=Criteria
                .where("sourceApplicationCode").is(standardAppCode)
                .and("individual").is(true)
                .andOperator(criteria1)
                ;
        Query query=new Query(criteria);
        // Because the query is limited to one document, callers should read the result as zero
        // versus non-zero rather than as a total.
        query.limit(1);
        return mongoPrimaryRepositoryDecorator.count(query,Application.class);
    }

    public List<Application> selectBySourceApplicationCodeAndIndividual(String sourceApplicationCode) {
        Criteria criteria = Criteria.where("sourceApplicationCode").is(sourceApplicationCode)
                .and("individual").is(true);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Application.class);
    }

    public void save(Application application){
        mongoPrimaryRepositoryDecorator.save(application);
    }

    /**
     * Counts the same set that selectStandardByTypeAndNameAndTenantIdAndCodePageable pages
     * through, so the two filters must stay identical or totals and pages will disagree. Unlike
     * name and types, codes is always applied, so an empty list counts zero.
     */
    public Long countStandardByTypeAndNameAndTenantIdAndCodes(String name, List<Integer> types, String tenantId, List<String> codes){
        Criteria criteria=Criteria
                .where("tenantId").is(tenantId)
                .and("individual").ne(true)
                .and("code").in(codes);
        // Pattern.quote makes regex characters literal, and the i option makes this a
        // case-insensitive substring match: "a.b" matches "XA.BY" but not "axb".
        if(!StringUtils.isEmpty(name)){
            criteria.and("name").regex(".*"+Pattern.quote(name)+".*", "i");
        }
        // A null or empty type list adds no appType filter, so every type passes.
        if(!CollectionUtils.isEmpty(types)){
            criteria.and("appType").in(types);
        }
        return  mongoPrimaryRepositoryDecorator.count(new Query(criteria),Application.class);
    }

    public List<Application> selectStandardByTypeAndNameAndTenantIdAndCodePageable(String name, List<Integer> types, String tenantId, List<String> codes,Pageable pageable){
        Criteria criteria=Criteria
                .where("tenantId").is(tenantId)
                .and("individual").ne(true)
                .and("code").in(codes);

        if(!StringUtils.isEmpty(name)){
            criteria.and("name").regex(".*"+Pattern.quote(name)+".*", "i");
        }
        if(!CollectionUtils.isEmpty(types)){
            criteria.and("appType").in(types);
        }
        Query query=new Query(criteria);
        // The _id sort is registered before the pageable. It therefore leads any sort the pageable
        // carries and gives stable pages.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);

        return  mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    public List<Application> selectIndividualAppByTenantId(String tenantId){
        Criteria criteria=Criteria
                .where("tenantId").is(tenantId)
                .and("individual").is(true);

        return  mongoPrimaryRepositoryDecorator.find(new Query(criteria),Application.class);
    }

    /**
     * ne(true) also matches documents with no individual field, so those count as standard here,
     * unlike in selectIndividualAppByTenantId.
     */
    public List<Application> selectStandardAppByTenantId(String tenantId){
        Criteria criteria=Criteria
                .where("tenantId").is(tenantId)
                .and("individual").ne(true);

        return  mongoPrimaryRepositoryDecorator.find(new Query(criteria),Application.class);
    }

    /**
     * tenantId uses $in with a single value, which acts as equality. Only apps with abandon 0 and
     * individual true pass. The two lists are exclusions, and an empty list excludes nothing.
     */
    public List<Application> selectIndividualByTenantIdAndAppTypeAndDeleteStatus(String tenantId, List<Integer> excludeAppType, List<String> excludeDeleteStatus) {
        Query query = new Query
                (Criteria
                        .where("tenantId")
                        .in(tenantId)
                        .and("abandon")
                        .is(0)
                        .and("individual")
                        .is(true)
                        .and("appType")
                        .nin(excludeAppType)
                        .and("deleteStatus")
                        .nin(excludeDeleteStatus));
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        return mongoPrimaryRepositoryDecorator.find(query, Application.class);
    }

    /**
     * Counterpart of the individual variant, using individual ne(true); keep the two filters in
     * step.
     */
    public List<Application> selectStandardByTenantIdAndAppTypeAndDeleteStatus(String tenantId, List<Integer> excludeAppType, List<String> excludeDeleteStatus) {
        Query query = new Query
                (Criteria
                        .where("tenantId")
                        .in(tenantId)
                        .and("abandon")
                        .is(0)
                        .and("individual")
                        .ne(true)
                        .and("appType")
                        .nin(excludeAppType)
                        .and("deleteStatus")
                        .nin(excludeDeleteStatus));
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        return mongoPrimaryRepositoryDecorator.find(query, Application.class);
    }

    /**
     * Returns one code per matching document, in no defined order and with repeats kept, unlike
     * the Set from selectApplicationCodeByCommonApp.
     */
    public List<String> selectStandardAppCodeByTenantIdAndCommonApp(String tenantId, Boolean commonApp) {
        Criteria criteria = Criteria.where("tenantId").is(tenantId)
                .and("commonApp").is(commonApp)
                .and("individual").ne(true);
        Query query = new Query(criteria);
        Field fields = query.fields();
        fields.include("code");
        return mongoPrimaryRepositoryDecorator.find(query, Application.class)
                .stream().map(Application::getCode).collect(Collectors.toList());
    }

    public List<Application> selectCommonAppByTenantId(String tenantId) {
        Criteria criteria = Criteria.where("tenantId").is(tenantId)
                .and("commonApp").is(true);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria), Application.class);
    }

    /**
     * Collapses documents that share a code into one result. It matches on type and the code list,
     * groups on code keeping the first value of each listed field, then drops the group _id. No
     * sort precedes the group, so which duplicate supplies the values depends on the order
     * documents reach that stage. Fields outside the listed seven are absent from the results,
     * which are read from the collection named "application".
     */
    public List<Application> selectDistinctByType(Integer type, List<String> codes) {
        MatchOperation match = Aggregation.match(Criteria.where("appType").is(type)
                .and("code").in(codes));
        GroupOperation group = Aggregation.group("code")
                .first("name").as("name")
                .first("code").as("code")
                .first("description").as("description")
                .first("appType").as("appType")
                .first("iconName").as("iconName")
                .first("iconBgcolor").as("iconBgcolor")
                .first("lang").as("lang");
        ProjectionOperation project = Aggregation.project()
                .andExclude("_id")
                .andInclude("name","code","description","appType","iconName","iconBgcolor","lang");
        Aggregation aggregation = Aggregation.newAggregation(new AggregationOperation[]{match,group,project});
        AggregationResults<Application> aggregate = mongoPrimaryRepositoryDecorator.aggregate(aggregation, "application", Application.class);
        return aggregate.getMappedResults();
    }

    /**
     * limit(1) with count > 0 answers existence. Any document with that sourceApplicationCode
     * counts, whether individual or not.
     */
    public Boolean existBySourceApplicationCode(String code) {
        Criteria criteria = Criteria.where("sourceApplicationCode").is(code);
        Query query = new Query(criteria);
        query.limit(1);
        return mongoPrimaryRepositoryDecorator.count(query,Application.class) > 0;
    }

    /**
     * Uses the same filter as selectStandardAppByTenantId but returns only codes, with repeats
     * kept.
     */
    public List<String> selectAppCodeByTenantId(String tenantId) {
        Criteria criteria = Criteria.where("tenantId").is(tenantId)
                .and("individual").ne(true);
        Query query = new Query(criteria);
        query.fields().include("code");
        return mongoPrimaryRepositoryDecorator.find(query, Application.class)
                .stream().map(Application::getCode).collect(Collectors.toList());
    }

    /**
     * Loads only code and appStatus (plus _id), so other getters on the results return unset
     * values. A null individual matches documents where the field is null or missing.
     */
    public List<Application> selectByCodesAndIndividual(List<String> appCodes,Boolean individual) {
        Criteria criteria = Criteria.where("code").in(appCodes)
                .and("individual").is(individual);
        Query query = new Query(criteria);
        Field field = query.fields();
        field.include("code");
        field.include("appStatus");
        return mongoPrimaryRepositoryDecorator.find(query, Application.class);
    }

    /**
     * Lists non-individual, non-abandoned apps created by the user in the tenant. A null appType
     * means any type, and a non-blank condition narrows the results by keyword. Descending _id
     * puts higher ids first.
     */
    public List<Application> findSelfCreatedApp(String userId, String currentTenantId,Integer appType,String condition) {
        Criteria criteria = Criteria.where("createBy").is(userId)
                .and("abandon").is(0)
                .and("tenantId").is(currentTenantId)
                .and("individual").ne(true);
        if(null != appType){
            criteria.and("appType").is(appType);
        }
        addSearchCondition(condition, criteria);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC, "_id"));
        return mongoPrimaryRepositoryDecorator.find(query, Application.class);
    }

    /**
     * Same as findSelfCreatedApp except that individual must be true; keep both filters aligned.
     */
    public List<Application> findSelfCreatedIndividualApp(String userId, String currentTenantId, Integer appType,String condition) {
        Criteria criteria = Criteria.where("createBy").is(userId)
                .and("abandon").is(0)
                .and("tenantId").is(currentTenantId)
                .and("individual").is(true);
        if(null != appType){
            criteria.and("appType").is(appType);
        }
        addSearchCondition(condition, criteria);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.DESC, "_id"));
        return mongoPrimaryRepositoryDecorator.find(query, Application.class);
    }

    /**
     * Adds an $or of case-insensitive substring matches on code, name and description, ANDed with
     * the caller's criteria, which are changed in place. Null or blank text adds nothing. For
     * example, "crm" matches a document whose description contains "CRM module".
     */
    private static void addSearchCondition(String condition, Criteria criteria) {
        if(StringUtils.isNotBlank(condition)){
            String quoted = Pattern.quote(condition);
            Criteria c1 = Criteria.where("code").regex(".*" + quoted + ".*", "i");
            Criteria c2 = Criteria.where("name").regex(".*" + quoted + ".*", "i");
            Criteria c3 = Criteria.where("description").regex(".*" + quoted + ".*", "i");
            criteria.orOperator(c1,c2,c3);
        }
    }

    /**
     * Leaves out appType 8, individual apps and the listed deleteStatus values. Unlike
     * countStandardByTypeAndNameAndTenantIdAndCodes, a null or empty codes list removes the code
     * filter entirely, so every other match is returned.
     */
    public List<Application> selectByCodeAndDeleteStatus(List<String> codes,List<String> deleteStatus) {
        Criteria criteria=Criteria
                .where("deleteStatus").nin(deleteStatus)
                .and("appType").ne(8)
                .and("individual").ne(true);
        if(!CollectionUtils.isEmpty(codes)){
            criteria.and("code").in(codes);
        }
        Query query=new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    /**
     * Individual counterpart of selectByCodeAndDeleteStatus, with the same behaviour for an empty
     * codes list.
     */
    public List<Application> selectIndividualByCodeAndDeleteStatus(List<String> codes,List<String> deleteStatus) {
        Criteria criteria=Criteria
                .where("deleteStatus").nin(deleteStatus)
                .and("appType").ne(8)
                .and("individual").is(true);
        if(!CollectionUtils.isEmpty(codes)){
            criteria.and("code").in(codes);
        }
        Query query=new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "_id"));

        return mongoPrimaryRepositoryDecorator.find(query,Application.class);
    }

    /**
     * Loads only appType and returns each distinct type among the codes, restricted to the given
     * types, in first-seen order: matches typed 3, 5, 3 give [3, 5].
     */
    public List<Integer> selectAppType(List<String> codes, List<Integer> solutionTypes) {
        Criteria criteria = Criteria.where("code").in(codes).and("appType").in(solutionTypes);
        Query query = new Query(criteria);
        query.fields().include("appType");
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        return applications.stream().map(Application::getAppType).distinct().collect(Collectors.toList());
    }

    /**
     * Runs the caller's query unchanged and keeps distinct codes in first-seen order.
     */
    public List<String> selectByQuery(Query query) {
        List<Application> applications = mongoPrimaryRepositoryDecorator.find(query, Application.class);
        return applications.stream().map(Application::getCode).distinct().collect(Collectors.toList());
    }

    public Application selectByCodeAndTenantId(String applicationCode, String tenantId) {
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(applicationCode).and("tenantId").is(tenantId)),Application.class);
    }

    /**
     * exists(true) together with ne(null) keeps only documents whose tag field is present with a
     * non-null value.
     */
    public List<Application> selectAllBusinessApplication() {
        Criteria criteria = Criteria.where("tag").exists(true).ne(null);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, Application.class);
    }

    /**
     * The projection loads name, tenantId and lang (plus _id) only, so those are the only fields
     * populated on the returned objects.
     */
    public List<Application> selectBasicInfoByCodesAndTenantId(Collection<String> codes,String tenantId) {
        Criteria criteria = Criteria.where("code").in(codes).and("tenantId").is(tenantId);
        Query query = new Query(criteria);
        query.fields().include("name","tenantId","lang");
        return mongoPrimaryRepositoryDecorator.find(query, Application.class);
    }

    /**
     * Uses the same filter as selectByCodesAndTenantId, counting instead of listing.
     */
    public Long selectCountByCodesAndTenantId(Collection<String> appCodes, String tenantId) {
        Criteria criteria = Criteria.where("code").in(appCodes).and("tenantId").is(tenantId);
        return mongoPrimaryRepositoryDecorator.count(new Query(criteria),Application.class);
    }

    public List<Application> selectByCodesAndTenantId(Collection<String> appCodes, String tenantId) {
        Criteria criteria = Criteria.where("code").in(appCodes).and("tenantId").is(tenantId);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Application.class);
    }

    public List<Application> findIndividualAppsBySourceAppCode(String sourceApplicationCode) {
        Criteria criteria = Criteria.where("sourceApplicationCode").is(sourceApplicationCode)
                .and("individual").is(Boolean.TRUE);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Application.class);
    }

    /**
     * Uses the same filter as selectBySourceAppCodeAndSourceBranchAndIndividual, with the
     * conditions in a different order.
     */
    public List<Application> findIndAppsBySrcAppCodeAndSrcBranch(String sourceApplicationCode,String individualComeFromBranch) {
        Criteria criteria = Criteria.where("sourceApplicationCode").is(sourceApplicationCode)
                .and("individual").is(Boolean.TRUE)
                .and("individualComeFromBranch").is(individualComeFromBranch);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Application.class);
    }

    public List<Application> selectBySourceAppCodeAndSourceBranchAndIndividual(String sourceAppCode, String sourceBranch) {
        Criteria criteria = Criteria.where("sourceApplicationCode").is(sourceAppCode)
                .and("individualComeFromBranch").is(sourceBranch)
                .and("individual").is(true);
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria),Application.class);
    }
}
