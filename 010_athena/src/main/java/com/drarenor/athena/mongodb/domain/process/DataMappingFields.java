/*
 * Lombok data holder for one data-map field pair, linking a source key name and code to a target
 * value with its type, path and suffix.
 */
package com.drarenor.athena.mongodb.domain.process;

import lombok.Data;

/**
 * @desc 数据图实体
 */
@Data
public class DataMappingFields {

    /**
     * 源字段名
     */
    private String keyName;

    /**
     * 源字段code
     */
    private String keyCode;

    /**
     * 对照字段名
     */
    private String valueName;

    /**
     * 对照字段code
     */
    private String valueCode;

    /**
     * 对照字段类型：变量、字符串、数据库字段
     */
    private String valueType;

    /**
     * 映射路径
     */
    private String valuePath;

    /**
     * 映射尾缀
     */
    private String valueSuffix;

    /**
     * Stored as a plain string that nothing here checks against the listed values.
     */
    private String originType; //quote,custom
}
