package com.drarenor.athena.mongodb.domain.rules;

import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.utils.user.UserHelper;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "rules")
@EqualsAndHashCode(callSuper = false)
public class Rule extends MongoBaseDto {
    private String application;
    private String atdpUniqueId;
    private String category;
    private Content content;
    private String domain;
    private String domainId;
    private String key;
    private String name;
    @Id
    private String objectId;
    private String skillCode;
    private String taskCode;
    private String templateId;
    private String tenantId;

    /**
     * Turns a loaded rule into the rule of the copied task; the id is cleared so it is inserted anew and
     * a key made of the old code is made of the new one.
     */
    public void formatNew(Task newTask) {
        renew(newTask.getCode());
        this.taskCode = newTask.getCode();
    }

    public void formatNew(Project newProject) {
        renew(newProject.getPageCode());
    }

    private void renew(String newCode) {
        if (this.key != null && this.domainId != null) {
            this.key = this.key.replace(this.domainId, newCode);
        }
        this.objectId = null;
        this.domainId = newCode;
        UserHelper.fillCreateInfo(this);
        UserHelper.fillEditInfo(this);
    }
}
