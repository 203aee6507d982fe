/*
 * Describes a version with its remark and an effective flag that may be null.
 */
package com.drarenor.athena.domain.project;

import lombok.Data;

@Data
public class VersionInfo {
    private Boolean effective;
    private String version;
    private String versionRemark;
}
