/*
 * Lombok-built bean that names a graph node by a string id, with its labels, namespace path and
 * tenant, and its relations to target nodes as RelationTable entries.
 */
package com.drarenor.athena.neo4j.domain.tag;

import com.drarenor.athena.neo4j.domain.base.RelationTable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelatedObject {
    private String id;
    private List<String> labels;
    private String namespacePath;
    private List<RelationTable> relationTable;
    private String tenantId;
}
