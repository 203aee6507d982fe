/*
 * Describes one parameter or return field of an API as a Jackson-mapped, serializable bean. Lombok
 * generates the accessors, equals, hashCode, toString and both constructors. Flag fields hold
 * codes as strings rather than booleans.
 */
package com.drarenor.athena.ai.assist.api.util.apimgmt.resp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldData implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long parent;
    /**
     * P:参数 R:返回值 excludeAll:全部排除 exclude:选择排除
     */
    private String columnType;
    private String dataName;
    /**
     * The multilingual forms are kept as separate fields beside the plain dataDescription,
     * dataNameRemark and listEnum strings.
     */
    private Multilingual dataDescriptionMultilingual;
    private Multilingual dataNameRemarkMultilingual;
    private Multilingual listEnumMultilingual;
    private String dataDescription;
    private String dataNameRemark;
    /**
     * Jackson reads and writes this field under the key isDatakey, with a lowercase k, not under
     * the field name.
     */
    @JsonProperty("isDatakey")
    private String isDataKey;
    private String dataType;
    /**
     * 当columnType为R，且dataType为Object或者Array_Object时，返回排序的字段
     */
    private String canSort;
    /**
     * 当columnType为R，返回过滤字段(可多选)
     */
    private String canFilter;
    /**
     * 0:非必填 1:必填
     */
    private String isRequired;
    /**
     * 0:非阵列 1阵列
     */
    private String isArray;
    /**
     * 0:属性 1:业务主键
     */
    private String isBusinessKey;
    private String value;
    private String listEnum;
    private String editHistory;
}
