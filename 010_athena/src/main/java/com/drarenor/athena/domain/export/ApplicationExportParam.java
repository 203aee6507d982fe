/*
 * Asks to export an application from its current branch under an identifier.
 */
package com.drarenor.athena.domain.export;

import lombok.Data;

@Data
public class ApplicationExportParam {
    private String application;
    private String currentBranch;
    private String identifier;
}
