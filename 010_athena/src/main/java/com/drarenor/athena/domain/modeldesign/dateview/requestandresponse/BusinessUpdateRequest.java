/*
 * Carries the name, description, custom properties and language texts to set on the business
 * object named by businessCode.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class BusinessUpdateRequest {
    private String businessCode;
    private Map<String,String> customProperties;
    private String description;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
}
