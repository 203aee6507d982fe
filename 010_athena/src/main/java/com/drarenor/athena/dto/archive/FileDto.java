/*
 * The content of a file at a given path.
 */
package com.drarenor.athena.dto.archive;

import lombok.Data;

@Data
public class FileDto {
    private String content;
    private String path;
}
