/*
 * Pairs the parameter field passed when filtering with the related screen's basic filter
 * configuration.
 */
package com.drarenor.athena.agiledata.domain.screen;

import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;

import lombok.Data;

@Data
public class LocalFiltering {
    /**
     * 筛选字段:筛选的传参字段
     */
    private BaseFieldInfo field;

    /**
     * 关联看板配置信息
     */
    private FilterBasicConfig relateScreen;
}
