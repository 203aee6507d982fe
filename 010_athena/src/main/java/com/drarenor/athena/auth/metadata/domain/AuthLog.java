package com.drarenor.athena.auth.metadata.domain;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One authorisation operation as it was asked (param is the request as JSON).
 */
@Data
@Accessors(chain = true)
public class AuthLog {
    private Date time;
    private String param;
    private String operate_user;
    private String operate_tenant;
    private String operate;
}
