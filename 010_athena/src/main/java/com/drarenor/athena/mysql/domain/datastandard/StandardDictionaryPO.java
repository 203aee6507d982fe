/*
 * Maps one t_standard_dictionary row for MyBatis-Plus; values and lang are plain strings here, so
 * their JSON is neither parsed nor checked on the way in or out.
 */
package com.drarenor.athena.mysql.domain.datastandard;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A drop-down dictionary (v2): values and lang hold JSON; enumKey is unique across tenants.
 */
@Data
@TableName("t_standard_dictionary")
public class StandardDictionaryPO {
    @TableId(type = IdType.AUTO)
    private Long id;
    /**
     * The column is dictionary_key, so hand-written SELECTs must alias it AS `key` for this field
     * to be filled.
     */
    @TableField("dictionary_key")
    private String key;
    private String enumKey;
    private String description;
    /**
     * The column is dictionary_values; as with key, custom SQL must alias it AS `values` to fill
     * this field.
     */
    @TableField("dictionary_values")
    private String values;
    private String lang;
    private String standard;
    private String auditStatus;
    private String application;
    private String tenantId;
    private String teamId;
    private String createBy;
    private Date createTime;
    private String editBy;
    private Date editTime;
}
