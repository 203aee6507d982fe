/*
 * Stores and looks up application log records through the primary-repository decorator, which
 * Spring injects by setter. A record is found by its appCode together with its type, and it is
 * written with either insert or save.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.application.ApplicationLog;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class ApplicationLogMongoDao {

    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Spring calls this setter to inject the decorator. The methods below need it to be set first.
     */
    @Autowired
    public void setMongoPrimaryRepositoryDecorator(MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator) {
        this.mongoPrimaryRepositoryDecorator = mongoPrimaryRepositoryDecorator;
    }

    public ApplicationLog selectByAppCodeAndType(String code, String type) {
        // Both appCode and type must match. findOne returns a single record, or null when none
        // matches.
        Criteria criteria = Criteria.where("appCode").is(code)
                .and("type").is(type);
        return mongoPrimaryRepositoryDecorator.findOne(new Query(criteria), ApplicationLog.class);
    }

    public void insert(ApplicationLog applicationLog) {
        mongoPrimaryRepositoryDecorator.insert(applicationLog);
    }

    public void save(ApplicationLog applicationLog) {
        mongoPrimaryRepositoryDecorator.save(applicationLog);
    }
}
