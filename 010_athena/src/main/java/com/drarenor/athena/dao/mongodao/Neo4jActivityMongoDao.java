/*
 * Looks up Neo4jActivity documents through the multi-versions repository decorator by code,
 * resCode, nameSpace and pattern. Single lookups exist both with and without nameSpace. The list
 * lookups take lists of applications and patterns and match each field with $in, optionally
 * dropping codes with $nin.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Neo4j activities (activity metadata of the knowledge graph) of the current branch.
 */
@Repository
public class Neo4jActivityMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public Neo4jActivity selectByCode(String code) {
        // Matches on code alone and returns one document. If the same code exists under several
        // nameSpace values, selectByCodeAndNameSpace is needed to pick the right one.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), Neo4jActivity.class);
    }

    public Neo4jActivity selectByCodeAndNameSpace(String code, String nameSpace) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code).and("nameSpace").is(nameSpace)), Neo4jActivity.class);
    }

    public List<Neo4jActivity> selectByCodes(List<String> codes) {
        // An empty codes list matches nothing.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("code").in(codes)), Neo4jActivity.class);
    }

    public Neo4jActivity selectByResCode(String resCode) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("resCode").is(resCode)), Neo4jActivity.class);
    }

    public Neo4jActivity selectByResCodeAndNameSpace(String resCode, String nameSpace) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("resCode").is(resCode).and("nameSpace").is(nameSpace)), Neo4jActivity.class);
    }

    /**
     * Activities of the applications (their nameSpace) with the patterns.
     */
    public List<Neo4jActivity> selectByApplicationAndPattern(List<String> application, List<String> pattern) {
        // The application list is matched against the nameSpace field, and both $in conditions
        // must hold. For example, applications [A, B] with patterns [P] return the activities in A
        // or B whose pattern is P.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("nameSpace").in(application).and("pattern").in(pattern)), Neo4jActivity.class);
    }

    /**
     * Activities of the applications (their nameSpace) with the patterns, leaving out the given codes.
     */
    public List<Neo4jActivity> selectByApplicationAndPattern(List<String> application, List<String> pattern, List<String> excludeCodes) {
        // The $nin on code drops the listed codes. An empty excludeCodes removes nothing, so the
        // result then equals the two-argument overload's.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("nameSpace").in(application).and("pattern").in(pattern)
                .and("code").nin(excludeCodes)), Neo4jActivity.class);
    }
}
