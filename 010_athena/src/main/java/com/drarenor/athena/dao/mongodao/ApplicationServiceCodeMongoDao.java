/*
 * Stores which service codes each application uses, through the multi-version repository
 * decorator. Records are found or deleted by application, by service code within the tenant held
 * in adpTenantId, by application and service code together, or by document id.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Service codes of applications, in the current branch.
 */
@Repository
public class ApplicationServiceCodeMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Removes all service code records of the application at once.
     */
    public void deleteByApplication(String application) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("application").is(application)), ApplicationServiceCode.class);
    }

    public void insert(ApplicationServiceCode entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public void insertAll(List<ApplicationServiceCode> entities) {
        mongoMultiVersionsRepositoryDecorator.insertAll(entities);
    }

    /**
     * Lists the application's records, across all tenants.
     */
    public List<ApplicationServiceCode> find(String application) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(application)), ApplicationServiceCode.class);
    }

    /**
     * Returns every record of the collection, with no application or tenant filter.
     */
    public List<ApplicationServiceCode> selectAll() {
        return mongoMultiVersionsRepositoryDecorator.findAll(ApplicationServiceCode.class);
    }

    /**
     * Matches any of the given service codes, but only within the given tenant as held in
     * adpTenantId.
     */
    public List<ApplicationServiceCode> selectByServiceCodesAndTenantId(List<String> serviceCodes, String tenantId) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("serviceCode").in(serviceCodes)
                .and("adpTenantId").is(tenantId)), ApplicationServiceCode.class);
    }

    /**
     * Deletes every record of that service code in the tenant, across all applications.
     */
    public void deleteByServiceCodeAndTenantId(String serviceCode, String tenantId) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("serviceCode").is(serviceCode)
                .and("adpTenantId").is(tenantId)), ApplicationServiceCode.class);
    }

    /**
     * Takes only the application and service code from the passed record and ignores its other
     * fields. If several records match, one is returned.
     */
    public ApplicationServiceCode selectByApplicationCodeAndServiceCode(ApplicationServiceCode serviceCode) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("application").is(serviceCode.getApplication())
                .and("serviceCode").is(serviceCode.getServiceCode())), ApplicationServiceCode.class);
    }

    /**
     * Looks up by the _id field, using the string as given.
     */
    public ApplicationServiceCode findByObjectId(String objectId) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("_id").is(objectId)), ApplicationServiceCode.class);
    }

    public void save(ApplicationServiceCode entity) {
        mongoMultiVersionsRepositoryDecorator.save(entity);
    }

    /**
     * Removes all records whose id is in the list.
     */
    public void deleteByObjectIds(List<String> objectIds) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("_id").in(objectIds)), ApplicationServiceCode.class);
    }
}
