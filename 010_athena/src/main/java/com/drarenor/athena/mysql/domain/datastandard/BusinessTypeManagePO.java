package com.drarenor.athena.mysql.domain.datastandard;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A business type of the data standards, which model fields name by id (businessTypeId) and whose code they show.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_business_type_manage")
public class BusinessTypeManagePO extends BasePO {
    @TableId(type = IdType.AUTO)
    private Long id;

    private String code;
}
