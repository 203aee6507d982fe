/*
 * Holds the data source JSON of a task in an application.
 */
package com.drarenor.athena.domain.pageview.design.datasource;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

@Data
public class DatasourceJSON {
    private String taskCode;
    private String application;
    private JSONObject json;
}

