package com.drarenor.athena.agiledata.domain.sceneTrigger;

import java.util.List;

import lombok.Data;

/**
 * Class Name: ShowConfig
 * Description: 场景触发输出结果
 */
@Data
public class ShowConfig {
    /**
     * show类型枚举 1表顾数据 2固定活动
     */
    private Integer showType;
    /**
     * 0-继承关系，找子对象的规则，
     * 1-我就是本人 ,
     * 2-我是别人子对象，
     * 3-我是父对象
     */
    private Integer sceneNodeType;
    /**
     * 接续状态列头字段，0-是自己
     */
    private BaseFieldInfo continuity;
    /**
     * 表顾数据的show 规则配置内容 1表顾数据
     */
    private List<ShowRule> showRules;
    /**
     * 固定show内容  2固定活动的show
     */
    private Show show;
}
