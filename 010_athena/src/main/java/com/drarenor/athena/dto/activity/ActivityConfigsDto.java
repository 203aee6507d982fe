/*
 * Carries an activity's code, authority prefix, pages map, application and field configuration as
 * a plain Lombok data holder.
 */
package com.drarenor.athena.dto.activity;

import java.util.Map;

import lombok.Data;

@Data
public class ActivityConfigsDto {
    // 活动编码
    private String code;

    // 权限前缀
    private String authorityPrefix;

    private Boolean dependOnGroundEnd;

    // 页面
    private Map<String, Object> pages;

    private String application;

    private PageDesignFieldConfig fieldConfig;
}
