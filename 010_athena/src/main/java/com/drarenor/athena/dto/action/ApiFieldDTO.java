/*
 * Describes one field of an API's data layout as a Jackson-bound value object. The annotations map
 * camelCase JSON keys onto snake_case fields, and the field list nests child descriptions of the
 * same type to form a tree.
 */
package com.drarenor.athena.dto.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates accessors, equals, hashCode and toString, and the setters return this so calls
 * can be chained.
 */
@Data
@Accessors(chain = true)
public class ApiFieldDTO {

        /**
         * Because parent is a primitive int, it reads as 0 when the JSON key is absent, and id
         * behaves the same way.
         */
        @JsonProperty("parent")
        private int parent;

        @JsonProperty("columnType")
        private String column_type;

        @JsonProperty("id")
        private int id;

        @JsonProperty("dataName")
        private String data_name;

        @JsonProperty("dataDescriptionMultilingual")
        private MultiLanguageDTO data_description_multilingual;

        @JsonProperty("dataNameRemarkMultilingual")
        private MultiLanguageDTO data_name_remark_multilingual;

        @JsonProperty("listEnumMultilingual")
        private MultiLanguageDTO list_enum_multilingual;

        @JsonProperty("dataDescription")
        private String data_description;

        @JsonProperty("dataNameRemark")
        private String data_name_remark;

        /**
         * This flag and the yes/no flags below are Strings, so any text the JSON carries is stored
         * as is.
         */
        @JsonProperty("isDatakey")
        private String is_datakey;

        @JsonProperty("dataType")
        private String data_type;

        @JsonProperty("canSort")
        private String can_sort;

        @JsonProperty("canFilter")
        private String can_filter;

        @JsonProperty("isRequired")
        private String is_required;

        @JsonProperty("isArray")
        private String is_array;

        @JsonProperty("isBusinessKey")
        private String is_business_key;

        @JsonProperty("value")
        private String value;

        @JsonProperty("listEnum")
        private String list_enum;

        @JsonProperty("editHistory")
        private String edit_history;

        @JsonProperty("dataNameLink")
        private String data_name_link;

        /**
         * This list has no annotation, so it binds under the key "field", taken from its
         * accessors. It holds child fields, so the structure can nest to any depth.
         */
        private List<ApiFieldDTO> field;

        /**
         * The map is untyped, so each JSON value keeps whatever type Jackson picks for it, such as
         * a number, string, list or nested map.
         */
        @JsonProperty("productPrecision")
        private Map<String, Object> product_precision;

}
