/*
 * Plain holder of a user's sid, tenant, token, id and name.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity;

import lombok.Data;

@Data
public class AthenaUser {
    private Long sid;
    private String tenantId;
    private String token;
    private String userId;
    private String userName;
}
