/*
 * Carries a project-scoped model query where only projectCode must be non-blank; model code, name
 * and type list are optional.
 */
package com.drarenor.athena.asa.controller.model.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
public class AssistantProjectModelDto {

    /**
     * 项目代码
     */
    @NotBlank(message = "projectCode不能为空")
    private String projectCode;

    /**
     * 模型代码
     */
    private String modelCode;

    /**
     * 是否需要none
     */
    private Boolean needNone = false;

    /**
     * 模型类型
     */
    private List<Integer> modelTypes;

    /**
     * 模型名称
     */
    private String modelName;

}
