/*
 * Carries one parameter's code, control type and options; both of the latter are untyped Object,
 * so any JSON shape passes through.
 */
package com.drarenor.athena.dto.application;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.Data;

@Tag(name = "查询参数返回信息dto")
@Data
public class ApplicationParamByCodesDto {

    @Schema(description = "参数code")
    private String paramCode;

    @Schema(description = "控件类型")
    private Object displayType;

    /**
     * ALWAYS keeps options in JSON output even when null.
     */
    @Schema(description = "选项信息")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private Object options;
}
