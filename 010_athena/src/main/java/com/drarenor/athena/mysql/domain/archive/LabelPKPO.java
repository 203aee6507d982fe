package com.drarenor.athena.mysql.domain.archive;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * The primary key property of a graph node label (t_label_pk).
 */
@Data
@TableName("t_label_pk")
public class LabelPKPO {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String label;
    private String primaryKey;
}
