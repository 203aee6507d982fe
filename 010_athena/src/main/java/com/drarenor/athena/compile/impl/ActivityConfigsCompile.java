/*
 * Writes one page's activity config as compiled JSON under
 * mongo/knowledgegraphSystem/activityConfigs, with the file named by the config's code; a null
 * config writes nothing.
 */
package com.drarenor.athena.compile.impl;

import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import org.springframework.stereotype.Service;

/**
 * Compiles the activity config of one page into the knowledgegraphSystem activityConfigs data.
 */
@Service
public class ActivityConfigsCompile extends AbstractDataCompile {

    public void doCompileSingle(CompileDto compileDto, ActivityConfig activityConfig) {
        // A later config with the same code overwrites the earlier file.
        super.writeCompiled(compileDto, activityConfig, ActivityConfig::getCode, "mongo", "knowledgegraphSystem", "activityConfigs");
    }
}
