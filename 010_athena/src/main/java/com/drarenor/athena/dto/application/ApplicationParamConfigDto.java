/*
 * Describes one configurable parameter for display: its labels, validation limits, options,
 * conditional display rules and current value, which starts as an empty string. Instances sort by
 * sequence through compareTo.
 */
package com.drarenor.athena.dto.application;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public class ApplicationParamConfigDto extends LanguageEntity implements Comparable<ApplicationParamConfigDto>{

    private String code;

    private String name;

    private String displayType;

    private Boolean required;

    private Integer maxlength;

    private Boolean readOnly;

    /**
     * Sort key for compareTo, where lower values come first. It must be non-null on both sides, or
     * unboxing fails.
     */
    private Integer sequence;

    private String tip;

    private Object defaultValue;

    private Boolean needLang;

    /**
     * optionsMap选项对象
     */
    private Map<String, List<SelectOptionsDto>> optionsMap;

    /**
     * 数组输入表单
     */
    private List<ArrayInputLangFormDto> arrayInputForm;

    /**
     * 显示控制
     */
    private Map<String, List> displayControl;

    /**
     * 禁止情况下的清空情况
     */
    private Map<String, Object> disableAndClear;

    /**
     * 显示提示
     */
    private Map<String, Object> showTip;

    /**
     * 禁止修改列表
     */
    private List<String> modifyDisabled;

    /**
     * 默认为空字符串
     */
    private Object value = "";

    /**
     * 多语后的选项对象
     */
    private List<SelectOptionsDto> options;

    /**
     * 是否隐藏
     */
    private Boolean hidden;

    /**
     * 是否不换行
     */
    private Boolean breakWord;

    @Override
    public int compareTo(@NotNull ApplicationParamConfigDto o) {
        // Subtraction gives the order: sequence 3 against 5 yields -2, so 3 sorts first. Equal
        // sequences yield 0 even when the objects differ.
        return this.sequence - o.getSequence();
    }
}
