package com.drarenor.athena.domain.publish.pipeline;

import java.util.List;

import lombok.Data;

/**
 * The deploy pipeline of a tenant, read from the deploy service as JSON: groups of environment
 * node trees.
 */
@Data
public class TenantPipeLine {
    private List<Group> groups;
}
