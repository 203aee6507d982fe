package com.drarenor.athena.dto.archive;

import com.drarenor.athena.domain.pagedesign.PageDesign;

import java.util.List;

import lombok.Data;

/**
 * Moves page designs from a source branch (and application) to a target branch (and application).
 */
@Data
public class MigrationCheckoutDto {
    private String sourceApplication;
    private String targetApplication;
    private String sourceBranch;
    private String targetBranch;
    private List<PageDesign> pageDesignCodeList;
}
