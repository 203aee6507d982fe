package com.drarenor.athena.domain.datastandard;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class DictionaryBatchUpdateStandardRequest {
    /**
     * Each entry names a dictionary by key and tenantId.
     */
    private List<Map<String, Object>> keys;
    private String standard;
}
