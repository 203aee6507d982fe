package com.drarenor.athena.dto.archive;

import lombok.Data;

/**
 * An application in the archive list, with its status there: "haveMergeRequest", "initial" or
 * "uninitialized".
 */
@Data
public class ApplicationDto {
    private String code;
    private String name;
    private Integer appType;
    private String status;
}
