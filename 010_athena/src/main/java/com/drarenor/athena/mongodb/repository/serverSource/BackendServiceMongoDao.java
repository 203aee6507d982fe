/*
 * Stores and looks up BackendServicePO documents through the single injected MongoTemplate, so
 * every call goes to that template's database and to the collection mapped from BackendServicePO,
 * not to a database picked per call as in MongoRepository. Lookups combine equality criteria on
 * serviceCode, adpTenantId, type, taskId, status and dataType. The resource lookups share one
 * elemMatch criterion built by resource(). The findOne lookups have no sort, so they return null
 * when nothing matches and one match, in no fixed choice, when several do.
 */
package com.drarenor.athena.mongodb.repository.serverSource;

import com.drarenor.athena.domain.modeldesign.BackendServicePO;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Backend services of the tenants (not versioned by branch). Resources are found through
 * regions.areas.resources: type "RDS" and the database id as sid.
 */
@Repository
public class BackendServiceMongoDao {

    @Autowired
    private MongoTemplate mongoTemplate;

    public void insert(BackendServicePO backendServicePO) {
        mongoTemplate.insert(backendServicePO);
    }

    public void save(BackendServicePO backendServicePO) {
        mongoTemplate.save(backendServicePO);
    }

    public void deleteById(BackendServicePO backendServicePO) {
        // Only the id of the argument is used; its other fields play no part in the delete.
        mongoTemplate.remove(new Query(Criteria.where("_id").is(backendServicePO.getId())), BackendServicePO.class);
    }

    public BackendServicePO selectByAdpTenantIdAndServiceCode(BackendServicePO backendServicePO) {
        // Passes the object's serviceCode and adpTenantId in the order
        // selectByServiceCodeAndTenantId expects.
        return selectByServiceCodeAndTenantId(backendServicePO.getServiceCode(), backendServicePO.getAdpTenantId());
    }

    public BackendServicePO selectByServiceCodeAndTenantId(String serviceCode, String tenantId) {
        // If the tenant has several services with this code, which one comes back is not fixed.
        return mongoTemplate.findOne(new Query(Criteria.where("serviceCode").is(serviceCode).and("adpTenantId").is(tenantId)),
                BackendServicePO.class);
    }

    public BackendServicePO selectByServiceCodeAndTypeAndTenantId(String serviceCode, String type, String tenantId) {
        // Adds type to the serviceCode and tenant match.
        return mongoTemplate.findOne(new Query(Criteria.where("serviceCode").is(serviceCode).and("type").is(type)
                .and("adpTenantId").is(tenantId)), BackendServicePO.class);
    }

    public BackendServicePO selectByAdpTenantIdAndTaskId(String tenantId, String taskId) {
        // The first service found for this tenant and taskId, or null.
        return mongoTemplate.findOne(new Query(Criteria.where("adpTenantId").is(tenantId).and("taskId").is(taskId)),
                BackendServicePO.class);
    }

    public List<BackendServicePO> selectByTenantIdAndStatus(String tenantId, String status) {
        // All of the tenant's services in one status; an empty list when there are none.
        return mongoTemplate.find(new Query(Criteria.where("adpTenantId").is(tenantId).and("status").is(status)),
                BackendServicePO.class);
    }

    public List<BackendServicePO> selectByAdpTenantIdAndType(String tenantId, String type) {
        return mongoTemplate.find(new Query(Criteria.where("adpTenantId").is(tenantId).and("type").is(type)),
                BackendServicePO.class);
    }

    public List<BackendServicePO> selectByDataType(String dataType, List<String> statusList) {
        // in(statusList) accepts any listed status; an empty list matches no document.
        return mongoTemplate.find(new Query(Criteria.where("dataType").is(dataType).and("status").in(statusList)),
                BackendServicePO.class);
    }

    public BackendServicePO selectOneByRdbId(String rdbId, String resourceType) {
        // One service holding a resource whose sid and type match on the same array element, or
        // null.
        return mongoTemplate.findOne(new Query(resource(rdbId, resourceType)), BackendServicePO.class);
    }

    public List<BackendServicePO> selectListByAdpTenantIdAndRdbId(String tenantId, String rdbId, String resourceType) {
        // The same resource criterion narrowed to one tenant, returning all matches.
        return mongoTemplate.find(new Query(resource(rdbId, resourceType).and("adpTenantId").is(tenantId)), BackendServicePO.class);
    }

    public void deleteByServiceCodeAndServiceCode(String serviceCode, String serviceType) {
        // No tenant criterion is added, so matching services of every tenant are removed.
        mongoTemplate.remove(new Query(Criteria.where("serviceCode").is(serviceCode).and("serviceType").is(serviceType)),
                BackendServicePO.class);
    }

    /**
     * The codes among serviceCodes that the tenant already has as created (status success) services.
     */
    public List<String> checkServiceCodeIsActive(Collection<String> serviceCodes, String tenantId) {
        // Finds the tenant's services with status success whose code is among serviceCodes, then
        // keeps each code once in the order the documents come back. For example, codes A, B and
        // C, where A has two successful rows, B one and C none, give [A, B]. An empty serviceCodes
        // gives an empty list.
        return mongoTemplate.find(new Query(Criteria.where("serviceCode").in(serviceCodes).and("adpTenantId").is(tenantId)
                .and("status").is("success")), BackendServicePO.class).stream()
                .map(BackendServicePO::getServiceCode).distinct().collect(Collectors.toList());
    }

    private static Criteria resource(String sid, String type) {
        // elemMatch requires sid and type to hold on the same resource element; otherwise a
        // document with the sid on one resource and the type on another would also match. The
        // dotted path descends through the nested regions and areas arrays.
        return Criteria.where("regions.areas.resources").elemMatch(Criteria.where("sid").is(sid).and("type").is(type));
    }
}
