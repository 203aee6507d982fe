/*
 * Queries and changes ExtendField documents, mostly by primaryKey, configCode, application or _id.
 * Every method except queryBy goes through MongoMultiVersionsRepositoryDecorator; queryBy uses
 * MongoMultiRepositoryDecorator. Several methods take a Query built by the caller, so the caller
 * decides the filter.
 */
package com.drarenor.athena.dao.mongodao.extend;

import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.mongodb.client.result.DeleteResult;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ExtendFieldMongoDao {

    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    @Lazy
    public void setMongoMultiVersionsRepositoryDecorator(MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator) {
        this.mongoMultiVersionsRepositoryDecorator = mongoMultiVersionsRepositoryDecorator;
    }

    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator) {
        this.mongoMultiRepositoryDecorator = mongoMultiRepositoryDecorator;
    }

    /**
     * primaryKey is matched against the whole list with $in, and application must also equal the
     * given value.
     */
    public List<ExtendField> selectByPrimaryKeyAndApplication(List<String> primaryKey, String application) {
        Criteria criteria=Criteria.where("primaryKey").in(primaryKey).and("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria),ExtendField.class);
    }

    /**
     * Calls the decorator's removeMain, whereas removeByPrimaryKey uses remove with the same
     * primaryKey filter; pick by which of those decorator operations is wanted.
     */
    public void remove(List<String> primaryKeys) {
        Criteria criteria=Criteria.where("primaryKey").in(primaryKeys);
        mongoMultiVersionsRepositoryDecorator.removeMain(new Query(criteria),ExtendField.class);
    }


    public void removeByPrimaryKey(List<String> primaryKeys) {
        Criteria criteria=Criteria.where("primaryKey").in(primaryKeys);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(criteria),ExtendField.class);
    }

    public ExtendField save(ExtendField extendField) {
        return mongoMultiVersionsRepositoryDecorator.save(extendField);
    }

    public ExtendField insert(ExtendField extendField) {
        return mongoMultiVersionsRepositoryDecorator.insert(extendField);
    }


    /**
     * Uses the same primaryKey $in filter as queryBy, but reads through the versions decorator.
     */
    public List<ExtendField> queryByPrimaryKey(List<String> codes) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("primaryKey").in(codes)),ExtendField.class);
    }
    /**
     * 通过非版本的repositoryDAO类，按primaryKey查询
     * @param codes
     */
    public List<ExtendField> queryBy(List<String> codes) {
        return mongoMultiRepositoryDecorator.find(new Query(Criteria.where("primaryKey").in(codes)),ExtendField.class);
    }

    /**
     * Returns all fields that belong to one config code within one application.
     */
    public List<ExtendField> selectByConfigCodeAndApplication(String configCode, String application) {
        Criteria criteria=Criteria.where("configCode").is(configCode).and("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria),ExtendField.class);
    }

    public void insertAll(List<ExtendField> extendFields) {
        mongoMultiVersionsRepositoryDecorator.insertAll(extendFields);
    }

    /**
     * Matches on _id rather than primaryKey, using the string ids as given, and calls remove
     * rather than removeMain.
     */
    public void deleteByObjectIds(List<String> objIds) {
        Criteria criteria = Criteria.where("_id").in(objIds);
        mongoMultiVersionsRepositoryDecorator.remove(new Query(criteria),ExtendField.class);
    }

    /**
     * There are two delete overloads: this one passes the entity, and the one taking a Query
     * deletes whatever that query matches. Both return the DeleteResult, so callers can check how
     * many documents were deleted.
     */
    public DeleteResult delete(ExtendField extendField) {
        return mongoMultiVersionsRepositoryDecorator.delete(extendField);
    }

    /**
     * find, findOne, delete(Query) and removeMain forward a caller-built Query unchanged, always
     * for the ExtendField type.
     */
    public List<ExtendField> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query,ExtendField.class);
    }

    public ExtendField findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query,ExtendField.class);
    }

    public DeleteResult delete(Query byCode) {
        return mongoMultiVersionsRepositoryDecorator.delete(byCode,ExtendField.class);
    }

    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId,ExtendField.class);
    }
}
