/*
 * An application's code, name and description, with its assets held as untyped maps per kind:
 * activities, basic data, mechanisms, monitor rules, projects, reports and tasks.
 */
package com.drarenor.athena.dto.application;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ApplicationVO {
    private List<Map> activity;
    private List<Map> basicData;
    private String code;
    private String description;
    private List<Map> mechanism;
    private List<Map> monitorRule;
    private String name;
    private List<Map> project;
    private List<Map> report;
    private List<Map> task;
}
