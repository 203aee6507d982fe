/*
 * The files, with their content, sent for one merge request of an application to resolve its
 * conflicts.
 */
package com.drarenor.athena.dto.archive;

import java.util.List;

import lombok.Data;

@Data
public class ResolveConflictsDto {
    private String application;
    private List<FileDto> files;
    private Long mergeRequestId;
}
