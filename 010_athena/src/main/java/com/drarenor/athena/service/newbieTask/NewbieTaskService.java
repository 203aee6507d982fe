package com.drarenor.athena.service.newbieTask;

/**
 * The newbie tasks of the users.
 */
public interface NewbieTaskService {

    /**
     * The signed-in user's task of the sample application gets the status and the application
     * made from it.
     */
    void updateTaskStatusByApplication(String sourceApplication, int status, String application, String appType);

    /**
     * The user's tasks whose application is the given one get the status.
     */
    void updateTaskStatusByUserId(String application, String userId, int status, String appType);
}
