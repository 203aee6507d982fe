/*
 * Plain Lombok data holder for serial-number concatenation settings; OperationConfig carries one
 * in its numberRange field and also repeats most of these fields directly.
 */
package com.drarenor.athena.agiledata.domain.dataFlow;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class NumberRange {
    private String newField;
    private String data_type;
    private String name;
    private Map<String, MultiLanguageDTO> lang;
    //默认值类型
    private String defaultValueType;
    private String defaultValue;
    /**
     * The checked field's data type is kept separately in rangeCheckFieldDataType.
     */
    private String rangeCheckField;
    private String rangeCheckFieldDataType;
    private List<NumberRangeRule> rule;
}
