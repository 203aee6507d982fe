/*
 * Names a page view by code and name, with texts per language.
 */
package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class PageView {
    private String code;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
}
