/*
 * Reads and writes ExtendConfig documents through MongoMultiRepositoryDecorator, which is set by
 * setter injection and used by every method. Queries match on application alone, or on code and
 * application together; insert and delete hand the entity straight to the decorator.
 */
package com.drarenor.athena.dao.mongodao.extend;

import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ExtendConfigMongoDao {

    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator) {
        this.mongoMultiRepositoryDecorator = mongoMultiRepositoryDecorator;
    }

    /**
     * Returns only the codes for one page of an application's configs. The projection includes
     * just code (Mongo still returns _id), so the mapped entities carry nothing else. Sorting on
     * _id gives the pages a fixed order; for example, zero-based page 2 of size 50 skips 100 and
     * takes 50.
     */
    public List<String> selectCodeByApplicationPageAble(String application, Pageable pageable) {
        Criteria criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria).with(Sort.by(Sort.Direction.ASC,"_id")).with(pageable);
        Field fields = query.fields();
        fields.include("code");
        List<ExtendConfig> extendConfigs = mongoMultiRepositoryDecorator.find(query, ExtendConfig.class);
        return extendConfigs.stream().map(ExtendConfig::getCode).collect(Collectors.toList());
    }

    /**
     * Both code and application must match, so the same code under another application is not
     * returned.
     */
    public ExtendConfig selectByCodeAndApplication(String code, String application) {
        Criteria criteria = Criteria.where("code").is(code).and("application").is(application);
        Query query = new Query(criteria);
        return mongoMultiRepositoryDecorator.findOne(query, ExtendConfig.class);
    }

    public void insert(ExtendConfig extendConfig) {
        mongoMultiRepositoryDecorator.insert(extendConfig);
    }

    public void delete(ExtendConfig extendConfig) {
        mongoMultiRepositoryDecorator.delete(extendConfig);
    }
}
