package com.drarenor.athena.auth.metadata.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A role given to (or asked for by) a user on a resource, with its audit status.
 */
@Data
@Accessors(chain = true)
public class ResourceAuthorization {
    private String code;
    private String accreditRole;
    private String accreditObject;
    private String resourceType;
    private String resourceId;
    private String status;
    private String description;
}
