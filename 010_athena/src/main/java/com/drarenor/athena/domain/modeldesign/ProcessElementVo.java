/*
 * Groups lists of raw JSON objects for page views, process conditions, projects, tasks and
 * sub-approval condition drop-down options.
 */
package com.drarenor.athena.domain.modeldesign;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class ProcessElementVo {
    private List<JSONObject> pageViews;
    private List<JSONObject> processConditions;
    private List<JSONObject> project;
    private List<JSONObject> subApproveConditionDropDown;
    private List<JSONObject> tasks;
}
