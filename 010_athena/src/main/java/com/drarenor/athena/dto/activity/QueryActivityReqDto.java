/*
 * Filters for querying activities: application, pattern and type.
 */
package com.drarenor.athena.dto.activity;

import lombok.Data;

@Data
public class QueryActivityReqDto {
    private String application;
    private String pattern;
    private String type;
}
