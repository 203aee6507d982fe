package com.drarenor.athena.mysql.domain.record;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * One recorded change of a designer object (t_operation_record): the object's code (or id) in a
 * collection of an application and branch, the operation ("create", "update", "delete"), the
 * object as it was written (JSON), who made it and when.
 */
@Data
@TableName("t_operation_record")
public class OperationRecordPO {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String application;
    private String code;
    private String collection;
    private String branch;
    private String operation;
    private String content;
    private String createBy;
    private LocalDateTime createTime;
}
