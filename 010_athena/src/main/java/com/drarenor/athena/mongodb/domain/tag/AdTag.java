/*
 * A tag with numeric and MongoDB ids, code, labels, scope and owning task; setters return this so
 * calls can be chained. Both formatNew overloads move a loaded tag onto a copied task or project
 * by clearing both ids and rewriting the task and application codes, so a later save stores a new
 * tag instead of overwriting the source one.
 */
package com.drarenor.athena.mongodb.domain.tag;

import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;

@Data
@Accessors(chain = true)
public class AdTag {
    private String tenantId;
    private String applicationCode;
    private String branch;
    private String category;
    private String code;
    private Boolean common;
    private String domain;
    private Long id;
    private List<String> labels;
    private String leadFromApp;
    private String name;
    @Id
    private String objectId;
    private Boolean openWindow;
    private List<Object> relationTable;
    private String[] scope;
    private String taskCode;
    private String type;

    /**
     * Turns a loaded tag into a new one of the copied task: the ids are cleared so saving assigns new ones.
     */
    public void formatNew(Task newTask) {
        this.id = null;
        this.objectId = null;
        this.taskCode = newTask.getCode();
        this.applicationCode = newTask.getApplication();
    }

    /**
     * For a project the tag's taskCode takes the project's pageCode, not its code.
     */
    public void formatNew(Project newProject) {
        this.id = null;
        this.objectId = null;
        this.taskCode = newProject.getPageCode();
        this.applicationCode = newProject.getApplication();
    }
}
