/*
 * Wraps a batch of dictionaries to add or update in one request.
 */
package com.drarenor.athena.domain.datastandard;

import java.util.List;

import lombok.Data;

@Data
public class DictionaryAddOrUpdateRequest {
    private List<DictionaryAddOrUpdateParam> dictionaryAddList;
}
