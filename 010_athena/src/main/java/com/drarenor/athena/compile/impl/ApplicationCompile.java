/*
 * Writes the application document as compiled JSON at
 * mongo/knowledgegraphSystem/application/<code>.json under the compiled directory, replacing any
 * earlier file with that code; a null application writes nothing.
 */
package com.drarenor.athena.compile.impl;

import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import org.springframework.stereotype.Service;

/**
 * Compiles the application document into the knowledgegraphSystem application data.
 */
@Service
public class ApplicationCompile extends AbstractDataCompile {

    public void doCompile(CompileDto compileDto, Application application) {
        super.writeCompiled(compileDto, application, Application::getCode, "mongo", "knowledgegraphSystem", "application");
    }
}
