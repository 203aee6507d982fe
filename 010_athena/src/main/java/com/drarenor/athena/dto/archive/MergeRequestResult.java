/*
 * The id, state and title of a merge request for an application, with the file differences it
 * contains.
 */
package com.drarenor.athena.dto.archive;

import java.util.List;

import lombok.Data;

@Data
public class MergeRequestResult {
    private String application;
    private List<DiffFilesDto> diffs;
    private Long mergeRequestId;
    private String mergeState;
    private String title;
}
