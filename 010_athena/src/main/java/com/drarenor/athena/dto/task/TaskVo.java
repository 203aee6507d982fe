/*
 * Holds a task as a view object whose setters return this for chaining. All fields except priority
 * are objects and default to null. lang maps keys to MultiLanguageDTO translations, while
 * extendFields and dimension hold free-form values.
 */
package com.drarenor.athena.dto.task;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.task.StateMap;
import com.drarenor.athena.mongodb.domain.task.TaskListener;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TaskVo {
    private String adpStatus;
    private String application;
    private Boolean bcReference;
    private String category;
    private String code;
    private JSONObject dimension;
    private String executeType;
    private Map<String,Object> extendFields;
    private String flowCode;
    private String groupCode;
    private Map<String,MultiLanguageDTO> lang;
    private TaskListener listener;
    private Boolean merge;
    private Boolean milestone;
    private String name;
    private String objectId;
    private String pageCode;
    private String pattern;
    /**
     * priority is an int, so it defaults to 0, and an unset priority cannot be told apart from 0.
     */
    private int priority;
    private String projectCode;
    private List<StateMap> stateMaps;
    private String tenantId;
    private String type;
    private String version;
    private String _pageModel;
}
