/*
 * Describes a task detail data state: its filter code, operations as raw JSON objects, and submit
 * actions as data source designs.
 */
package com.drarenor.athena.domain.pageview;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class TaskDetailDataStateDesign {
    private String dataFilterCode;
    private List<JSONObject> operations;
    private List<DataSourceDesign> submitActions;
}
