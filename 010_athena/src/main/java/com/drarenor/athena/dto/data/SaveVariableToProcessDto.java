/*
 * Holds the input for saving a data node's variables to tasks. It carries the application and data
 * node codes, which are validated as non-blank, plus a list of task codes and a list of variable
 * descriptors.
 */
package com.drarenor.athena.dto.data;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
@Tag(name = "将D上的变量保存到下一个T的全局变量中入参dto")
public class SaveVariableToProcessDto {

    @Schema(description = "应用code", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "application cannot be null")
    private String application;

    @Schema(description = "数据节点code", requiredMode = Schema.RequiredMode.REQUIRED)
    @NotBlank(message = "dataCode cannot be null")
    private String dataCode;

    /**
     * Carries no validation or schema annotation, so this list may be null or empty.
     */
    private List<String> taskCodeList;

    @Schema(description = "变量数据")
    private List<Variable> variables;

    /**
     * The flag in each entry is a Boolean wrapper, so it may be null as well as true or false.
     */
    @Data
    public static class Variable {

        /**
         * dataType : String
         * name : 名称
         * key : 参数名
         */
        private String dataType;
        private String name;
        private String key;

        /** 是否递归获取节点下的variables(最外层只有1个arrayStruct且arrayStruct内部有待选时,需要递归arrayStruct,视作一个数组的参数映射) */
        private Boolean hasArrayStruct;
    }
}
