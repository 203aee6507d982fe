/*
 * Describes a data filter of a process page: its code, title with translations, data source names,
 * and Boolean API and default flags.
 */
package com.drarenor.athena.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class DataFilterVO {
    private Boolean apiFilter;
    private String code;
    private List<String> dataSourceNames;
    private Boolean defaultFilter;
    private Map<String,MultiLanguageDTO> lang;
    private String title;
}
