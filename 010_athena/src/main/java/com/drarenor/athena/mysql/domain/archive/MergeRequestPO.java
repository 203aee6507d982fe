package com.drarenor.athena.mysql.domain.archive;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A merge request between two branches of an application (t_merge_request). It is pending while
 * ifMerged and abandon are both 0.
 */
@Data
@TableName("t_merge_request")
public class MergeRequestPO {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long mergeRequestId;
    private String application;
    private String sourceName;
    private String targetName;
    private String title;
    private Integer ifMerged;
    private Integer abandon;
    private LocalDateTime createTime;
    private LocalDateTime modifyTime;
}
