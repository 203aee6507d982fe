/*
 * Output template of a mechanism, identified by application and code, with translations.
 */
package com.drarenor.athena.dto.mechanism.output;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class MechanismOutputTemplate {
    private String application;
    private String code;
    private Map<String, MultiLanguageDTO> lang;
}
