/*
 * Writes business types in one batch through the multi-versions Mongo repository decorator, which
 * performs the insert and any version handling.
 */
package com.drarenor.athena.agiledata.dao;

import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * @Desc :业务类型表 Dao
 */
@Repository
public class BusinessTypeDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void insertBatch(List<BusinessType> businessTypes) {
        mongoMultiVersionsRepositoryDecorator.insertAll(businessTypes);
    }
}
