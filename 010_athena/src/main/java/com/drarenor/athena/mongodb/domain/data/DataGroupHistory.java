package com.drarenor.athena.mongodb.domain.data;

import lombok.Data;

@Data
public class DataGroupHistory {
    private String adpRemark;
    private int adpRemarkNumber;
    private String adpStatus;
    private String adpVersion;
    private String application;
    private String code;
    private String objectId;
}
