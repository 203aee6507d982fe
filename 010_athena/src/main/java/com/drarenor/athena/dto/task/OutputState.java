/*
 * Holds a code, a key and a name, with setters that return this for chaining.
 */
package com.drarenor.athena.dto.task;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OutputState {
    private String code;
    private String key;
    private String name;
}
