package com.drarenor.athena.mongodb.domain.action;

import lombok.Data;

@Data
public class TransformActionRule {
    private String application;
    private String objectId;
    private String ruleId;
}
