/*
 * Stores and queries field relations between actions through the multi-version repository
 * decorator. Each relation has a start action id and an end action id, and relations can be
 * removed from either end or listed by either end.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Field relations between actions, in the current branch.
 */
@Repository
public class ActionFieldRelationMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Removes every relation whose end action is the given id, however many there are.
     */
    public void deleteByEndActionId(String endActionId) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("endActionId").is(endActionId)), ActionFieldRelation.class);
    }

    /**
     * Removes every relation whose start action is the given id.
     */
    public void deleteByStartActionId(String startActionId) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("startActionId").is(startActionId)), ActionFieldRelation.class);
    }

    public void insert(ActionFieldRelation entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    /**
     * Uses an or query, so a relation comes back when its start id equals startActionId or its end
     * id equals endActionId. Passing the same id for both lists every relation touching that
     * action.
     */
    public List<ActionFieldRelation> selectByStartActionIdOrEndActionId(String startActionId, String endActionId) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(new Criteria().orOperator(Criteria.where("startActionId").is(startActionId), Criteria.where("endActionId").is(endActionId))), ActionFieldRelation.class);
    }
}
