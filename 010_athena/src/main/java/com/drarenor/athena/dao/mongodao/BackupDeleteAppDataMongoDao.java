/*
 * Records a backup of a deleted application by handing a BackupDeleteAppData to the primary
 * repository decorator's insert. No read or delete path exists here.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.BackupDeleteAppData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Backups of deleted applications, kept in the primary (branch-independent) database.
 */
@Repository
public class BackupDeleteAppDataMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Returns the decorator's insert result directly, so a caller can use the record as the
     * decorator hands it back.
     */
    public BackupDeleteAppData insert(BackupDeleteAppData backupDeleteAppData) {
        return mongoPrimaryRepositoryDecorator.insert(backupDeleteAppData);
    }
}
