package com.drarenor.athena.agiledata.domain.sceneTrigger;

import java.util.List;

import lombok.Data;

/**
 * Class Name: Show
 * Description: 规则配置后跟规则配置一致的show
 */
@Data
public class Show {
    /**
     * 动作config中的actionId
     */
    private String actionId;
    /**
     * 规则配置
     */
    private List<AgileRule> agileRule;
}
