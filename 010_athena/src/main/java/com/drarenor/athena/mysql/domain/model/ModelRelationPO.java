/*
 * Maps one row of t_model_relation through MyBatis-Plus, holding model, field and join
 * identifiers, with Lombok generating accessors and constructors.
 */
package com.drarenor.athena.mysql.domain.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.mysql.domain.datastandard.AssociatedInfoToStringConverter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.ibatis.type.JdbcType;

@Data
@NoArgsConstructor
@AllArgsConstructor
@TableName(value = "t_model_relation", autoResultMap = true)
public class ModelRelationPO {

    private String modelId;

    private String serviceCode;

    private String fieldId;

    private String joinFieldId;

    private String joinModelId;

    private String quoteGroup;

    /**
     * The object is stored as text in a VARCHAR column through the converter, and autoResultMap on
     * the class makes query results convert back through it.
     */
    @TableField(typeHandler = AssociatedInfoToStringConverter.class, jdbcType = JdbcType.VARCHAR)
    private AssociatedInfo associatedInfo;

    private Long relateAssignmentId;

}
