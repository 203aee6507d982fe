/*
 * Holds a graph of GraphNodeVo nodes and GraphRelationShipVo edges, where the edges refer to nodes
 * by their ids.
 */
package com.drarenor.athena.dto.task;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GraphVo {
    private List<GraphNodeVo> nodes;
    private List<GraphRelationShipVo> relationships;
}
