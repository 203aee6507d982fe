/*
 * One screen section covered by global filtering, with its code, name, show type and option-value
 * field.
 */
package com.drarenor.athena.agiledata.domain.screen;

import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;

import lombok.Data;

/**
 * showType is a primitive int, so an unset value reads as 0, not null.
 */
@Data
public class ScreenSection {
    /**
     * 区域代码
     */
    private String sectionCode;

    /**
     * 区域名称
     */
    private String sectionName;

    /**
     * 显示类型
     */
    private int showType;

    /**
     * 选项值对应的字段
     */
    private BaseFieldInfo filterValue;
}
