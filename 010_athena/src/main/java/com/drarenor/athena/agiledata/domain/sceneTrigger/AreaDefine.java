/*
 * Lombok data holder describing one display area: its target field or fields, position, label,
 * format, per-language text, chart and colour settings, and nested child areas of the same shape.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class AreaDefine {
    private List<String> applyToFields;
    private String applyToField; //対象欄位


    private String position;
    /**
     * Defaults to 3 when not set, but a null passed through the generated setter replaces it.
     */
    private Integer level = 3;
    private boolean showLabel;
    private String label;
    private String format;
    private Map<String, MultiLanguageDTO> lang;
    private String chart;
    private String color;
    private String type;
    /**
     * Package-private, yet Lombok still generates its accessors; the same type nesting lets areas
     * form a tree.
     */
    List<AreaDefine> areaDefine;
    private String progressType;

    private String fieldsLayout;

}
