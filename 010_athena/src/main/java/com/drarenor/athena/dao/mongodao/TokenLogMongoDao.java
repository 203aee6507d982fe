/*
 * Persists TokenLog entries through the primary repository decorator's insert; the class offers no
 * way to read them back.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.user.TokenLog;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Tokens handed out to git and other tools.
 */
@Repository
public class TokenLogMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void insert(TokenLog entity) {
        // The decorator's insert result is discarded.
        mongoPrimaryRepositoryDecorator.insert(entity);
    }
}
