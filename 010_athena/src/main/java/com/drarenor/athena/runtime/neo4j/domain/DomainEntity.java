package com.drarenor.athena.runtime.neo4j.domain;

import lombok.Data;

import org.neo4j.ogm.annotation.GeneratedValue;
import org.neo4j.ogm.annotation.Id;

/**
 * The base of the knowledge graph's node entities: the graph id.
 */
@Data
public class DomainEntity {
    @Id
    @GeneratedValue
    private Long id;
}
