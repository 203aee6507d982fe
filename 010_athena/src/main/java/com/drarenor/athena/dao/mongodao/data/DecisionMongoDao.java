/*
 * Stores, finds and removes Decision documents by data code and application, by code, by _id list
 * or by a caller-built Query, delegating every call to the injected
 * MongoMultiVersionsRepositoryDecorator. Removal goes through remove for code and id filters and
 * through removeMain for caller queries.
 */
package com.drarenor.athena.dao.mongodao.data;

import com.drarenor.athena.mongodb.domain.data.Decision;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * for data.decision
 */

@Slf4j
@Repository
public class DecisionMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public List<Decision> selectByDataCodeAndApplication(String dataCode, String application) {
        // The data code is matched on the field named _dataCode, together with application, and
        // every matching decision is returned.
        final Criteria criteria = Criteria.where("_dataCode").is(dataCode)
                .and("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), Decision.class);
    }

    public void insertAll(final List<Decision> decisions) {
        mongoMultiVersionsRepositoryDecorator.insertAll(decisions);
    }

    public void deleteByObjectId(final List<String> objectIds) {
        // Compares _id with the given strings; an empty list matches nothing and removes nothing.
        final Criteria criteria = Criteria.where("_id").in(objectIds);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(criteria), Decision.class);
    }

    public Decision selectByCode(String code) {
        final Query query = new Query(Criteria.where("code").is(code));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Decision.class);
    }

    public void deleteByCode(String code) {
        // Removes every Decision with this code through remove, whereas removeMain below takes a
        // query the caller builds.
        final Query query = new Query(Criteria.where("code").is(code));
        mongoMultiVersionsRepositoryDecorator.remove(query, Decision.class);
    }

    public Decision save(Decision decision) {
        // Returns what the decorator's save hands back, so callers receive the saved decision from
        // the decorator rather than only the argument.
        return mongoMultiVersionsRepositoryDecorator.save(decision);
    }

    public List<Decision> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, Decision.class);
    }

    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId, Decision.class);
    }

    public Decision findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Decision.class);
    }
}
