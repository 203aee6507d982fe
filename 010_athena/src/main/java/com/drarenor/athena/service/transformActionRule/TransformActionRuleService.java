package com.drarenor.athena.service.transformActionRule;

import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;

public interface TransformActionRuleService {
    /**
     * Copies the transform (blocking) rules of the source application's actions into the target application.
     */
    void copyTransformActionRule(ApplicationCopyMappingDto applicationCopyMappingDto);
}
