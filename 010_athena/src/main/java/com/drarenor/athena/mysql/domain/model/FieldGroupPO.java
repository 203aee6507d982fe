package com.drarenor.athena.mysql.domain.model;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athena.mysql.domain.datastandard.JSONObjectToStringConverter;

import lombok.Data;

import org.apache.ibatis.type.JdbcType;

/**
 * A group (tab) of fields of a model of a service: the group field's id, its titles and place among the
 * fields.
 */
@Data
@TableName(value = "t_field_group", autoResultMap = true)
public class FieldGroupPO {
    @TableId(type = IdType.AUTO)
    private Long id;

    private String modelId;

    private String serviceCode;

    private String groupName;

    @TableField(jdbcType = JdbcType.VARCHAR, typeHandler = JSONObjectToStringConverter.class)
    private JSONObject lang;

    private Double sort;
}
