package com.drarenor.athena.mongodb.domain.pageDesignModel;

import lombok.Data;

@Data
public class ApiDataFieldSimple {
    private String fullPath;
    private String required;
    private String show;
    private String stateTransferConfig;
}
