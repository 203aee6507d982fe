package com.drarenor.athena.neo4j.domain.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelationTable {
    /** a graph id (Long) or a code (String) of the target node */
    private Object targetId;
    private String targetLabel;
    private String type;
}
