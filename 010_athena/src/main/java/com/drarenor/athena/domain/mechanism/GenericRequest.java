/*
 * A generic request naming an application, code, node, copy source and target source type.
 */
package com.drarenor.athena.domain.mechanism;

import lombok.Data;

@Data
public class GenericRequest {
    private String application;
    private String code;
    private String copyComeFrom;
    private String nodeId;
    private String targetSourceType;
}
