package com.drarenor.athena.domain.modeldesign;

import lombok.Data;

/**
 * The resources of one cloud area sent again when its opening is retried (copied from the record's request).
 */
@Data
public class CloudResource {
    private String hostId;
    private String dbId;
    private String backendEnv;
    private String backendRouting;
    private String ingress;
}
