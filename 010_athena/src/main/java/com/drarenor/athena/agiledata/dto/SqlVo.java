/*
 * Lombok data holder tying an SQL string to an application and string field map.
 */
package com.drarenor.athena.agiledata.dto;

import java.util.Map;

import lombok.Data;

@Data
public class SqlVo {
    private String application;
    private String sql;
    private Map<String, String> sqlFields;
}
