/*
 * MyBatis-Plus mapping of table t_application: one row per application with its code, token,
 * tenant, git project id and url, abandon flag and type.
 */
package com.drarenor.athena.mysql.domain.archive;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * An application row of the archive tables.
 */
@Data
@TableName("t_application")
public class ApplicationPO {
    /**
     * IdType.AUTO: the database assigns the id on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String code;
    private String appToken;
    private String tenantId;
    private String gitProjectId;
    private String gitUrl;
    private Integer abandon;
    private Integer appType;
}
