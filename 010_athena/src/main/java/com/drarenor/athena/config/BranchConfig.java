package com.drarenor.athena.config;

import com.drarenor.athena.config.mongodb.MongodbConfig;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The databases of the design branches (taken from spring.data.mongodb.* at start; the defaults are
 * the names application.yml gives), which branch may be created from which, and the collections a
 * page design is migrated with.
 */
@Component
public class BranchConfig {
    public static String DEV_BRANCH_NAME_DATABASE = "athena_develop";
    public static String SYS_BRANCH_NAME_DATABASE = "athena_sys";
    public static String TEST_BRANCH_NAME_DATABASE = "athena_test";
    public static String MASTER_BRANCH_NAME_DATABASE = "athena_master";
    public static String BAK_BRANCH_NAME_DATABASE = "athena_bak";

    /**
     * Source branch -> the branches that may be created from it (develop, test, master, bak in turn).
     */
    public static final Map<String, List<String>> BRANCH_CREATE_MAP;

    /**
     * Design object (class name with a lower-case first letter) -> its collection.
     */
    public static final Map<String, String> MODEL_DB_MAP_4_PAGE_DESIGN;

    static {
        Map<String, List<String>> branchCreate = new HashMap<>();
        branchCreate.put("develop", Collections.singletonList("test"));
        branchCreate.put("test", Collections.singletonList("master"));
        branchCreate.put("master", Collections.singletonList("bak"));
        BRANCH_CREATE_MAP = Collections.unmodifiableMap(branchCreate);

        Map<String, String> pageDesignCollections = new HashMap<>();
        pageDesignCollections.put("pageDesign", "pageDesign");
        pageDesignCollections.put("activityConfig", "activityConfigs");
        pageDesignCollections.put("neo4jActivity", "neo4jActivity");
        pageDesignCollections.put("pageDesignModel", "pageDesignModel");
        pageDesignCollections.put("applicationRelation", "applicationRelation");
        pageDesignCollections.put("businessDirModel", "businessDirModel");
        MODEL_DB_MAP_4_PAGE_DESIGN = Collections.unmodifiableMap(pageDesignCollections);
    }

    /**
     * The associated collections written when a page design is migrated to another branch.
     */
    private final Set<String> pageDesignMigrationCollectionNames = new HashSet<>(Arrays.asList(
            "pageDesign", "activityConfigs", "neo4jActivity", "applicationRelation", "businessDirModel"));

    @Autowired
    private MongodbConfig mongodbConfig;

    @PostConstruct
    public void init() {
        DEV_BRANCH_NAME_DATABASE = orDefault(mongodbConfig.getDatabase(), DEV_BRANCH_NAME_DATABASE);
        SYS_BRANCH_NAME_DATABASE = orDefault(mongodbConfig.getSysDatabase(), SYS_BRANCH_NAME_DATABASE);
        TEST_BRANCH_NAME_DATABASE = orDefault(mongodbConfig.getTestDatabase(), TEST_BRANCH_NAME_DATABASE);
        MASTER_BRANCH_NAME_DATABASE = orDefault(mongodbConfig.getMasterDatabase(), MASTER_BRANCH_NAME_DATABASE);
        BAK_BRANCH_NAME_DATABASE = orDefault(mongodbConfig.getBakDatabase(), BAK_BRANCH_NAME_DATABASE);
    }

    public Set<String> getPageDesignMigrationCollectionNames() {
        return pageDesignMigrationCollectionNames;
    }

    private static String orDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }
}
