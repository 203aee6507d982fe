/*
 * Groups a pipeline under the root of one node tree.
 */
package com.drarenor.athena.domain.publish.pipeline;

import lombok.Data;

@Data
public class Group {
    private Node node;
}
