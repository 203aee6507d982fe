/*
 * Describes a pipeline node that names a service, with child nodes nesting the tree.
 */
package com.drarenor.athena.domain.publish.pipeline;

import java.util.List;

import lombok.Data;

@Data
public class Node {
    private List<Node> children;
    private String serviceId;
    private String serviceName;
}
