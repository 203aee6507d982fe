package com.drarenor.athena.service.codeStandard;

import com.drarenor.athena.utils.SnowFlake;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Makes the codes of new design objects: a standard code is the object type (DE, TK, PC...), "_"
 * and a unique number; an individual-case code has "UC_" in front of it.
 */
@Component
public class BuildGeneratorCodeUtil {

    private static final String INDIVIDUAL_CASE_PREFIX = "UC_";

    public String createStandardCode(String application, String type) {
        return type + "_" + SnowFlake.getInstance().newId();
    }

    public String individualCase(String application, String type) {
        return INDIVIDUAL_CASE_PREFIX + createStandardCode(application, type);
    }

    /**
     * Codes of tenant-level configurations, which belong to no application.
     */
    public String createStandardCodeConfig(String tenantId, String type) {
        return type + "_" + SnowFlake.getInstance().newId();
    }

    /**
     * The id of an event made by hand comes from the code the user typed, so the same code twice
     * gives the same id; without one a standard code of type EV is made.
     */
    public String createStandardCodeOfEvent(String application, String customCode, String sourceType) {
        if (StringUtils.isBlank(customCode)) {
            return createStandardCode(application, "EV");
        }
        return sourceType + "_" + customCode;
    }
}
