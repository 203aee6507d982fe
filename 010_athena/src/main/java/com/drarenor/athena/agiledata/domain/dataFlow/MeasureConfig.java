package com.drarenor.athena.agiledata.domain.dataFlow;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * A field produced by a data flow step: its column name, display name and translations, data type, the
 * expression computing it, whether it is kept in the output and the number style it is shown in.
 */
@Data
public class MeasureConfig {
    private String data_name;
    private String name;
    private Map<String, MultiLanguageDTO> lang;
    private String data_type;
    private Boolean is_array;
    private Boolean is_businesskey;
    private String required;
    private Boolean retain;
    private String expression;
    private String percent;
}
