package com.drarenor.athena.auth.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One permission question: may the current user do requiredActions on the resource? An action
 * starting with ":" is relative to resourceType (":mgr" on "application" is "application:mgr").
 */
@Data
@Accessors(chain = true)
public class AuthSingleQuery {
    private String resourceType;
    private String resourceId;
    private String[] requiredActions;
}
