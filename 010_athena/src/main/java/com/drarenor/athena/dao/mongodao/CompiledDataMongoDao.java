package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.CompiledData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Compiled application data.
 */
@Repository
public class CompiledDataMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void insert(CompiledData entity) {
        mongoPrimaryRepositoryDecorator.insert(entity);
    }
}
