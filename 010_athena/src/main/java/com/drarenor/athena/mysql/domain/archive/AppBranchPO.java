/*
 * MyBatis-Plus row mapping for table t_app_branch, with a database-generated id and a lang map
 * stored as JSON through FastjsonTypeHandler.
 */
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

@Data
@TableName(value = "t_app_branch", autoResultMap = true)
public class AppBranchPO {
    /**
     * AUTO leaves the id to the database's auto-increment; MyBatis-Plus fills it in after insert.
     */
    @TableId(type = IdType.AUTO)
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
