/*
 * Maps the type strings of AI-read flow nodes to enum constants and builds an Activity from an
 * activity node's data. The new Activity gets a generated code, and every other node type yields
 * none.
 */
package com.drarenor.athena.constant;

import cn.hutool.core.util.RandomUtil;

import com.drarenor.athena.domain.ai.GptActivity;
import com.drarenor.athena.mongodb.domain.activity.Activity;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The node types of a flow the AI read; only an activity node becomes an Activity, the others stay plain nodes.
 */
@Getter
@AllArgsConstructor
public enum FlowNodeEnum {
    START("start"),
    END("end"),
    GATEWAY("gateway"),
    ACTIVITY("activity");

    private final String type;

    /**
     * Returns the first constant whose type equals the string exactly, with case counting. An
     * unknown or null type gives null.
     */
    public static FlowNodeEnum getFlowNodeEnum(String type) {
        return Arrays.stream(values()).filter(e -> e.type.equals(type)).findFirst().orElse(null);
    }

    public Activity getActivity(String application, GptActivity gptActivity) {
        // Only ACTIVITY builds a record, so START, END and GATEWAY return null and callers must
        // allow for it.
        if (this != ACTIVITY) {
            return null;
        }
        Activity activity = new Activity();
        // The code is the application plus eight random digits, e.g. app1_activity_48213907.
        // Nothing here checks that the code is unique.
        activity.setCode(application + "_activity_" + RandomUtil.randomNumbers(8));
        activity.setName(gptActivity.getName());
        activity.setApplication(application);
        // The tenant is always the fixed value SYSTEM, whatever the application.
        activity.setTenantId("SYSTEM");
        return activity;
    }
}
