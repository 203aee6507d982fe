/*
 * Ties fieldId to relatedFieldId, with relate, relatedType and relatedApiType describing the link
 * and the bound APIs.
 */
package com.drarenor.athena.mongodb.domain.api;

import java.util.List;

import lombok.Data;

@Data
public class RelateColumnInfo {
    private List<RelevanceApiInfo> bindApiList;
    private String fieldId;
    private String relate;
    private String relatedApiType;
    private String relatedFieldId;
    private String relatedType;
}
