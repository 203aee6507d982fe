package com.drarenor.athena.mysql.domain.datastandard;

import java.util.Date;

import lombok.Data;

/**
 * Common base of the data-standard tables: the owning tenant and who made and last changed the row, and when.
 */
@Data
public class BasePO {
    private String tenantId;
    private String createBy;
    private Date createTime;
    private String editBy;
    private Date editTime;
}
