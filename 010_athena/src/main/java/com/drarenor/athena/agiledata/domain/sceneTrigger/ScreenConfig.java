package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.agiledata.domain.screen.SectionConfig;

import java.util.List;

import lombok.Data;

/**
 * Class Name: ScreenConfig
 * Description: 筛选配置
 */
@Data
public class ScreenConfig {
    /**
     * 0: 禁用筛选条件，1: 启用自定义筛选条件，2: 启用继承筛选条件
     */
    private Integer status;
    /**
     * 筛选配置
     */
    private List<SectionConfig> sectionConfigs;
}
