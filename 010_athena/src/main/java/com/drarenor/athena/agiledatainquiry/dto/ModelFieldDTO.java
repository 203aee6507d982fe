/*
 * Describes one field of a data model as a mutable bean whose accessors, equals, hashCode and
 * toString come from Lombok's @Data, and is read and written as JSON with display flags, localized
 * labels, formatting, dictionary and business-type settings.
 */
package com.drarenor.athena.agiledatainquiry.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BusinessTypeEnums;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ModelFieldDTO {

    private String map_field;
    private String name;
    private String data_name;
    private String data_type;
    private String required;
    /**
     * Each of the four annotated fields names its JSON key for both fastjson and Jackson, so the
     * snake_case key with its is_ prefix stays fixed whichever library serializes the object.
     */
    @JSONField(name = "is_datakey")
    @JsonProperty("is_datakey")
    private String is_datakey;
    @JSONField(name = "is_array")
    @JsonProperty("is_array")
    private Boolean is_array;
    @JSONField(name = "is_businesskey")
    @JsonProperty("is_businesskey")
    private Boolean is_businesskey;
    @JSONField(name = "is_necessary")
    @JsonProperty("is_necessary")
    private Boolean is_necessary;
    private Boolean can_sort;
    private Boolean is_hidden;
    private Boolean can_filter;
    private String description;
    private Map<String, MultiLanguageDTO> lang;

    private String nullStyle;
    private String dateFormat;
    private String dictName;
    private Integer dictType;
    private List<BusinessTypeEnums> enums;
    private Integer latitudeMeasurement;

    private BusinessType businessType;
    private Boolean needPullData;
    private String standardType;
    private Integer fieldLength;
    private Integer fieldAccuracy;

}
