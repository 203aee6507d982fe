/*
 * Inserts ServiceDeployUselessLog documents through the injected MongoTemplate and reads them back
 * by deployId, one or null, or by taskId, all of them.
 */
package com.drarenor.athena.mongodb.repository.serverSource;

import com.drarenor.athena.domain.modeldesign.ServiceDeployUselessLog;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * The logs of the steps due after openings without deploy steps (not versioned by branch).
 */
@Repository
public class ServiceDeployUselessLogMongoDao {

    @Autowired
    private MongoTemplate mongoTemplate;

    public void insert(ServiceDeployUselessLog serviceDeployUselessLog) {
        mongoTemplate.insert(serviceDeployUselessLog);
    }

    public ServiceDeployUselessLog selectByDeployId(String deployId) {
        // Without a sort, findOne returns an unspecified one of the logs when several share the
        // deployId.
        return mongoTemplate.findOne(new Query(Criteria.where("deployId").is(deployId)), ServiceDeployUselessLog.class);
    }

    public List<ServiceDeployUselessLog> selectByTaskId(String taskId) {
        // An empty list when the task has no logs.
        return mongoTemplate.find(new Query(Criteria.where("taskId").is(taskId)), ServiceDeployUselessLog.class);
    }
}
