/*
 * Pairs a product code with its rule held as a free-form map.
 */
package com.drarenor.athena.mongodb.domain.monitorRule;

import java.util.Map;

import lombok.Data;

@Data
public class MonitorRuleProduct {
    private String code;
    private Map<String,Object> rule;
}
