/*
 * The field differences of an API sync, split into lists of added, deleted and modified
 * SyncApiDifference entries.
 */
package com.drarenor.athena.mongodb.domain.api.response;

import com.drarenor.athena.mongodb.domain.api.SyncApiDifference;

import java.util.List;

import lombok.Data;

@Data
public class SyncApiDifferenceResponse {
    private List<SyncApiDifference> addFields;
    private List<SyncApiDifference> deleteFields;
    private List<SyncApiDifference> modifyFields;
}
