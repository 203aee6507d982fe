package com.drarenor.athena.auth.metadata.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A user's role on a resource as the role lists show it.
 */
@Data
@Accessors(chain = true)
public class ResourceRole {
    private String userId;
    private String userName;
    private String userPhoto;
    private String role;
    private String resourceType;
    private String resourceId;
    private String status;
    private String description;
    private boolean creator;
    private Boolean isTenantSuper;
}
