/*
 * Holds the inputs for creating a page design: its name, references to the simple and navigation
 * models and their backend services, category and work-type markers, multi-language text, and
 * optional codes to reuse or overwrite an existing page. Lombok @Data generates the getters,
 * setters, equals, hashCode and toString. No field is checked or converted here.
 */
package com.drarenor.athena.domain.pagedesign;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.neo4j.ogm.annotation.Properties;

@Schema(name = "PageDesignAddRequest",description = "新增作业的请求，新定义的")
@Data
public class PageDesignAddRequest {

    @Schema(description = "作业的名称")
    private String name;

    @Schema(description = "支持分类导航标识，true标识支持")
    private Boolean supportNavigateFlag=false;

    @Schema(description = "分类导航模型的Id,废弃了")
    private String navigateModelId;

    @Schema(description = "分类导航模型code")
    private String navigateModelCode;

    @Schema(description = "分类导航模型的后端服务")
    private String navigateModelServiceCode;

    @Schema(description = "模型code")
    private String simpleModelCode;

    @Schema(description = "模型的后端服务")
    private String simpleModelServiceCode;

    @Schema(description = "依赖地端")
    private Boolean dependOnGroundEnd;

    @Schema(description = "权限控制")
    private String authorityPrefix;

    @Schema(description = "新增来源，MODEL_DRIVEN 代表新增作业")
    private String sourceType;

    @Schema(description = "数据录入标记，DATA_ENTRY 代表新增作业")
    private String pattern;

    @Schema(description = "单档多栏SIGN-DOCUMENT，单档DOUBLE-DOCUMENT-FORM，双档DOUBLE-DOCUMENT，多档DOUBLE-DOCUMENT-MULTI，树形的等")
    private String category;

    @Schema(description = "模型作业model，api模型作业为api")
    private String workType;

    /**
     * A two-level map: one text is found by an outer key, then an inner key.
     */
    @Properties
    @Schema(description = "多语言")
    private Map<String, Map<String, String>> lang;

    @Schema(description = "应用code")
    private String application;

    @Schema(description = "关联的业务code")
    private String businessCode;

    @Schema(description = "api创建作业的时候")
    private String actionId;

    @Schema(description = "object_perspective:业务对象视角  resource_perspective:资源视角 auto_perspective:数据集成与自动化")
    private String addSourceType;

    @Schema(description = "2.0资源树视角下，生成查询方案作业带的查询方案code")
    private String dataViewCode;

    /**
     * A list form next to the single dataViewCode; nothing in this class keeps the two consistent.
     */
    private List<String> dataViewCodes;

    @Schema(description = "保留的作业code, 如果要使用这个code作为作业的code,则可以入参这个,不建议使用")
    private String retainPageCode;

    /**
     * Starts as false, and like supportNavigateFlag it can still be set to null.
     */
    @Schema(description = "在模型上点自动生成标识")
    private Boolean modelAutoFlag=false;

    @Schema(description = "新增作业页面时设计类型")
    private String addPageDesignType;

    @Schema(description = "覆盖的时候，被覆盖作业的code")
    private String coveragePageCode;
}
