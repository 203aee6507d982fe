/*
 * Reads and writes data groups (DataGroup) through the multi-versions repository decorator. The
 * generic find, findOne, insert, save and delete pass straight through, and the other methods
 * build equality queries on appCode, application, adpVersion or copyFrom. Each call stands alone;
 * the only shared state is the injected decorator.
 */
package com.drarenor.athena.dao.mongodao.dataGroup;

import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.mongodb.client.result.DeleteResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Data groups of the current branch.
 */
@Repository
public class DataGroupMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public DeleteResult delete(DataGroup entity) {
        return mongoMultiVersionsRepositoryDecorator.delete(entity);
    }

    /**
     * The caller builds the Query, so its filters, sort and paging come from the caller.
     */
    public List<DataGroup> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, DataGroup.class);
    }

    public DataGroup findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, DataGroup.class);
    }

    public void insert(DataGroup entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public DataGroup save(DataGroup entity) {
        return mongoMultiVersionsRepositoryDecorator.save(entity);
    }

    public DataGroup selectByAppCode(String appCode) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("appCode").is(appCode)), DataGroup.class);
    }

    public DataGroup selectByApplication(String application) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("application").is(application)), DataGroup.class);
    }

    /**
     * Drops the data groups of one published version of an application.
     */
    public void removeDataGroupHistory(String application, String adpVersion) {
        // Removes every group that matches both application and adpVersion, so the same
        // application's groups under other versions stay.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("application").is(application).and("adpVersion").is(adpVersion)), DataGroup.class);
    }

    /**
     * The application's data groups that are not copies of another group.
     */
    public List<DataGroup> selectMainListByApplication(String application) {
        // exists(false) keeps only documents that have no copyFrom field at all; a group stored
        // with copyFrom set to null still has the field and is left out.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(application).and("copyFrom").exists(false)), DataGroup.class);
    }
}
