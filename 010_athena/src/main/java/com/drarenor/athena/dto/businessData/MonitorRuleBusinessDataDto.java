/*
 * Wraps a monitor rule as business data; equality compares only the rule.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class MonitorRuleBusinessDataDto extends BusinessDataDto {
    private MonitorRule monitorRule;
}
