/*
 * Reads and writes a task with its page view (the one whose taskCode is the task code) and its
 * process, loaded through the process operate. collectRelated also gathers every actionId
 * mentioned in the task or its page views. writeRelated and deleteRelated pass the page view and
 * the process to their own operates.
 */
package com.drarenor.athena.service.businessData;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.dto.businessData.PageViewBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A task with its page view (taskCode = the task's code) and its process (the task's processId).
 * allRelationActionIds holds every actionId the task and its page view refer to.
 */
@Component
public class TaskBusinessDataOperate extends MongoBusinessDataOperate<TaskBusinessDataDto, Task> {

    /**
     * Captures the value of each "actionId":"..." string pair in fastjson output. For example,
     * "actionId": "a1" yields a1. Values that are not strings are not matched.
     */
    private static final Pattern ACTION_ID = Pattern.compile("\"actionId\"\\s*:\\s*\"([^\"]+)\"");

    @Lazy
    @Autowired
    private PageViewBusinessDataOperate pageViewBusinessDataOperate;
    @Lazy
    @Autowired
    private ProcessBusinessDataOperate processBusinessDataOperate;

    public TaskBusinessDataOperate() {
        super(Task.class, "code", "application", true, TaskBusinessDataDto::new,
                TaskBusinessDataDto::getTask, TaskBusinessDataDto::setTask);
    }

    @Override
    protected void collectRelated(TaskBusinessDataDto businessData, Task entity, String application) {
        // Several page views may share the taskCode; only the first becomes the DTO's page view.
        List<PageView> pageViews = findRelated(PageView.class, "taskCode", entity.getCode(), application);
        if (!pageViews.isEmpty()) {
            PageViewBusinessDataDto pageViewBusinessData = new PageViewBusinessDataDto();
            pageViewBusinessData.setPageView(pageViews.get(0));
            businessData.setPageViewBusinessDataDto(pageViewBusinessData);
        }
        // The process is loaded only when processId is non-blank, so tasks without a process leave
        // that DTO null.
        if (StringUtils.isNotBlank(entity.getProcessId())) {
            businessData.setProcessDataBusinessDataDto(processBusinessDataOperate.findByCode(entity.getProcessId(), application));
        }
        // LinkedHashSet drops repeated ids but keeps the order in which they first appear.
        Set<String> actionIds = new LinkedHashSet<>();
        // All page views found are scanned, not just the first one kept in the DTO.
        Matcher matcher = ACTION_ID.matcher(JSON.toJSONString(entity) + JSON.toJSONString(pageViews));
        while (matcher.find()) {
            actionIds.add(matcher.group(1));
        }
        businessData.setAllRelationActionIds(actionIds);
    }

    @Override
    protected void writeRelated(TaskBusinessDataDto businessData, boolean insert) {
        // The page view is written before the process, through each one's own operate.
        write(pageViewBusinessDataOperate, businessData.getPageViewBusinessDataDto(), insert);
        write(processBusinessDataOperate, businessData.getProcessDataBusinessDataDto(), insert);
    }

    @Override
    protected void deleteRelated(TaskBusinessDataDto businessData) {
        pageViewBusinessDataOperate.deleteBusinessData(businessData.getPageViewBusinessDataDto());
        processBusinessDataOperate.deleteBusinessData(businessData.getProcessDataBusinessDataDto());
    }
}
