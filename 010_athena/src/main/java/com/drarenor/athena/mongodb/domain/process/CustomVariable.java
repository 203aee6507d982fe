/*
 * Lombok data holder describing one process custom variable: its name and codes, data type, array
 * and required flags, default value, structure kind and per-language text.
 */
package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.enums.ProcessCustomVariableEnum;

import java.util.Map;

import lombok.Data;

@Data
public class CustomVariable {
    /**
     * Starts as the STRING code of ProcessCustomVariableEnum until a setter replaces it.
     */
    private String dataType = ProcessCustomVariableEnum.STRING.getCode();
    private String varName;
    private String paramCode;
    private String actionId;
    private String paramName;
    /**
     * isArray and required start false, while previousFlag and isVariableStruct start null.
     */
    private Boolean isArray = false;
    private Boolean required = false;
    private Object defaultValue;
    private String description;
    private String serviceCode;
    private String modeCode;
    private String mappingCode;
    private String code;
    private String taskCode;
    private String key;
    private Boolean previousFlag;
    private Boolean isVariableStruct;
    private String structType; //struct(结构体), entity(实体集合), entities
    private Map<String, Map<String, String>> lang;
}
