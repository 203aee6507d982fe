/*
 * Stores and queries Rule documents through the shared MongoMultiVersionsRepositoryDecorator. Most
 * methods build criteria on domainId, key, domain, application or _id, or accept a caller's Query,
 * then call one of the decorator's find, delete, deleteMain, remove or removeMain methods. Which
 * of these is chosen differs between otherwise similar methods. The paged key listing is the only
 * method that adds a sort, paging or a field projection.
 */
package com.drarenor.athena.dao.mongodao.rule;

import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;
import com.mongodb.client.result.DeleteResult;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import static org.springframework.data.mongodb.core.query.Criteria.where;

@Repository
@Slf4j
public class RuleMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public Rule save(Rule rule){
        return this.mongoMultiVersionsRepositoryDecorator.save(rule);
    }

    public List<Rule> findByDomainId(List<String> domainIds) {
        // Uses $in, so an empty list matches nothing.
        Query query = new Query(Criteria.where("domainId").in(domainIds));
        return this.mongoMultiVersionsRepositoryDecorator.find(query, Rule.class);
    }

    /**
     * Builds the same keys query as delete(List) below, but calls delete instead of deleteMain.
     */
    public void deleteByKey(List<String> keys) {
        mongoMultiVersionsRepositoryDecorator.delete(QueryUtils.findByKeys(keys),Rule.class);
    }

    /**
     * Uses the same filter and call as findByDomainId.
     */
    public List<Rule> findBy(List<String> domainIds) {
        Query query = new Query(Criteria.where("domainId").in(domainIds));
        return this.mongoMultiVersionsRepositoryDecorator.find(query,Rule.class);
    }

    public List<Rule> selectDomainIdAndApplication(String code, String application) {
        Criteria criteria = where("domainId").is(code).and("application").is(application);
        return this.mongoMultiVersionsRepositoryDecorator.find(new Query(criteria),Rule.class);
    }

    public List<Rule> selectByQuery(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, Rule.class);
    }

    /**
     * Uses the same keys query as deleteByKey, but passes it to deleteMain.
     */
    public void delete(List<String> key) {
        Query query = QueryUtils.findByKeys(key);
        mongoMultiVersionsRepositoryDecorator.deleteMain(query, Rule.class);
    }

    public void insertAll(List<Rule> rules) {
        mongoMultiVersionsRepositoryDecorator.insertAll(rules);
    }

    public Rule insert(Rule rule) {
        return mongoMultiVersionsRepositoryDecorator.insert(rule);
    }

    /**
     * The code argument is matched against domainId, and all three fields must be equal.
     */
    public List<Rule> selectByDomainAndDomainIdAndApplication(String domain, String code, String application) {
        Criteria criteria = where("domainId").is(code).and("domain").is(domain).and("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria),Rule.class);
    }

    /**
     * The ids are compared with _id and passed to remove, not delete.
     */
    public void deleteByObjectIds(List<String> objIds) {
        Criteria criteria = Criteria.where("_id").in(objIds);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(criteria), Rule.class);
    }

    public List<String> selectKeyByApplicationPageable(String application, Pageable pageable) {
        Criteria criteria =  where("application").is(application);
        Query query = new Query(criteria);
        // Sorting ascending by _id fixes the order so that pages do not overlap. Any sort carried
        // by pageable is appended after it, so _id stays the primary key.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        Field fields = query.fields();
        // The projection loads only key (and _id), so the other fields of each Rule are left
        // unset. Only the key is read when mapping the results.
        fields.include("key");
        return mongoMultiVersionsRepositoryDecorator.find(query, Rule.class).stream().map(Rule::getKey).collect(Collectors.toList());
    }

    /**
     * Returns one rule matching both application and key through findOne.
     */
    public Rule selectByKeyAndApplication(String key, String application) {
        Criteria criteria = where("application").is(application).and("key").is(key);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Rule.class);
    }

    public void remove(Rule rule) {
        mongoMultiVersionsRepositoryDecorator.delete(rule);
    }

    public List<Rule> find(Query q) {
        return mongoMultiVersionsRepositoryDecorator.find(q,Rule.class);
    }

    public Rule findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query,Rule.class);
    }

    /**
     * Returns the decorator's DeleteResult, so callers can inspect how many documents were
     * removed.
     */
    public DeleteResult delete(Query query) {
        return mongoMultiVersionsRepositoryDecorator.delete(query,Rule.class);
    }

    public void deleteMain(Query query) {
        mongoMultiVersionsRepositoryDecorator.deleteMain(query,Rule.class);
    }

    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId,Rule.class);
    }

}
