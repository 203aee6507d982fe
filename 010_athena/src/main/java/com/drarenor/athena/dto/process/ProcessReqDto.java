package com.drarenor.athena.dto.process;

import com.drarenor.athena.mongodb.domain.process.Process;

import lombok.Data;

/**
 * A page of an application's processes to list: the filters (application, business, trigger type, status, part of
 * the name) and the page.
 */
@Data
public class ProcessReqDto {
    private String application;
    private String businessCode;
    private String triggerType;
    private Integer status;
    private String processName;
    private Integer pageNum;
    private Integer pageSize;

    /**
     * The filters as the example process the process search reads.
     */
    public Process convertProcess() {
        Process process = new Process(businessCode, triggerType, status, processName, application);
        return process;
    }
}
