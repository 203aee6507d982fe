/*
 * Inserts PageDesignModelChild documents and lists the children of a parent model within one
 * service, through the multi-versions repository decorator.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.modeldesign.PageDesignModelChild;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Child tables of page-design models, in the current branch.
 */
@Repository
public class PageDesignModelChildDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void insert(PageDesignModelChild entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public List<PageDesignModelChild> queryChildrenTables(String modelCode, String serviceCode) {
        // The modelCode argument is matched against the parentModelCode field, not a modelCode
        // field. The result is therefore the children whose parent is that model and whose
        // serviceCode equals the second argument.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("parentModelCode").is(modelCode).and("serviceCode").is(serviceCode)), PageDesignModelChild.class);
    }
}
