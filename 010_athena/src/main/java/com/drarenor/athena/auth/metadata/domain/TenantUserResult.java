package com.drarenor.athena.auth.metadata.domain;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The users of a tenant as the deployer answers them (each with at least id and name).
 */
@Data
public class TenantUserResult {
    private List<Map<String, Object>> userList;
}
