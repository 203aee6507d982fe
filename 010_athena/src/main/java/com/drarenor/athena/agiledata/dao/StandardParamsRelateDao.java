/*
 * Stores and looks up StandardParamsRelate documents by forwarding each call to
 * MongoMultiVersionsRepositoryDecorator. Reads, counts, insert, save and delete pass only the
 * entity class, while exists alone also passes an explicit collection name.
 */
package com.drarenor.athena.agiledata.dao;

import com.drarenor.athena.agiledata.domain.standardParams.StandardParamsRelate;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * @Desc :业务标准参数映射信息表 Dao
 */
@Repository
public class StandardParamsRelateDao {

    /**
     * Passed only by exists; every other call in this class names its target by entity class
     * alone.
     */
    private static final String  COLLECTION_NAME="agiledata_assist_dimension_config";


    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void insert(StandardParamsRelate standardParamsRelate){
        mongoMultiVersionsRepositoryDecorator.insert(standardParamsRelate);
    }

    public void delete(String id){
        // Deletes by _id through the decorator's delete method, whereas StandardParamsDao deletes
        // through remove.
        mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("_id").is(id)),StandardParamsRelate.class);
    }

    public StandardParamsRelate findOne(Query query){
       return mongoMultiVersionsRepositoryDecorator.findOne(query,StandardParamsRelate.class);
    }

    public List<StandardParamsRelate> find(Query query){
        return mongoMultiVersionsRepositoryDecorator.find(query,StandardParamsRelate.class);
    }

    public boolean exists(Query query){
        return mongoMultiVersionsRepositoryDecorator.exists(query, StandardParamsRelate.class, COLLECTION_NAME);
    }

    public long count(Query query){
        return mongoMultiVersionsRepositoryDecorator.count(query,StandardParamsRelate.class);
    }

    public void save(StandardParamsRelate standardParamsRelate) {
        mongoMultiVersionsRepositoryDecorator.save(standardParamsRelate);
    }

    public StandardParamsRelate findById(String id){
        // Looks up by _id through findOne, so when nothing matches it returns whatever findOne
        // yields.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("_id").is(id)),StandardParamsRelate.class);
    }
}
