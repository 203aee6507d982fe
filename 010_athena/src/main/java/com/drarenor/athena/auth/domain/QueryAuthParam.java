package com.drarenor.athena.auth.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Which policies to list: a user's, on a resource type, of resources separated by ";".
 */
@Data
@Accessors(chain = true)
public class QueryAuthParam {
    private String userId;
    private String resourceType;
    private String resourceId;
    private String authType;
}
