package com.drarenor.athena.service.application.impl;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.mongodb.domain.application.ApplicationConfig;

import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Runs the Groovy scripts of an application type's configuration through the JSR-223 engine
 * named "groovy" (on the class path at run time).
 */
@Service
public class GroovyExecuteService {

    /**
     * The extra properties a new model of the type gets, from the type's script (a script whose
     * value is a Map); null when the type has no script.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getGroovyApiGenerateBeforeModelCreate(ApplicationConfig applicationConfig) {
        if (applicationConfig == null || StringUtils.isBlank(applicationConfig.getApiGenerateBeforeModelCreateScript())) {
            return null;
        }
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("groovy");
        if (engine == null) {
            throw new BusinessException("groovy script engine not available");
        }
        try {
            Object result = engine.eval(applicationConfig.getApiGenerateBeforeModelCreateScript());
            if (result != null && !(result instanceof Map)) {
                throw new BusinessException("model create script of app type " + applicationConfig.getAppType() + " gave no map");
            }
            return (Map<String, Object>) result;
        } catch (ScriptException e) {
            throw new BusinessException("model create script of app type " + applicationConfig.getAppType() + " failed: " + e.getMessage());
        }
    }
}
