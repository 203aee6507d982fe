/*
 * Reads, adds and deletes the links between scenes and process nodes (AimSceneProcessRelation)
 * through the multi-versions repository decorator. The queries filter on sceneId, or on processId
 * together with adpVersion and nodeId.
 */
package com.drarenor.athena.dao.mongodao.messageCenter;

import com.drarenor.athena.domain.messagecenter.AimSceneProcessRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class AimSceneProcessRelationMongoDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public List<AimSceneProcessRelation> queryBySceneId(String sceneId) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("sceneId").is(sceneId)), AimSceneProcessRelation.class);
    }

    public void insert(AimSceneProcessRelation aimSceneProcessRelation) {
        mongoMultiVersionsRepositoryDecorator.insert(aimSceneProcessRelation);
    }

    public List<AimSceneProcessRelation> queryByVersion(String processId, String adpVersion) {
        // Requires both processId and adpVersion to match, which gives the relations of one
        // version of a process.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("processId").is(processId).and("adpVersion").is(adpVersion)), AimSceneProcessRelation.class);
    }

    /**
     * The relations of the process, narrowed to the node and the version where those are given (not null).
     */
    public void remove(String nodeId, String adpVersion, String processId) {
        // The processId filter always applies; if nodeId and adpVersion are both null, every
        // relation of the process is deleted.
        Criteria criteria = Criteria.where("processId").is(processId);
        // Only null skips a filter; an empty string is matched as a value.
        if (nodeId != null) {
            criteria.and("nodeId").is(nodeId);
        }
        if (adpVersion != null) {
            criteria.and("adpVersion").is(adpVersion);
        }
        mongoMultiVersionsRepositoryDecorator.delete(new Query(criteria), AimSceneProcessRelation.class);
    }
}
