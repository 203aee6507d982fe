/*
 * One file difference: its path, and the source and target sides with their contents.
 */
package com.drarenor.athena.dto.archive;

import lombok.Data;

@Data
public class DiffFilesDto {
    private String path;
    private String source;
    private String sourceContent;
    private String target;
    private String targetContent;
}
