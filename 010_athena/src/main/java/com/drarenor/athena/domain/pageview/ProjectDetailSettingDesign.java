/*
 * Describes one setting of a project detail state: its target, its default setting, and options
 * kept as raw fastjson objects.
 */
package com.drarenor.athena.domain.pageview;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class ProjectDetailSettingDesign {
    private String defaultSetting;
    private List<JSONObject> options;
    private String target;
}
