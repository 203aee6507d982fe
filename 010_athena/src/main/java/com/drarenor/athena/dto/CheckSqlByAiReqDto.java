package com.drarenor.athena.dto;

import lombok.Data;

/**
 * The SQL of a query plan the AI is asked to check.
 */
@Data
public class CheckSqlByAiReqDto {
    private String executeSql;
}
