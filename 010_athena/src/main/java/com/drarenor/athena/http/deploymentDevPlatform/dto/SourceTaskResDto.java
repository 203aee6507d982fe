/*
 * Holds the developer platform's task list and per-area results. Field names are snake_case so
 * they bind by name to the platform's JSON keys.
 */
package com.drarenor.athena.http.deploymentDevPlatform.dto;

import java.util.List;

import lombok.Data;

/**
 * Opening tasks of the developer platform and their result per cloud area.
 */
@Data
public class SourceTaskResDto {
    /**
     * Both entry types carry a taskId, the field shared between a per-area result and a task.
     */
    private List<TaskInfo> deploy_auto_open_source_task;
    private List<CloudAreaResult> deploy_auto_open_cloud_area_result;

    @Data
    public static class TaskInfo {
        private String taskId;
        private String appId;
        private String taskStatus;
        private String execStatus;
    }

    @Data
    public static class CloudAreaResult {
        private String taskId;
        private String type;
        private String cloud;
        private String area;
        private String envCode;
        private String opsAppId;
        private String execStatus;
    }
}
