/*
 * Stores ServiceDeployRecord documents through the injected MongoTemplate and looks them up by
 * application, envCode, taskId, serviceCode, adpTenantId or taskStatus. Every lookup except
 * selectTaskIdByStatus goes through latest(), so findOne returns the newest match and list lookups
 * come newest first.
 */
package com.drarenor.athena.mongodb.repository.serverSource;

import com.drarenor.athena.domain.modeldesign.ServiceDeployRecord;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * The tries at opening server sources (not versioned by branch); lookups of one record answer the latest try.
 */
@Repository
public class ServiceDeployRecordMongoDao {

    @Autowired
    private MongoTemplate mongoTemplate;

    public void insert(ServiceDeployRecord serviceDeployRecord) {
        mongoTemplate.insert(serviceDeployRecord);
    }

    public void save(ServiceDeployRecord serviceDeployRecord) {
        mongoTemplate.save(serviceDeployRecord);
    }

    public ServiceDeployRecord selectOneByApplication(String application) {
        // The most recent record of the application, or null when it has none.
        return mongoTemplate.findOne(latest(Criteria.where("application").is(application)), ServiceDeployRecord.class);
    }

    public ServiceDeployRecord selectOneByApplicationAndEnvCode(String application, String envCode) {
        // The newest record for this application in one environment.
        return mongoTemplate.findOne(latest(Criteria.where("application").is(application).and("envCode").is(envCode)),
                ServiceDeployRecord.class);
    }

    public ServiceDeployRecord selectOneByTaskId(String taskId, String serviceCode) {
        // The newest record for this task and service code.
        return mongoTemplate.findOne(latest(Criteria.where("taskId").is(taskId).and("serviceCode").is(serviceCode)),
                ServiceDeployRecord.class);
    }

    public List<ServiceDeployRecord> selectOneByApplicationAndEnvCodes(String application, Collection<String> envCodes, String taskId) {
        // Returns every record for the task in any of the envCodes, newest first, not one per
        // envCode; an empty envCodes matches nothing.
        return mongoTemplate.find(latest(Criteria.where("application").is(application).and("envCode").in(envCodes)
                .and("taskId").is(taskId)), ServiceDeployRecord.class);
    }

    public List<ServiceDeployRecord> selectListByParams(String application, String serviceCode, String tenantId) {
        // All records for the application, service and tenant, newest first.
        return mongoTemplate.find(latest(Criteria.where("application").is(application).and("serviceCode").is(serviceCode)
                .and("adpTenantId").is(tenantId)), ServiceDeployRecord.class);
    }

    public List<ServiceDeployRecord> selectTaskIdByStatus(String taskStatus) {
        // No sort here, so the order is whatever the database returns.
        return mongoTemplate.find(new Query(Criteria.where("taskStatus").is(taskStatus)), ServiceDeployRecord.class);
    }

    private static Query latest(Criteria criteria) {
        // Sorts by createDate descending; a record with no createDate sorts last, as missing
        // values order lowest in Mongo.
        return new Query(criteria).with(Sort.by(Sort.Direction.DESC, "createDate"));
    }
}
