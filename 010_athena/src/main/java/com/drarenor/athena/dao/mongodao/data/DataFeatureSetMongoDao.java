/*
 * Manages DataFeatureSet documents keyed by code, dataCode, application or _id, passing each query
 * and entity straight to the injected MongoMultiVersionsRepositoryDecorator. Lookups by dataCode
 * return every feature set under one data code in an application, while lookups by code and
 * application return one. Bulk insert and removal by a list of object ids let callers handle many
 * feature sets in one call.
 */
package com.drarenor.athena.dao.mongodao.data;

import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * for data.dataFeatureSet
 */
@Slf4j
@Repository
public class DataFeatureSetMongoDao{
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * @param dataCode    -
     * @param application -
     * @return 符合條件的特徵集
     */
    public List<DataFeatureSet> selectByDataCodeAndApplication(final String dataCode,
                                                               final String application) {
        // Returns every feature set whose dataCode and application both match; if none matches,
        // the list is empty.
        final Criteria criteria = Criteria.where("dataCode").is(dataCode)
                .and("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataFeatureSet.class);
    }

    /**
     * 根据条件批量插入
     *
     * @param dataFeatureSets
     */
    public void insertAll(final List<DataFeatureSet> dataFeatureSets) {
        mongoMultiVersionsRepositoryDecorator.insertAll(dataFeatureSets);
    }

    /**
     * 删除
     * @param objectIds
     */
    public void deleteByObjectId(final List<String> objectIds) {
        // Filters on _id against the given id strings; an empty list matches nothing, so nothing
        // is removed.
        final Criteria criteria = Criteria.where("_id").in(objectIds);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(criteria), DataFeatureSet.class);
    }

    public DataFeatureSet selectByCodeAndApplication(final String code,
                                                     final String application) {
        final Criteria criteria = Criteria.where("code").is(code)
                .and("application").is(application);
        // findOne yields a single feature set for this code in this application, or whatever the
        // decorator returns when nothing matches.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), DataFeatureSet.class);
    }

    public void insert(DataFeatureSet dataFeatureSet) {
        mongoMultiVersionsRepositoryDecorator.insert(dataFeatureSet);
    }

    public DataFeatureSet save(DataFeatureSet dataFeatureSet) {
        // Unlike insert, which returns nothing, this returns the result of the decorator's save.
        return mongoMultiVersionsRepositoryDecorator.save(dataFeatureSet);
    }

    public List<DataFeatureSet> find(Query byDataCode) {
        return mongoMultiVersionsRepositoryDecorator.find(byDataCode, DataFeatureSet.class);
    }

    public void removeMain(Query byCode) {
        // Takes the caller's query to removeMain, a separate decorator operation from remove
        // below, which takes the same query type.
        mongoMultiVersionsRepositoryDecorator.removeMain(byCode, DataFeatureSet.class);
    }

    public DataFeatureSet findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, DataFeatureSet.class);
    }

    public void remove(Query query) {
        mongoMultiVersionsRepositoryDecorator.remove(query, DataFeatureSet.class);
    }
}
