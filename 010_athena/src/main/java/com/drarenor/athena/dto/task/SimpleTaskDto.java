package com.drarenor.athena.dto.task;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.Map;

import lombok.Data;

/**
 * A task as lists of tasks show it: code, name and translations, and its pattern and category.
 */
@Data
public class SimpleTaskDto {
    private String code;
    private String name;
    private Map<String, MultiLanguageDTO> lang;
    private String pattern;
    private String category;
    private String application;

    public SimpleTaskDto transFromTask(Task task) {
        this.code = task.getCode();
        this.name = task.getName();
        this.lang = task.getLang();
        this.pattern = task.getPattern();
        this.category = task.getCategory();
        this.application = task.getApplication();
        return this;
    }
}
