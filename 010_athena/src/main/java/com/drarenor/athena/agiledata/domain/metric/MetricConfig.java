/*
 * Holds a metric's configuration as a Lombok bean with a chained-setter builder: status, business
 * type, formula text, referenced codes, localized text, data flow and modelling fields. Equality
 * compares every field, and unlike BusinessType it carries no collection mapping.
 */
package com.drarenor.athena.agiledata.domain.metric;

import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Accessors(chain = true)
@EqualsAndHashCode
public class MetricConfig {
    /**
     * 1. 草稿 2.已发布
     */
    private Integer status;

    /**
     * Embeds the whole BusinessType object rather than a reference to its id.
     */
    private BusinessType businessType;
    /**
     * calculation formula
     */
    private String calDes;

    private List<String> quoteCodes;

    private Map<String, MultiLanguageDTO> lang;

    private DataFlow dataFlow;

    /**
     * 建模输出字段
     */
    private List<MetricOutputField> outputFields;
    /**
     * 建模输入字段
     */
    private List<ApiDataFieldMetadataDTO> inputFields;
    
}
