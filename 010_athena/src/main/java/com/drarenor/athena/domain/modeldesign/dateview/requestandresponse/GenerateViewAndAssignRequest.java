/*
 * Holds the inputs for generating data views and then creating or overwriting a job page. It is a
 * mutable Lombok bean with getters, setters, equals, hashCode and toString generated, and its
 * setters can be chained. Which fields matter depends on addSourceType and the other type fields.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import com.drarenor.athena.domain.modeldesign.dateview.CreateDataView;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Tag(name = "生成视图和作业入参")
@Accessors(chain = true)
public class GenerateViewAndAssignRequest {

    private String modelId ;
    private String serviceCode ;

    private String generateType ;

    private String operateType ;

    /**
     * 业务模型code
     */
    private String businessCode ;
    @Schema(description = "object_perspective:业务对象视角  resource_perspective:资源视角")
    private String addSourceType ;

    @Schema(description = "查询方案code,资源视角下新增作业需要该入参")
    private String dataViewCode ;
    @Schema(description = "作业名称,资源视角下新增作业需要该入参")
    private String jobName;

    private String name ;

    /**
     * Nested map with string keys at both levels and string leaf values; nothing here fixes a
     * meaning for either key level.
     */
    @Schema(description = "作业名称,资源视角下新增作业需要该入参")
    private Map<String, Map<String, String>> lang ;

    @Schema(description = "作业代号,资源视角下新增作业不需要该入参")
    private String jobCode ;

    @Schema(description = "应用code")
    private String application ;

    @Schema(description = "生成查询方案具体的视图内容")
    private List<CreateDataView> createDataViewList ;

    @Schema(description = "覆盖的时候，被覆盖作业的code")
    private String coveragePageCode ;

    @Schema(description = "查询方案列表")
    private List<String> dataViewCodes ;

    @Schema(description = "动作ID")
    private String actionId;

    @Schema(description = "作业模型类型")
    private String workType;

    @Schema(description = "新增作业页面时设计类型")
    private String addPageDesignType;

    @Schema(description = "是否依赖地端")
    private String simpleModelCode ;

    @Schema(description = "权限控制")
    private String authorityPrefix ;

    /**
     * Boxed Boolean, so an unset flag stays null rather than false, and callers unboxing it must
     * handle null; the same holds for supportNavigateFlag.
     */
    @Schema(description = "是否依赖地端")
    private Boolean dependOnGroundEnd ;

    @Schema(description = "支持分类导航")
    private Boolean supportNavigateFlag ;

    @Schema(description = "分类导航的code")
    private String navigateModelCode ;

    @Schema(description = "分类导航的后端服务")
    private String navigateModelServiceCode ;
}
