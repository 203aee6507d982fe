/*
 * Definition of a mechanism in a group, holding its assign, control, drive, limit and policy data
 * as plain strings; objectId is the @Id.
 */
package com.drarenor.athena.mongodb.domain.mechanism;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class MechanismDefinition {
    private String application;
    private String assignData;
    private String code;
    private String controlData;
    private String driveData;
    private String limitData;
    private String mechanismGroupCode;
    private String name;
    @Id
    private String objectId;
    private String policyData;
}
