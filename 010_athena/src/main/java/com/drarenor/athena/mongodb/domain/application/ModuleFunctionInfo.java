/*
 * Carries text for a module function in several languages, held in the lang map under string keys,
 * plus a placeholder template.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class ModuleFunctionInfo {

    private Map<String, MultiLanguageDTO> lang;

    /**
     *     例如： "<number>个子项"
     */
    private String placeholder;
}
