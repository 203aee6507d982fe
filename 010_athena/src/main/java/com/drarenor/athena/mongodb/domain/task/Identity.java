/*
 * A performer identity: its type, value, name and variable, whether it is a business one, and
 * per-language texts.
 */
package com.drarenor.athena.mongodb.domain.task;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class Identity {
    private Boolean isBusiness;
    private Map<String,MultiLanguageDTO> lang;
    private String performerName;
    private String performerType;
    private String performerValue;
    private String performerVariable;
}
