/*
 * Persists DeleteApplicationDetail records through the primary repository decorator's insert and
 * offers nothing to read them back.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.application.DeleteApplicationDetail;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Step records of application deletions, kept in the primary (branch-independent) database.
 */
@Repository
public class DeleteApplicationDetailMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public DeleteApplicationDetail insert(DeleteApplicationDetail deleteApplicationDetail) {
        // Hands back the decorator's insert result, so the caller can use the record as the
        // decorator returns it.
        return mongoPrimaryRepositoryDecorator.insert(deleteApplicationDetail);
    }
}
