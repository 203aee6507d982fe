/*
 * A node of a GraphVo has a numeric id, a label array and a free map of properties, and is built
 * with the builder or setters.
 */
package com.drarenor.athena.dto.task;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GraphNodeVo {
    private long id;
    private String[] labels;
    private Map<String,Object> properties;
}
