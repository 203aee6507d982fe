/*
 * Reads and writes StandardParams documents, and every method forwards to the injected
 * MongoMultiVersionsRepositoryDecorator with the StandardParams class. Callers either pass in a
 * query or one is built here from the fields _id, data_name, name and application. Several methods
 * are aliases: insert and insertOne share insertNotEdit, insertBatch and insertAllAgileData share
 * insertAll, and delete(Query) and remove(Query) share remove.
 */
package com.drarenor.athena.agiledata.dao;

import com.drarenor.athena.agiledata.domain.standardParams.StandardParams;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * @Desc :业务标准参数表 Dao
 */
@Repository
public class StandardParamsDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void insert(StandardParams standardParams){
        mongoMultiVersionsRepositoryDecorator.insertNotEdit(standardParams);
    }

    public List<StandardParams> findExists(List<String> dataNames, List<String> names) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("data_name").in(dataNames).orOperator(Criteria.where("name").in(names))), StandardParams.class);
    }

    public List<StandardParams> find(Query query){
        return mongoMultiVersionsRepositoryDecorator.find(query,StandardParams.class);
    }

    public StandardParams findOne(Query query){
        return mongoMultiVersionsRepositoryDecorator.findOne(query,StandardParams.class);
    }

    public long count(Query query){
        return mongoMultiVersionsRepositoryDecorator.count(query,StandardParams.class);
    }

    public StandardParams findById(String id){
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("_id").is(id)),StandardParams.class);
    }

    public List<StandardParams> findByIds(List<String> ids){
        // An empty id list yields an $in over no values, so nothing matches and the returned list
        // is empty.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("_id").in(ids)),StandardParams.class);
    }

    public void delete(String id){
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("_id").is(id)),StandardParams.class);
    }

    public void delete(Query query) {
        mongoMultiVersionsRepositoryDecorator.remove(query, StandardParams.class);
    }

    public void insertOne(StandardParams standardParams) {
        mongoMultiVersionsRepositoryDecorator.insertNotEdit(standardParams);
    }

    public void save(StandardParams standardParams) {
        mongoMultiVersionsRepositoryDecorator.saveNotSetEdit(standardParams);
    }

    public void insertBatch(List<StandardParams> configList) {
        mongoMultiVersionsRepositoryDecorator.insertAll(configList);
    }

	public void insertAllAgileData(List<StandardParams> configList) {
		 mongoMultiVersionsRepositoryDecorator.insertAll(configList);
	}

    public List<StandardParams> findByAppAndDataNames(String appName, List<String> dataNames) {
        Query query=new Query();
        // Both conditions sit in one criteria object, so a document must have this application and
        // a data_name in the list; an empty list matches nothing.
        query.addCriteria(Criteria.where("application").is(appName).and("data_name").in(dataNames));
        return mongoMultiVersionsRepositoryDecorator.find(query,StandardParams.class);
    }

    public void remove(Query query) {
        mongoMultiVersionsRepositoryDecorator.remove(query,StandardParams.class);
    }

    public void upsert(StandardParams standardParams) {
        // The match key is the application and data_name pair taken from the entity itself; if
        // either getter returns null, the is(null) condition also matches documents where that
        // field is missing.
        mongoMultiVersionsRepositoryDecorator.upsert(new Query(Criteria.where("application").is(standardParams.getApplication()).and("data_name").is(standardParams.getData_name())),standardParams,StandardParams.class);
    }
}
