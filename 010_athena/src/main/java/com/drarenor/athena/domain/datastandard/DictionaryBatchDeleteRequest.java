/*
 * Names the dictionaries that one batch delete removes.
 */
package com.drarenor.athena.domain.datastandard;

import java.util.List;

import lombok.Data;

@Data
public class DictionaryBatchDeleteRequest {
    /**
     * enumKeys of the dictionaries.
     */
    private List<String> keys;
}
