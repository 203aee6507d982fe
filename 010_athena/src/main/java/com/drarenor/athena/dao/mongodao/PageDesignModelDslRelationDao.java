/*
 * Keeps PageDesignModelDslRelation documents, each linking one model code to one page design
 * within a service and application, through the multi-versions repository decorator. saveRelations
 * replaces a page design's set: it removes the existing relations first, then inserts one document
 * per model code.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.modeldesign.PageDesignModelDslRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Which page DSLs use which model, in the current branch.
 */
@Repository
public class PageDesignModelDslRelationDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public List<PageDesignModelDslRelation> findByModelCode(String modelCode, String serviceCode) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("modelCode").is(modelCode).and("serviceCode").is(serviceCode)), PageDesignModelDslRelation.class);
    }

    public void insertRelations(PageDesignModelDslRelation relation) {
        mongoMultiVersionsRepositoryDecorator.insert(relation);
    }

    /**
     * Drops the relations of a page design.
     */
    public void remove(String pageDesignCode) {
        // Removes every relation of the page design, whatever its model, service or application.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("pageDesignCode").is(pageDesignCode)), PageDesignModelDslRelation.class);
    }

    /**
     * Makes the page design's model relations exactly the given model codes.
     */
    public void saveRelations(List<String> modelCodes, String pageDesignCode, String serviceCode, String application) {
        // The removal runs first so old links do not survive next to the new ones. An empty
        // modelCodes list therefore leaves the page design with no relations at all.
        remove(pageDesignCode);
        // Each entry gives one insert and duplicates are not filtered, so codes [M, M] store two
        // identical relations.
        for (String modelCode : modelCodes) {
            PageDesignModelDslRelation relation = new PageDesignModelDslRelation();
            relation.setModelCode(modelCode);
            relation.setPageDesignCode(pageDesignCode);
            relation.setServiceCode(serviceCode);
            relation.setApplication(application);
            mongoMultiVersionsRepositoryDecorator.insert(relation);
        }
    }
}
