/*
 * Maps a source id to a target id; eventEnable is a string.
 */
package com.drarenor.athena.domain.modeldesign.model;

import lombok.Data;

@Data
public class ModelEventMapping {
    private String eventEnable;
    private String sourceId;
    private String targetId;
}
