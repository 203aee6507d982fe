package com.drarenor.athena.auth.metadata.domain;

import java.util.List;

import lombok.Data;

/**
 * The policies a role brings (permission/template/*.json).
 */
@Data
public class UserPermission {
    private List<AuthorityPolicy> permission;
}
