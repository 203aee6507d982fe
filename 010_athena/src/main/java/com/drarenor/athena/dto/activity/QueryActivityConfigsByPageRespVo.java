/*
 * An activity of a paged list: code, names, application and application name.
 */
package com.drarenor.athena.dto.activity;

import java.util.Map;

import lombok.Data;

@Data
public class QueryActivityConfigsByPageRespVo {
    private String application;
    private String applicationName;
    private String code;
    private Map<String,Object> lang;
    private String name;
}
