/*
 * MongoDB document in the tokenLog collection: each record holds a token and a Redis token as
 * strings, with operate type and time, tenant, branch, an SSO message and an embedded UserDO.
 */
package com.drarenor.athena.domain.user;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "tokenLog")
public class TokenLog extends MongoBaseDto {

    /**
     * Spring Data maps this field to the document's _id.
     */
    @Id
    private String objectId;
    private String name;
    private String operateType;
    private String operateTime;
    private String token;
    private String branch;
    private String tenantName;
    private String ssoVerificationMsg;
    private String redisToken;
    private UserDO userDO;
    private String uuid;
}
