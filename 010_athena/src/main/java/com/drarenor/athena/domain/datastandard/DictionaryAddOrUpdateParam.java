/*
 * One dictionary to add or update: its key, description and standard flag, the owning application
 * and tenant, its option values and the per-locale texts of its own fields.
 */
package com.drarenor.athena.domain.datastandard;

import com.drarenor.athena.domain.dictionary.DictionaryValue;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class DictionaryAddOrUpdateParam {
    private String key;
    private String description;
    /**
     * Y for standard data, N otherwise.
     */
    private String standard;
    private String application;
    private String tenantId;
    private List<DictionaryValue> values;
    private Map<String, Map<String, String>> lang;
}
