/*
 * Request naming the applications and the environment service whose compile data is wanted.
 */
package com.drarenor.athena.dto.application;

import java.util.List;

import lombok.Data;

@Data
public class ApplicationCompileDataReq {
    /**
     * 只要是否有编译数据
     */
    private Boolean justHasOrNot;

    private List<String> appList;

    private String envServiceId;
}
