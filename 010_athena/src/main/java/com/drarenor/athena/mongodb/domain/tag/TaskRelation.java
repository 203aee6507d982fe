/*
 * Relates a task to the tag bindings of its actions, and makes copies of itself for a copied
 * activity, task or project. Each copy path clears objectId so the copy is inserted as a new
 * document, points the codes at the new owner, and remaps tag ids through an old-to-new id map by
 * calling replaceTagId on each TaskAction. createNewTaskRelation returns a new object, while both
 * formatNew overloads change this relation in place.
 */
package com.drarenor.athena.mongodb.domain.tag;

import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.data.annotation.Id;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskRelation {
    private List<TaskAction> actions;
    private String adpStatus;
    private String applicationCode;
    private String domain;
    private String intelligentWord;
    private String leadFromApp;
    @Id
    private String objectId;
    private String projectCode;
    private String taskCode;
    private String taskName;

    /**
     * A copy of this relation for the activity copy: new task code, tags mapped from old to new ids.
     */
    public TaskRelation createNewTaskRelation(ActivityCopyVo activityCopyVo, Map<Long, Long> tagMapping) {
        TaskRelation taskRelation = new TaskRelation();
        // The copy is shallow: the copy's actions list is the same list object as this relation's,
        // so changes replaceTagIds makes to those actions are seen here too.
        BeanUtils.copyProperties(this, taskRelation);
        taskRelation.setObjectId(null);
        taskRelation.setTaskCode(activityCopyVo.getNewCode());
        taskRelation.setTaskName(activityCopyVo.getNewName());
        taskRelation.setApplicationCode(activityCopyVo.getApplication());
        taskRelation.replaceTagIds(tagMapping);
        return taskRelation;
    }

    /**
     * projectCode follows the new task's project, so the relation moves with it.
     */
    public void formatNew(Task newTask, Map<Long, Long> oldMapNewId) {
        this.objectId = null;
        this.taskCode = newTask.getCode();
        this.taskName = newTask.getName();
        this.projectCode = newTask.getProjectCode();
        replaceTagIds(oldMapNewId);
    }

    /**
     * For a project, taskCode takes the pageCode and projectCode the project's own code; taskName
     * keeps its old value.
     */
    public void formatNew(Project newProject, Map<Long, Long> oldMapNewId) {
        this.objectId = null;
        this.taskCode = newProject.getPageCode();
        this.projectCode = newProject.getCode();
        replaceTagIds(oldMapNewId);
    }

    /**
     * Rewrites the tag ids of the given action fields from old to new ids (see TaskAction.replaceTagId).
     */
    public void handleTagIdInActionField(LinkedList<Field> fields, Map<Long, Long> tagIdMap) {
        // Wraps the fields as the request of a throwaway TaskAction so TaskAction's remapping is
        // reused; the built action itself is discarded.
        TaskAction.builder().request(fields).build().replaceTagId(tagIdMap);
    }

    private void replaceTagIds(Map<Long, Long> tagMapping) {
        // A null actions list is left null, as there is nothing to remap.
        if (this.actions != null) {
            this.actions.forEach(action -> action.replaceTagId(tagMapping));
        }
    }
}
