/*
 * Stores a data view of a model through MongoBaseDto: its conditions, order list, query
 * conditions, returned fields, tables and the fields shown on PC and on mobile.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hashing ignore inherited MongoBaseDto fields.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class DataView extends MongoBaseDto {
    private String actionType;
    private String autoGenerateFlag;
    private String businessCode;
    private String code;
    private List<Map<String,Object>> conditionList;
    private Boolean isDefault;
    private Map<String,MultiLanguageDTO> lang;
    private String modelId;
    private String name;
    private List<DataViewOrder> orderList;
    private String productCode;
    private List<DataViewCondition> queryConditions;
    private String returnFields;
    /**
     * A primitive int, so sort reads 0 when never set.
     */
    private int sort;
    private String tables;
    private String type;
    private DataViewShowField viewShowFields;
    private DataViewShowFieldMobile viewShowFieldsMobile;
    private String viewType;
}
