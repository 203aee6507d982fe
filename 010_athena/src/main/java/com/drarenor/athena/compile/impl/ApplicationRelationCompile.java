package com.drarenor.athena.compile.impl;

import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import org.springframework.stereotype.Service;

/**
 * Compiles the application relation of one activity into the knowledgegraphSystem applicationRelation data,
 * keyed by the relation's type and code.
 */
@Service
public class ApplicationRelationCompile extends AbstractDataCompile {

    public void doCompileSingle(CompileDto compileDto, ApplicationRelation applicationRelation) {
        super.writeCompiled(compileDto, applicationRelation, relation -> relation.getType() + "_" + relation.getCode(),
                "mongo", "knowledgegraphSystem", "applicationRelation");
    }
}
