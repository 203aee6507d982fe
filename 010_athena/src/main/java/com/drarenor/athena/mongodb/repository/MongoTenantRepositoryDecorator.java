/*
 * Sends every operation the base decorator runs to the database MongodbConfig.getTenantDatabase
 * names, by answering a single-entry branch map and the matching branch name whatever the thread's
 * branch key or the user's branch.
 */
package com.drarenor.athena.mongodb.repository;

import com.drarenor.athena.config.mongodb.MongodbConfig;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Works on the tenant database (spring.data.mongodb.tenant-database), where tenant-owned copies live.
 */
@Component
public class MongoTenantRepositoryDecorator extends MongoUserRepositoryDecorator {
    /**
     * The only key of the map and the branch name returned; the two must stay equal, or the name
     * would match no entry.
     */
    private static final String TENANT = "tenant";

    @Autowired
    private MongodbConfig mongodbConfig;

    @Override
    Map<String, String> getBranchDBNameMap() {
        // The tenant database name is read from MongodbConfig on every call, and a new map is
        // built each time.
        return Collections.singletonMap(TENANT, mongodbConfig.getTenantDatabase());
    }

    @Override
    String getBranchName() {
        return TENANT;
    }
}
