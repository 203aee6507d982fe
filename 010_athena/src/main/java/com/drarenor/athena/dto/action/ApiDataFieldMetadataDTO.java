/*
 * The metadata of one API field. It holds the field's name, types, precision per product,
 * descriptions per locale and key, array and system flags.
 */
package com.drarenor.athena.dto.action;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Chained accessors make each setter return this, so a field is built in one expression.
 */
@Data
@Accessors(chain = true)
public class ApiDataFieldMetadataDTO {
    private String data_name;
    /**
     * Precision listed per target product.
     */
    private FieldDataPrecision data_precision;
    private String data_type;
    private String dbFieldType;
    private String defaultValue;
    private MultiLanguageDTO<String> description;
    private String enum_key;
    /**
     * Nested child fields, each with this same structure.
     */
    private List<ApiDataFieldMetadataDTO> field;
    private String fullPath;
    private Boolean isChild;
    private Boolean isCollection;
    private Boolean isParentBk;
    private Boolean isQuoteField;
    private Boolean isSystem;
    private Boolean is_array;
    private Boolean is_businesskey;
    private String is_datakey;
    private String listEnum;
    private MultiLanguageDTO<String> listEnumMultilingual;
    private String name;
    private String remark;
    private String required;
    private String scale;
    private String size;
    private Boolean unique;
}
