package com.drarenor.athena.dto.dictionary;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One dictionary option as the runtime reads it.
 */
@Data
@Accessors(chain = true)
public class RuntimeDictionaryDto {
    private String application;
    private String key;
    private String code;
    private String value;
    private String desc;
    private Map<String, Map<String, String>> lang;
}
