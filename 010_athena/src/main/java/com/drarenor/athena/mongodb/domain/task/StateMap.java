/*
 * Maps an input state to output states; output starts as an empty map.
 */
package com.drarenor.athena.mongodb.domain.task;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class StateMap {
    private String input;
    private Map<String,String> output = new HashMap<>();
}
