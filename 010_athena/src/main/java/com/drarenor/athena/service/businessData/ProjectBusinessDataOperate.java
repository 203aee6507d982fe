/*
 * Reads and writes a project as a tree: its process, its sub projects and, for reading only, its
 * main task. Each sub project is loaded through this same operate, so it brings its own process
 * and subs along. Writes and deletes recurse the same way through the process operate and this
 * bean. The task is never written or deleted here.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.ProjectHistory;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * A project with its process (the project's processId, else its code), its sub projects (those
 * whose primaryProjectCode is its code) and its main task (the task of the same code). The task is
 * only read here: tasks are written and deleted through the task operate.
 */
@Component
public class ProjectBusinessDataOperate extends MongoBusinessDataOperate<ProjectBusinessDataDto, Project> {

    /**
     * Injected lazily as proxies, resolved on first use, like the other operates this one calls.
     */
    @Lazy
    @Autowired
    private ProcessBusinessDataOperate processBusinessDataOperate;
    @Lazy
    @Autowired
    private TaskBusinessDataOperate taskBusinessDataOperate;

    public ProjectBusinessDataOperate() {
        super(Project.class, "code", "application", true, ProjectBusinessDataDto::new,
                ProjectBusinessDataDto::getProject, ProjectBusinessDataDto::setProject);
    }

    @Override
    protected void collectRelated(ProjectBusinessDataDto businessData, Project entity, String application) {
        // A blank processId falls back to the code. For example, a project with code P1 and an
        // empty processId loads process P1.
        String processId = StringUtils.defaultIfBlank(entity.getProcessId(), entity.getCode());
        businessData.setProcessDataBusinessDataDto(processBusinessDataOperate.findByCode(processId, application));
        // A project whose primaryProjectCode equals its own code is filtered out of its own list,
        // which stops findByCode from recursing on itself. Codes that findByCode cannot load are
        // dropped.
        businessData.setSubProjects(findRelated(Project.class, "primaryProjectCode", entity.getCode(), application).stream()
                .filter(sub -> !entity.getCode().equals(sub.getCode()))
                .map(sub -> findByCode(sub.getCode(), application)).filter(Objects::nonNull).collect(Collectors.toList()));
        // The task is attached only so the DTO is complete; writeRelated and deleteRelated leave
        // it alone.
        businessData.setTaskBusinessDataDto(taskBusinessDataOperate.findByCode(entity.getCode(), application));
    }

    @Override
    protected void writeRelated(ProjectBusinessDataDto businessData, boolean insert) {
        // The process is written first, then each sub project through this bean, which writes that
        // sub's own process and subs in turn.
        write(processBusinessDataOperate, businessData.getProcessDataBusinessDataDto(), insert);
        if (businessData.getSubProjects() != null) {
            businessData.getSubProjects().forEach(sub -> write(this, sub, insert));
        }
    }

    @Override
    protected void deleteRelated(ProjectBusinessDataDto businessData) {
        // Deletion mirrors writing: it removes the process and then each sub project with its own
        // subtree.
        processBusinessDataOperate.deleteBusinessData(businessData.getProcessDataBusinessDataDto());
        if (businessData.getSubProjects() != null) {
            businessData.getSubProjects().forEach(this::deleteBusinessData);
        }
    }

    /**
     * Also removes every history version of the project.
     */
    @Override
    public void deleteAllHistoryData(ProjectBusinessDataDto businessDataDto) {
        // History rows must match both code and application. Unlike the process operate, a null
        // application stays in the filter here rather than being dropped.
        deleteBusinessData(businessDataDto);
        if (businessDataDto != null && businessDataDto.getProject() != null) {
            Project project = businessDataDto.getProject();
            repository().delete(new Query(Criteria.where("code").is(project.getCode())
                    .and("application").is(project.getApplication())), ProjectHistory.class);
        }
    }
}
