/*
 * Request body naming a main table, a service code and the field ids whose table-field relations
 * are checked.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.List;

import lombok.Data;

@Data
public class CheckTableFieldRelatedReqDto {

    /**
     * 主表名
     */
    private String modelName;
    /**
     * 参与验证服务
     */
    private String serviceCode;
    /**
     * 字段id数组
     */
    private List<String> fieldIds;
}
