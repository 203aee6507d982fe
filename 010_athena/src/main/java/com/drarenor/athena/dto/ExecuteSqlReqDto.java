/*
 * SQL to execute, with the application, service and master table.
 */
package com.drarenor.athena.dto;

import lombok.Data;

@Data
public class ExecuteSqlReqDto {
    private String appCode;
    private String executeSql;
    private String masterTableName;
    private String serviceCode;
}
