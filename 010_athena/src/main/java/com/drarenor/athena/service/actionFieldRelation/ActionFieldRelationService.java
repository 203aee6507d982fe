package com.drarenor.athena.service.actionFieldRelation;

import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;

public interface ActionFieldRelationService {
    /**
     * Copies the field relations between the actions of the source application into the target application.
     */
    void copyActionFieldRelation(ApplicationCopyMappingDto applicationCopyMappingDto);
}
