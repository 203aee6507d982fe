/*
 * Parameters of a copy: the origin code, the new code and name, the target application and
 * per-language texts.
 */
package com.drarenor.athena.mongodb.domain.monitorRule;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class CopyParam {
    private String application;
    private Map<String,MultiLanguageDTO> lang;
    private String newCode;
    private String newName;
    private String originCode;
}
