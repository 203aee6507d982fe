package com.drarenor.athena.mongodb.domain.system;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A collection that takes part in application branches: where it lives, its primary key, the
 * field naming its application and the class of its documents; abandon marks whether it is in use.
 */
@Data
@Document(collection = "sys_branchCollection")
public class SysBranchCollection {
    public static final String VALID_ABANDON = "0";

    private String collection;
    private String databaseName;
    private String primaryKey;
    private String applicationKey;
    private String classPackage;
    private String abandon;
}
