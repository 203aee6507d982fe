package com.drarenor.athena.mongodb.domain.newbieTask;

import java.util.Date;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user's newbie task: trying out a sample application (sourceApplication) as an application of
 * their own; status 1 done, 0 undone (its application was deleted).
 */
@Data
@Document(collection = "newbieTask")
public class NewbieTask {
    @Id
    private String objectId;
    private String userId;
    private String sourceApplication;
    private String application;
    private String appType;
    private Integer status;
    private Date editDate;
}
