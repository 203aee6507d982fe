/*
 * A request to create a branch for an application from a source branch, with a target branch,
 * title, description and its translations.
 */
package com.drarenor.athena.dto.archive;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class CheckoutDto {
    private String application;
    private String branchName;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
    private String sourceBranch;
    private String targetBranch;
    private String title;
}
