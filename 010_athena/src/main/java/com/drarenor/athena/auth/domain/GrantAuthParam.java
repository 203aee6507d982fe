package com.drarenor.athena.auth.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A role (e.g. "application:mgr") given to, asked for or taken from a user on an application,
 * the tenant or an assignment.
 */
@Data
@Accessors(chain = true)
public class GrantAuthParam {
    private String userId;
    private String role;
    private String application;
    private String assignment;
    private String status;
    private String description;
    private Boolean retainAuth;
}
