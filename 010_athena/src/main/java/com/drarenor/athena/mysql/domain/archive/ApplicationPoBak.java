package com.drarenor.athena.mysql.domain.archive;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * Backup of an application row (t_application), written before an application is deleted and read
 * back when it is restored. It keeps the row's id, so backing a row up again replaces its backup.
 */
@Data
@TableName("t_application_bak")
public class ApplicationPoBak {
    @TableId(type = IdType.INPUT)
    private Long id;
    private String code;
    private String appToken;
    private String tenantId;
    private String gitProjectId;
    private String gitUrl;
    private Integer abandon;
    private Integer appType;
}
