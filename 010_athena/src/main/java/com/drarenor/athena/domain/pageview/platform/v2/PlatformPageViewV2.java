/*
 * Holds a platform page view of an application code, with data sources and pages as untyped maps;
 * setters chain.
 */
package com.drarenor.athena.domain.pageview.platform.v2;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PlatformPageViewV2 {
    private String application;
    private String code;
    private Map<String,Object> dataSources;
    private Map<String,Object> pages;
}
