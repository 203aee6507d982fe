/*
 * Script-mode settings extending BasePart: the connection, the target database and table, and the
 * polling rule to apply.
 */
package com.drarenor.athena.domain.kitdesign;

import com.drarenor.athena.mongodb.domain.monitorRule.StandardPollingRule;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 脚本模式
 */

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SPart extends BasePart {

    private String connectionObject;// 连接对象

    /**
     * The snake_case name makes Lombok generate getStandard_polling_rule and
     * setStandard_polling_rule.
     */
    private StandardPollingRule standard_polling_rule;// 标准轮询规则

    private String targetDataBase;// 数据源对象

    private String targetTable;// 数据表对象

}
