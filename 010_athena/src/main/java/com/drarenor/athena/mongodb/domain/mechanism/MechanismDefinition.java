package com.drarenor.athena.mongodb.domain.mechanism;

import lombok.Data;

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
    private String objectId;
    private String policyData;
}
