/*
 * One user's access to an application in a tenant at a time; setters chain, returning this.
 */
package com.drarenor.athena.mongodb.domain.application;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccessRecord {
    private String application;
    private Boolean individual;
    private String tenantId;
    private Date time;
    private String userId;
}
