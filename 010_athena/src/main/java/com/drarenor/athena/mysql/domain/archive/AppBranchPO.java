package com.drarenor.athena.mysql.domain.archive;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("t_app_branch")
public class AppBranchPO {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String application;
    private String name;
}
