package com.drarenor.athena.dto.individualApp;

import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;

import java.util.Map;

import lombok.Data;

/**
 * A job (report or data entry) of an application, as offered when creating an individual case
 * application.
 */
@Data
public class AppJobInfo {
    private String code;
    private String name;
    private String pattern;
    private String category;
    private Map<String, Map<String, String>> lang;

    public static AppJobInfo create(Neo4jActivity activity) {
        AppJobInfo jobInfo = new AppJobInfo();
        jobInfo.setCode(activity.getCode());
        jobInfo.setName(activity.getName());
        jobInfo.setPattern(activity.getPattern());
        jobInfo.setCategory(activity.getCategory());
        jobInfo.setLang(activity.getLang());
        return jobInfo;
    }
}
