/*
 * Lombok holder for a portal: its application, code and name, and a lang map whose values are
 * multi-language String entries.
 */
package com.drarenor.athena.mongodb.domain.workBench;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class WorkBenchPortal {
    private String application;
    private String code;
    private Map<String,MultiLanguageDTO<String>> lang;
    private String name;
}
