/*
 * A plan for resolving exceptions: plan id and name, owning project code, and per-language texts.
 */
package com.drarenor.athena.mongodb.domain.task;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class ExceptionResolvePlan {
    private Map<String, MultiLanguageDTO> lang;
    private String planId;
    private String planName;
    private String projectCode;
}
