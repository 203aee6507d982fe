/*
 * A project phase: code, name, sort order held as a string, the task codes it contains, and texts.
 */
package com.drarenor.athena.mongodb.domain.task;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class Phase {
    private String code;
    private String isHideKey;
    private Map<String,Map<String,String>> lang;
    private String name;
    private String sort;
    private List<String> taskCodes;
}
