/*
 * Request for previewing a page, naming task, page, data-source action, area type, count, agent
 * domain, process id and process config node.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg.req;

import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class PagePreviewReq {
    String taskCode;
    String pageCode;
    /**
     * Rejects a null or empty actionId with the no-data-source message when validated.
     */
    @NotEmpty(message = "未配置数据源,请先配置数据源")
    String actionId;
    //标识粉色区域、还是绿色区域
    String type;
    Integer count;

    //标识从kg配置侧，获取的agent key,code
    String domain;

    /**
     * Starts as false, not null, when unset.
     */
    private Boolean tttFlag= false;

    private String processId;

    private ProcessConfigNode node;
}
