package com.drarenor.athena.mongodb.domain.application;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 应用概况统计数据
 */
@Data
@Accessors(chain = true)
public class ApplicationOverView {

    /**
     * 资料录入总数
     */
    private Number dataEnterCount;

    /**
     * 事项总数
     */
    private Number tbbCount;

    /**
     * 报表总数
     */
    private Number reportCount;

    /**
     * 数据总数
     */
    private Number dataCount;

    /**
     * 项目总数
     */
    private Number projectCount;

    /**
     * 任务总数
     */
    private Number taskCount;

    /**
     * 动作总数
     */
    private Number actionCount;

    /**
     * 监控规则总数
     */
    private Number monitorRulesCount;

    /**
     * 模板总数
     */
    private Number templateCount;

    /**
     * 范式总数
     */
    private Number paradigmCount;

    /**
     * 模型总数
     */
    private Number mgCount;

    /**
     * 参数总数
     */
    private Number paramCount;
    
}
