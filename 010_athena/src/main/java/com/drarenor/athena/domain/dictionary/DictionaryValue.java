package com.drarenor.athena.domain.dictionary;

import java.util.Map;

import lombok.Data;

/**
 * One option of a drop-down dictionary; lang maps a field name (value, desc) to its text per locale.
 */
@Data
public class DictionaryValue {
    private String code;
    private String value;
    private String desc;
    private Map<String, Map<String, String>> lang;
}
