package com.drarenor.athena.domain.publish.pipeline;

import lombok.Data;

/**
 * An application published to a deploy environment ("all" alone: every application), with the
 * version published there.
 */
@Data
public class EnvApp {
    private String application;
    private String version;
    private String description;
}
