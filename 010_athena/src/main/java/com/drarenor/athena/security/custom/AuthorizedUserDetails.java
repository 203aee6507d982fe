package com.drarenor.athena.security.custom;

import com.drarenor.athena.mysql.domain.user.UserPO;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Authentication details that carry the signed-in user.
 */
@Getter
@AllArgsConstructor
public class AuthorizedUserDetails {
    private UserPO details;
}
