/*
 * Lists the MechanismGroup documents of one data group through the multi-versions repository
 * decorator.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.mechanism.MechanismGroup;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Mechanism groups of the current branch.
 */
@Repository
public class MechanismGroupMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public List<MechanismGroup> selectByDataGroupCode(String dataGroupCode) {
        // Matches dataGroupCode by equality and returns all matches unsorted. A null code would
        // select groups whose dataGroupCode is null or missing, since is(null) matches both in
        // MongoDB.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("dataGroupCode").is(dataGroupCode)), MechanismGroup.class);
    }
}
