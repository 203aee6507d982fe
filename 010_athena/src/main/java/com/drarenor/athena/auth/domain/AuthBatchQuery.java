package com.drarenor.athena.auth.domain;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The same permission question for many resources of one type.
 */
@Data
@Accessors(chain = true)
public class AuthBatchQuery {
    private String resourceType;
    private List<String> resourceIds;
    private String[] requiredActions;
}
