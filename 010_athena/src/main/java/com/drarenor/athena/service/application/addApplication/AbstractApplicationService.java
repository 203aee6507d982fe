package com.drarenor.athena.service.application.addApplication;

import com.drarenor.athena.domain.compile.CompileDto;

/**
 * Compile and data-collect actions of an application type configured in ApplicationConfig
 * (extraActionBean); types without one take the historical path.
 */
public abstract class AbstractApplicationService {

    public abstract void appDataCompileExtraActions(CompileDto compileDto);

    public abstract void appDataCollectExtraActions(String application, String localPath, String branch, Integer appType);
}
