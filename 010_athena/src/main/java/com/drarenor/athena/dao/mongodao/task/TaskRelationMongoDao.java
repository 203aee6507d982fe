/*
 * Stores and looks up TaskRelation documents, which are keyed by taskCode together with
 * applicationCode or domain. Each method builds a Spring Data MongoDB query and delegates it, with
 * TaskRelation.class, to the MongoMultiVersionsRepositoryDecorator that Spring sets through a
 * setter. insert, save and delete(TaskRelation) take an entity, while delete(Query) and removeMain
 * take caller-built queries.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class TaskRelationMongoDao {

    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator) {
        this.mongoMultiVersionsRepositoryDecorator = mongoMultiVersionsRepositoryDecorator;
    }

    /**
     * Both taskCode and applicationCode must match exactly.
     */
    public TaskRelation selectByTaskCodeAndApplication(String code, String application) {
        Criteria criteria = Criteria.where("taskCode").is(code).and("applicationCode").is(application);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, TaskRelation.class);
    }

    public void insert(TaskRelation taskRelation) {
        mongoMultiVersionsRepositoryDecorator.insert(taskRelation);
    }

    public void delete(TaskRelation taskRelation) {
        mongoMultiVersionsRepositoryDecorator.delete(taskRelation);
    }

    /**
     * The caller's filter alone decides what is deleted; the entity overload above acts on one
     * TaskRelation instead.
     */
    public void delete(Query query) {
        mongoMultiVersionsRepositoryDecorator.delete(query, TaskRelation.class);
    }

    /**
     * Filters on taskCode alone. If that code is related in several applications or domains, no
     * sort is set, so which record comes back is not fixed by this query.
     */
    public TaskRelation selectByTaskCode(String code) {
        Criteria criteria = Criteria.where("taskCode").is(code);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), TaskRelation.class);
    }

    public TaskRelation save(TaskRelation taskRelation) {
        return mongoMultiVersionsRepositoryDecorator.save(taskRelation);
    }

    /**
     * domain replaces applicationCode as the second key, so one task can be looked up per domain.
     */
    public TaskRelation selectByTaskCodeAndDomain(String code, String domain) {
        Query query
                = new Query(Criteria.where("taskCode").is(code).and("domain").is(domain));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, TaskRelation.class);
    }

    /**
     * Delegates to the decorator's removeMain variant rather than the plain delete used by the
     * overloads above.
     */
    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId, TaskRelation.class);
    }
}
