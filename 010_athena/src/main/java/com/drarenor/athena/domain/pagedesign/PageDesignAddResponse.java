/*
 * Returns the new page design's code. The business-object result is filled only in business-object
 * mode, so readers should allow it to be null.
 */
package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddResponse;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Schema(name = "PageDesignAddResponse",description = "新增作业的请求的响应")
@Data
public class PageDesignAddResponse {

    @Schema(description = "作业的code")
    private String code;

    @Schema(description = "业务对象模式下，会返回对象")
    private BusinessAddResponse businessAddResponse;
}
