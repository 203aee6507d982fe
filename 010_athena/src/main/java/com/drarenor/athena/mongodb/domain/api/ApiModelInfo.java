/*
 * Carries the description of an API model: its codes, owning application and service, per-language
 * text, bound APIs, referenced columns, renamed sub-tables and their paths. Lombok supplies all
 * accessors, equals, hashCode and toString, so the class holds no logic of its own.
 */
package com.drarenor.athena.mongodb.domain.api;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ApiModelInfo {

    @Schema(description = "api编码 - actionId")
    private String apiName;

    @Schema(description = "api编码 - 类型")
    private String apiType;

    @Schema(description = "api模型代号")
    private String apiModelCode;

    @Schema(description = "应用对应的服务")
    private String serviceCode;

    @Schema(description = "api模型名称")
    private String apiModelName;

    @Schema(description = "应用code")
    private String application;

    @Schema(description = "多语言")
    private Map<String, MultiLanguageDTO> lang;

    @Schema(description = "关联api讯息")
    private List<RelevanceApiInfo> bindApiList;

    @Schema(description = "引用关联讯息")
    private List<RelateColumnInfo> relateColumnList;

    @Schema(description = "被修改的模型名称结合，需校验在同一个数据目标下保持唯一")
    private List<ChangeModelInfo> changeModelCodeList;

    @Schema(description = "子表涉及对应的path List")
    private List<ModelPathInfo> modelFullPathList;

    /**
     * Stored as a plain String, so values other than the two described are not rejected here.
     */
    @Schema(description = "object_perspective:业务对象视角  resource_perspective:资源视角")
    private String addSourceType;

    @Data
    public static class ChangeModelInfo{
        @Schema(description = "被修改的子表名字")
        private String sourceModelCode;

        @Schema(description = "修改后的子表名字")
        private String targetModelCode;

    }

    @Data
    public static class ModelPathInfo{
        @Schema(description = "存储的是改后的表名")
        private String modelCode;
        @Schema(description = "表对应的path，来源与预览接口，结构： 主modelCode.xxxx【用户填的api模型code.原来的子表名】")
        private String fullPath;
    }
}
