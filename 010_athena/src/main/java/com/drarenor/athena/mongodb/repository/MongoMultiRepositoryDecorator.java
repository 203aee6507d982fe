package com.drarenor.athena.mongodb.repository;

import org.springframework.stereotype.Component;

/**
 * Works on the branch database of the current thread, the individual-case databases when the thread
 * is on an individual application, as MongoMultiVersionsRepositoryDecorator does.
 */
@Component
public class MongoMultiRepositoryDecorator extends MongoMultiVersionsRepositoryDecorator {
}
