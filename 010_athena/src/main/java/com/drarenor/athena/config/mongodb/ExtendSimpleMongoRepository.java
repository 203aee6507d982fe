/*
 * Extends SimpleMongoRepository without adding or changing any behaviour.
 */
package com.drarenor.athena.config.mongodb;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.repository.query.MongoEntityInformation;
import org.springframework.data.mongodb.repository.support.SimpleMongoRepository;

/**
 * Base class of the Spring Data repositories under MongodbConfig.BASE_PACKAGE.
 */
public class ExtendSimpleMongoRepository<T, ID> extends SimpleMongoRepository<T, ID> {
    /**
     * Spring Data calls this constructor with the entity metadata and MongoOperations when it
     * builds each repository, so the signature must stay as it is.
     */
    public ExtendSimpleMongoRepository(MongoEntityInformation<T, ID> metadata, MongoOperations mongoOperations) {
        super(metadata, mongoOperations);
    }
}
