/*
 * Archive data: lists of strings by key, plus an untyped key map.
 */
package com.drarenor.athena.dto.archive;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ApplicationData {
    private Map<String,List<String>> data;
    private Map<Object,Object> keyMap;
}
