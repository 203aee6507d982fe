package com.drarenor.athena.auth.metadata.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Binds a subject (user) to a policy it got through a role on a resource.
 */
@Data
@Accessors(chain = true)
public class Authority {
    private String code;
    private String accreditRole;
    private String relatePolicy;
    private String subjectCode;
    private String subjectType;
    private String resourceId;
}
