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
}
