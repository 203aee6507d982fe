/*
 * An edge of a GraphVo joins the nodes whose ids are startNode and endNode, carries their codes
 * alongside, and has a type string.
 */
package com.drarenor.athena.dto.task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GraphRelationShipVo {
    private long endNode;
    private String endNodeCode;
    private long id;
    private long startNode;
    private String startNodeCode;
    private String type;
}
