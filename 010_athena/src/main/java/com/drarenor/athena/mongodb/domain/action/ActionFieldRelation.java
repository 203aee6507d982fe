package com.drarenor.athena.mongodb.domain.action;

import lombok.Data;

@Data
public class ActionFieldRelation {
    private String application;
    private String endActionId;
    private String endFieldFullPath;
    private String objectId;
    private String relationType;
    private String startActionId;
    private String startFieldFullPath;
}
