/*
 * Keeps the links between applications and the objects that belong to them, through the
 * multi-version repository decorator. Besides fixed-field lookups, it passes caller-built queries
 * straight to the decorator for find, findOne and remove.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Which objects belong to which application, in the current branch.
 */
@Repository
public class ApplicationRelationMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Deletes only links whose application code, object code and type all match. This filters on
     * the appCode field, while the code lookups below filter on application.
     */
    public void deleteByAppCodeAndCodeAndType(String appCode, String code, String type) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("appCode").is(appCode).and("code").is(code).and("type").is(type)), ApplicationRelation.class);
    }

    /**
     * The caller's query is used as given; no application or type filter is added here.
     */
    public List<ApplicationRelation> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, ApplicationRelation.class);
    }

    public ApplicationRelation findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationRelation.class);
    }

    public ApplicationRelation insert(ApplicationRelation entity) {
        return mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public void insertAll(List<ApplicationRelation> entities) {
        mongoMultiVersionsRepositoryDecorator.insertAll(entities);
    }

    /**
     * Removes every link the caller's query matches; an empty query places no limit on it.
     */
    public void remove(Query query) {
        mongoMultiVersionsRepositoryDecorator.remove(query, ApplicationRelation.class);
    }

    public ApplicationRelation save(ApplicationRelation entity) {
        return mongoMultiVersionsRepositoryDecorator.save(entity);
    }

    /**
     * Returns every link whose code is in the list and that has the given type and application.
     */
    public List<ApplicationRelation> selectByCodeAndTypeAndApplication(List<String> code, String type, String application) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("code").in(code).and("type").is(type).and("application").is(application)), ApplicationRelation.class);
    }

    /**
     * The project relation of a code.
     */
    public ApplicationRelation selectByCodeAndType(String code) {
        // The type is fixed to the project node type, so only the code is passed. If the code has
        // project links in several applications, only one of them is returned.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code).and("type").is(TreeNodeTypeEnum.PROJECT.getCode())), ApplicationRelation.class);
    }
}
