/*
 * A solution plan with id, plan id and name, owning project code, labels, per-language texts and
 * relation tables from the neo4j domain.
 */
package com.drarenor.athena.mongodb.domain.task;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.neo4j.domain.base.RelationTable;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SolvePlan {
    private String id;
    private List<String> labels;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
    private String planId;
    private String projectCode;
    private List<RelationTable> relationTable;
}
