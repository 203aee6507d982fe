/*
 * Looks up, inserts and deletes AdTemplate documents through the multi-repository decorator.
 * Templates can be found by objectId, id, application code, business code or tenant. The
 * standard-template lookup treats a tenantId of "SYSTEM", or no tenantId at all, as the standard
 * one.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class AdTemplateMongoDao {

    @Resource
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    /**
     * This matches the objectId field, while findByIdOther matches the separate id field. Take
     * care to use the right lookup.
     */
    public AdTemplate findById(String objectId) {
        Query query = new Query(Criteria.where("objectId").is(objectId));
        return mongoMultiRepositoryDecorator.findOne(query, AdTemplate.class);
    }

    public AdTemplate findByIdOther(String id) {
        Query query = new Query(Criteria.where("id").is(id));
        return mongoMultiRepositoryDecorator.findOne(query, AdTemplate.class);
    }

    /**
     * Only the id of the given template is used. Every template sharing that id is returned, so
     * the list can hold more than one document.
     */
    public List<AdTemplate> findListByCode(AdTemplate adTemplate) {
        Query query = new Query(Criteria.where("id").is(adTemplate.getId()));
        return mongoMultiRepositoryDecorator.find(query, AdTemplate.class);
    }

    public void insert(AdTemplate adTemplate) {
        mongoMultiRepositoryDecorator.insert(adTemplate);
    }

    public void deleteById(String objectId) {
        // Every document whose objectId equals the argument is removed.
        mongoMultiRepositoryDecorator.remove(new Query(Criteria.where("objectId").is(objectId)), AdTemplate.class);
    }

    /**
     * 根据应用编码分页查询出ObjectId列表
     * @param application
     * @param pageable
     * @return
     */
    public List<String> selectObjectIdByApplicationPageable(String application, Pageable pageable) {
        Criteria criteria = Criteria.where("applicationCode").is(application);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        Field fields = query.fields();
        // Only _id is projected, and the values are then read through getObjectId. Paging is
        // stable because the results are sorted by _id.
        fields.include("_id");
        return mongoMultiRepositoryDecorator.find(query, AdTemplate.class).stream().map(AdTemplate::getObjectId).collect(Collectors.toList());
    }

    public AdTemplate selectByObjectId(String objId) {
        Criteria criteria = Criteria.where("objectId").is(objId);
        return mongoMultiRepositoryDecorator.findOne(new Query(criteria), AdTemplate.class);
    }

    public void delete(AdTemplate adTemplate) {
        mongoMultiRepositoryDecorator.delete(adTemplate);
    }

    /**
     * A template counts as standard when its tenantId is "SYSTEM" or the tenantId field is absent.
     * Templates of other tenants with the same id are not returned.
     */
    public List<AdTemplate> selectStandardById(String id) {
        Query query = new Query(
                Criteria.where("id").is(id)
                        .orOperator(
                                Criteria.where("tenantId").is("SYSTEM"),
                                Criteria.where("tenantId").exists(false)
                        )
        );
        return mongoMultiRepositoryDecorator.find(query, AdTemplate.class);
    }

    /**
     * An exact tenant match is needed, so documents with no tenantId are never returned here.
     */
    public List<AdTemplate> selectByIdAndTenantId(String id, String tenantId) {
        Query query = new Query(
                Criteria.where("id").is(id)
                        .and("tenantId").is(tenantId)
        );
        return mongoMultiRepositoryDecorator.find(query, AdTemplate.class);
    }

    /**
     * An empty businessCodes list makes an $in with no values, which matches no document, so the
     * result is empty.
     */
    public List<AdTemplate> findByBusinessCodes(List<String> businessCodes) {
        Query query = Query.query(Criteria.where("businessCode").in(businessCodes));
        return mongoMultiRepositoryDecorator.find(query, AdTemplate.class);
    }

    public List<AdTemplate> findByBusinessCode(String businessCode) {
        Query query = Query.query(Criteria.where("businessCode").is(businessCode));
        return mongoMultiRepositoryDecorator.find(query, AdTemplate.class);
    }
}
