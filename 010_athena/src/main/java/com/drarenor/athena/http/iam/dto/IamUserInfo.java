package com.drarenor.athena.http.iam.dto;

import lombok.Data;

/**
 * A user as IAM lists it.
 */
@Data
public class IamUserInfo {
    private String id;
    private String name;
    private String email;
}
