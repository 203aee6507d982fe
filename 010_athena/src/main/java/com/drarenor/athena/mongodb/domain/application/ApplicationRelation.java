package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.task.Project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An object (code, of a type: activity, task, project, monitor rule...) belonging to an
 * application (appCode).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Document(collection = "applicationRelation")
public class ApplicationRelation extends MongoBaseDto {
    @Id
    private String objectId;
    private String appCode;
    private String appName;
    private String type;
    private String subType;
    private String code;
    private String name;
    private String tenantId;
    private OperationUnit eocInfo;

    /**
     * The relation of an activity copied from the given one: the copy's code, name and tenant
     * under the source activity's application.
     */
    public static ApplicationRelation createApplicationRelationByActivity(ActivityCopyVo activityCopyVo, ActivityDto source) {
        return ApplicationRelation.builder().appCode(source.getApplication()).appName(source.getApplicationName())
                .type("activity").code(activityCopyVo.getNewCode()).name(activityCopyVo.getNewName())
                .tenantId(activityCopyVo.getTenantId()).build();
    }

    public static ApplicationRelation createApplicationRelationByProject(Project project, Application application) {
        return ApplicationRelation.builder().appCode(project.getApplication()).appName(application == null ? null : application.getName())
                .type("project").code(project.getCode()).name(project.getName()).tenantId(project.getTenantId()).build();
    }

    /**
     * Turns this relation into a new one (stored under a new id) for the given code, name and
     * tenant.
     */
    public void formatNew(String code, String name, String tenantId) {
        this.objectId = null;
        this.code = code;
        this.name = name;
        this.tenantId = tenantId;
    }
}
