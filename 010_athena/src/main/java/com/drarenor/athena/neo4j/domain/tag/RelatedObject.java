package com.drarenor.athena.neo4j.domain.tag;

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
    private List<Object> relationTable;
    private String tenantId;
}
