/*
 * Lists the PageDesignModelRelation documents of one model and service and inserts new ones,
 * through the multi-versions repository decorator.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.modeldesign.PageDesignModelRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Relations between page-design models, in the current branch.
 */
@Repository
public class PageDesignModelRelationDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public List<PageDesignModelRelation> findByModelCode(String modelCode, String serviceCode) {
        // Both modelCode and serviceCode must match.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("modelCode").is(modelCode).and("serviceCode").is(serviceCode)), PageDesignModelRelation.class);
    }

    public void insertRelations(PageDesignModelRelation relation) {
        // Adds one relation per call. Nothing in this class replaces or removes older relations.
        mongoMultiVersionsRepositoryDecorator.insert(relation);
    }
}
