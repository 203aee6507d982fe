/*
 * Bundles an activity configuration, its field configuration and button list into one Lombok data
 * response.
 */
package com.drarenor.athena.dto.activity;

import com.drarenor.athena.mongodb.domain.ButtonConfigData;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ActivityConfigsResp {
    // 活动配置
    private ActivityConfig activityConfig;

    // 活动字段配置
    private PageDesignFieldConfig fieldConfig;

    // 按钮配置列表
    private List<ButtonConfigData> buttons;

    public ActivityConfigsResp () {
        // Starts empty, so buttons can be added without a null check.
        this.buttons = new ArrayList<>();
    }
}
