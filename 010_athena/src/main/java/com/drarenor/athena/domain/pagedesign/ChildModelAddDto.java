/*
 * Carries code, comment and language texts of a child model to add under mainModelCode.
 */
package com.drarenor.athena.domain.pagedesign;


import java.util.Map;

import lombok.Data;

@Data
public class ChildModelAddDto {
    private String application;
    private String code;
    private String comment;
    private Map<String, Map<String, String>> lang;
    private String mainModelCode;
    private String serviceCode;
}
