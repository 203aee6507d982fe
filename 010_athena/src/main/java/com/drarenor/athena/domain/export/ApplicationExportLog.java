/*
 * Records one application export: the application, code, identifiers and the id of the zip file.
 * Setters chain.
 */
package com.drarenor.athena.domain.export;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApplicationExportLog {
    private String application;
    private String code;
    private String identifier;
    private String numIdentifier;
    private String zipFileId;
}
