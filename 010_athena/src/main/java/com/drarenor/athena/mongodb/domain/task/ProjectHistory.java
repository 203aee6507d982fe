package com.drarenor.athena.mongodb.domain.task;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class ProjectHistory {
    private String adpStatus;
    private String adpVersion;
    private String code;
    private String engine;
    private Map<String,MultiLanguageDTO> lang;
    private String objectId;
}
