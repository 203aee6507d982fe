package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class ChildModelAddDto {
    private String application;
    private String code;
    private String comment;
    private Map<String, MultiLanguageDTO> lang;
    private String mainModelCode;
    private String serviceCode;
}
