/*
 * Sends every operation the base decorator runs to one fixed database by answering a single-entry
 * branch map and the matching branch name, whatever the thread's branch key or the user's branch.
 * The database name is read from MongodbConfig on every call, not cached here.
 */
package com.drarenor.athena.mongodb.repository;

import com.drarenor.athena.config.mongodb.MongodbConfig;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Works on the primary database (spring.data.mongodb.database), whatever branch the user is on.
 */
@Component
public class MongoPrimaryRepositoryDecorator extends MongoUserRepositoryDecorator {
    /**
     * The only key of the map and the branch name returned; the two must stay equal, or the name
     * would match no entry.
     */
    private static final String PRIMARY = "primary";

    @Autowired
    private MongodbConfig mongodbConfig;

    @Override
    Map<String, String> getBranchDBNameMap() {
        // A new single-entry map is built on each call.
        return Collections.singletonMap(PRIMARY, mongodbConfig.getDatabase());
    }

    @Override
    String getBranchName() {
        return PRIMARY;
    }
}
