/*
 * Maps one row of the t_model_assignment table through MyBatis-Plus, extending BasePO; Lombok
 * generates accessors, both constructors and an equals/hashCode that also compares BasePO's
 * fields.
 */
package com.drarenor.athena.mysql.domain.model;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.mysql.domain.datastandard.BasePO;
import com.drarenor.athena.mysql.domain.datastandard.JSONObjectToStringConverter;
import com.drarenor.athena.mysql.domain.datastandard.ListToStringConverter;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.ibatis.type.JdbcType;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@TableName(value = "t_model_assignment",  autoResultMap = true)
public class ModelAssignmentPO extends BasePO {
    @TableId
    private Long id;

    private String modelId;

    private String mainModel;

    private String name;

    private String comment;

    private String serviceCode;

    private String application;

    private String category;

    /**
     * The Java field index is stored in column index_info, its ModelIndex list kept as one VARCHAR
     * through ListToStringConverter.
     */
    @TableField(value = "index_info" , jdbcType = JdbcType.VARCHAR,typeHandler = ListToStringConverter.class)
    private List<ModelIndex> index;

    /**
     * Primitive ints read 0 when unset, while the Boolean flags below can be null.
     */
    private int subTableCount;

    private int abandon;

    private int needCreateApi;

    private String groupCode;

    private Boolean publishFlag;

    private Boolean isMainModel;

    /**
     * Stored as a VARCHAR string and turned back into a JSONObject by JSONObjectToStringConverter.
     */
    @TableField( jdbcType = JdbcType.VARCHAR,typeHandler = JSONObjectToStringConverter.class)
    private JSONObject lang;

    @TableField( jdbcType = JdbcType.VARCHAR,typeHandler = ListToStringConverter.class)
    private List<String> children;

    private String pk;

    private String modelType;

    private String relateBusinessCode;

    private String source;

    @TableField( jdbcType = JdbcType.VARCHAR,typeHandler = JSONObjectToStringConverter.class)
    private JSONObject switchCfg;

}
