/*
 * Maps one row of t_model_field through MyBatis-Plus, with Lombok generating accessors, equals,
 * hashCode, toString and both constructors; the all-args constructor takes fields in declaration
 * order, so reordering them changes its callers.
 */
package com.drarenor.athena.mysql.domain.model;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athena.mysql.domain.datastandard.JSONObjectToStringConverter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.ibatis.type.JdbcType;

@Data
@NoArgsConstructor
@AllArgsConstructor
@TableName(value = "t_model_field", autoResultMap = true)
public class ModelFieldPO {

    private String fieldId;

    private String modelId;

    private String serviceCode;

    private String fieldName;

    private String fieldType;

    private String type;

    private String size;

    private String scale;

    private Boolean notNullFlag;

    /**
     * The column name is set explicitly because the default naming would look for a column called
     * unique.
     */
    @TableField(value = "unique_flag")
    private Boolean unique;

    private Boolean pkFlag;

    /**
     * auto increase
     */
    private Boolean autoIncrement;

    private String enumValue;

    private String defaultValue;

    /**
     * The JSON object is stored as text in a VARCHAR column through the converter; reads go
     * through it only because autoResultMap is set on the class.
     */
    @TableField(typeHandler = JSONObjectToStringConverter.class, jdbcType = JdbcType.VARCHAR)
    private JSONObject lang;

    private String parentModelId;

    private Long businessTypeId;


    private Long dictionaryId;

    private Long wordDictionaryId;

    private String groupName;

    private Boolean isSystem;

    private Double sort;

    private Long relateAssignmentId;

}
