package com.drarenor.athena.mysql.domain.archive;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;

/**
 * Backup of a branch row (t_app_branch), written before an application is deleted and read back
 * when it is restored. It keeps the row's id, so backing a row up again replaces its backup.
 */
@Data
@TableName(value = "t_app_branch_bak", autoResultMap = true)
public class AppBranchPoBak {
    @TableId(type = IdType.INPUT)
    private Long id;
    private String application;
    private String name;
    private String simpleName;
    private String title;
    private String description;
    private String status;
    private Integer abandon;
    private Integer ifLocked;
    private Integer ifMaster;
    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, MultiLanguageDTO> lang;
    private LocalDateTime createTime;
    private LocalDateTime modifyTime;
}
