/*
 * A request to open a merge request from a source branch to a target branch of an application,
 * with its title.
 */
package com.drarenor.athena.dto.archive;

import lombok.Data;

@Data
public class CreateMergeRequestDto {
    private String application;
    private String sourceBranchName;
    private String targetBranchName;
    private String title;
}
