package com.drarenor.athena.neo4j.domain.common;

import com.drarenor.athena.neo4j.domain.base.RelationTable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Language node of the knowledge graph: one translation (locale and text) that a node points at with a
 * TRANSLATION relation.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Language {
    private Long id;
    private String locale;
    private String name;
    private List<String> labels;
    private String namespacePath;
    private String source;
    private List<RelationTable> relationTable;
}
