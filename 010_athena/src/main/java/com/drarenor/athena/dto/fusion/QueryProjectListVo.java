/*
 * Defines the view object for one entry in a project list, holding project identity, trigger and
 * state details, language entries, tenant publish data and version fields. Lombok's @Data
 * generates the accessors, and the static convertToVo builds one from a Project by copying
 * same-named properties through Spring BeanUtils.
 */
package com.drarenor.athena.dto.fusion;

import com.drarenor.athena.domain.publish.PublishTenantInfo;
import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.task.DataStateDto;
import com.drarenor.athena.mongodb.domain.task.Project;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
@Tag(name = "查询项目列表vo")
public class QueryProjectListVo {

    @Schema(description = "项目名称")
    private String name;


    @Schema(description = "项目code")
    private String code;

    @Schema(description = "项目类型 mainline 数据预整理项目，user 可追踪项目")
    private String executeType;

    @Schema(description = "触发类型 page界面触发、monitorRule定时触发、event事件触发、project手动发起项目")
    private String triggerType;

    @Schema(description = "开始状态")
    private String startStatus;

    @Schema(description = "结束状态")
    private String endStatus;

    /**
     * Typed as Object, so any value copied under this name is accepted whatever its runtime type.
     */
    @Schema(description = "修改人")
    private Object editBy;

    @Schema(description = "多语言相关")
    private Map<String, MultiLanguageDTO> lang;

    @Schema(description = "single:单一 ，combination:组合")
    private String projectFrom;

    @Schema(description = "流程code")
    private String processId;

    @Schema(description = "description")
    private String description;


    @Schema(description = "项目起始状态")
    private DataStateDto init;

    @Schema(description = "目标状态")
    private DataStateDto end;

    @Schema(description = "发布的租户Id")
    private List<PublishTenantInfo> adpTenantList;


    /**
     * Starts as false, so a new object reads as unpublished until a setter or the property copy
     * replaces it.
     */
    @Schema(description = "是否发布")
    private Boolean publishFlag = false;


    @Schema(description = "租户级项目Id")
    private String atdpUniqueId;

    @Schema(description = "运营单元信息")
    private OperationUnit eocInfo;

    @Schema(description = "画布引擎")
    private String engine;

    private String objectId;

    @Schema(description = "版本号")
    private String adpVersion;

    @Schema(description = "版本状态")
    private String adpStatus;

    /**
     * Copies each property that Project can read and this class can write under the same name with
     * a compatible type, and the rest keep their defaults. Unlike
     * TenantProjectRestDto.convertToVo, it does not rebuild eocInfo separately.
     */
    public static QueryProjectListVo convertToVo(Project project){
        QueryProjectListVo vo = new QueryProjectListVo();
        BeanUtils.copyProperties(project,vo);
        return vo;
    }
}
