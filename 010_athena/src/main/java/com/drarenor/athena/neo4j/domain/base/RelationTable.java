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
    private String targetId;
    private String targetLabel;
    private String type;
}
