package com.drarenor.athena.auth.metadata.domain;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Actions allowed or denied (effect) on a resource; code is userId#role#policyN.
 */
@Data
@Accessors(chain = true)
public class AuthorityPolicy {
    private String code;
    private String accreditRole;
    private String resourceType;
    private String resourceId;
    private String authType;
    private String effect;
    private List<String> action;
}
