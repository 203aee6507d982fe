/*
 * Holds per-application counts of each kind of object, built through the Lombok builder; fields
 * are typed Number, so any numeric subtype can be set, and a count the builder doesn't set stays
 * null.
 */
package com.drarenor.athena.mongodb.domain.application;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ModelApplicationOverView {

    /**
     * 数据录入
     */
    private Number dataEnterCount;

    /**
     * 数据模型
     */
    private Number modelCount;

    /**
     * 数据视图
     */
    private Number viewCount;

    /**
     * 数据看板
     */
    private Number dashboardCount;

    /**
     * 数据接口
     */
    private Number serviceCount;

    /**
     * 数智流程
     */
    private Number processCount;

    /**
     * 事件
     */
    private Number event;

    /**
     * 接口定时
     */
    private Number interfaceTriggeredCount;

    /**
     * 时间触发
     */
    private Number timeTriggeredCount;

    /**
     * 事件触发
     */
    private Number eventTriggerCount;
}
