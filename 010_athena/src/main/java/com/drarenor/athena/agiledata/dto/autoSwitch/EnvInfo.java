/*
 * Environment listed on an EnvNode: code, display name and its translations.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class EnvInfo {
    private String env;
    private String envName;
    private Map<String, MultiLanguageDTO> lang;
}
