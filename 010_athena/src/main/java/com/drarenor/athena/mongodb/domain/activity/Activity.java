package com.drarenor.athena.mongodb.domain.activity;

import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.event.LifecycleEvent;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.utils.user.UserHelper;

import cn.hutool.core.util.IdUtil;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

/**
 * A step (activity node) of a task's flow graph: its code per tenant, type ("http", "esp", "createData", "composite",
 * "invokeSubProject" ...) and type-specific config, the lifecycle events it raises, and the application, skill,
 * template and data group it belongs to.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class Activity extends MongoBaseDto {
    @Id
    private String objectId;
    private String id;
    private String code;
    private String name;
    private String type;
    private Map<String, Object> config;
    private List<LifecycleEvent> events;
    private String tenantId;
    private String application;
    private String skillCode;
    private String templateId;
    private String groupCode;
    private String adpStatus;

    /**
     * Turns an activity of a copied task into the copy's own: no id (a save inserts it), a fresh code the copied
     * node is pointed at, and the new task's tenant; create and edit info are stamped anew.
     */
    public void formatNew(Task newTask) {
        this.objectId = null;
        this.code = IdUtil.fastSimpleUUID();
        this.tenantId = newTask.getTenantId();
        UserHelper.fillCreateInfo(this);
        UserHelper.fillEditInfo(this);
    }
}
