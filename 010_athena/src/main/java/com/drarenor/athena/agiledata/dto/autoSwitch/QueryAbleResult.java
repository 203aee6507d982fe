/*
 * Answer of queryAble: a nullable Boolean able plus a message.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import lombok.Data;

@Data
public class QueryAbleResult {
    private Boolean able;
    private String message;
}
