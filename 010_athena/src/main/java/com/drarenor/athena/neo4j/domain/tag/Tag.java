package com.drarenor.athena.neo4j.domain.tag;

import com.drarenor.athena.neo4j.domain.base.RelationTable;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Tag node of the knowledge graph, compiled from a designer tag: code, name and translations, category and type,
 * where it applies (scope, namespace path) and its relations (TRANSLATION to Language nodes).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Tag {
    private Long id;
    private String code;
    private String name;
    private Map<String, Object> lang;
    private String category;
    private String type;
    private List<String> labels;
    private String[] scope;
    private Integer status;
    private String source;
    private String namespacePath;
    private String tenantId;
    private List<RelationTable> relationTable;
}
