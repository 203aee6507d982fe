/*
 * Writes data backed up before branch operations, through the primary repository decorator. It
 * offers only insert, with no read, update or delete.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.multiBranch.BackupData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Data backed up before branch operations.
 */
@Repository
public class BackupDataMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Each call adds a new backup record.
     */
    public void insert(BackupData entity) {
        mongoPrimaryRepositoryDecorator.insert(entity);
    }
}
