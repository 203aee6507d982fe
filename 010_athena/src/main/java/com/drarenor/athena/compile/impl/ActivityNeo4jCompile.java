/*
 * Writes one activity node as compiled JSON under neo4j/Activity, named by its code. The empty
 * collection argument is dropped from the path, and a null node writes nothing.
 */
package com.drarenor.athena.compile.impl;

import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import org.springframework.stereotype.Service;

/**
 * Compiles one activity node into the neo4j Activity data.
 */
@Service
public class ActivityNeo4jCompile extends AbstractDataCompile {

    public void doCompileSingle(CompileDto compileDto, Neo4jActivity activity) {
        super.writeCompiled(compileDto, activity, Neo4jActivity::getCode, "neo4j", "Activity", "");
    }
}
