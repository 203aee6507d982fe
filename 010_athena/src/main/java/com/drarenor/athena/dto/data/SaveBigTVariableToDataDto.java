/*
 * Holds the input for saving variables against a data node. Bean validation rejects blank
 * application and data node codes. Each entry in the task list carries its own variables array.
 */
package com.drarenor.athena.dto.data;

import com.alibaba.fastjson.JSONArray;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
@Tag(name = "保存D前序直连的T的输出变量入参dto")
public class SaveBigTVariableToDataDto {

    @Schema(description = "应用code", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "application cannot be null")
    private String application;

    @Schema(description = "数据节点code", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "dataCode cannot be null")
    private String dataCode;

    /**
     * Not validated, so this list may be null or empty. Each entry's variables array is separate
     * from the top-level one.
     */
    @Schema(description = "大T列表")
    private List<TaskData> taskData;

    /** function 类型变量 */
    private JSONArray variables;

    /** 是否加入BC引用 */
    private Boolean bcReference;

    @Data
    public static class TaskData {

        /** 大T名称 **/
        private String name;

        /** 大T编号 **/
        private String taskCode;

        /** 是否是前序 **/
        private Boolean previousFlag;

        /** adp type **/
        private String adpType;

        /** function 类型变量 */
        private JSONArray variables;
    }


}
