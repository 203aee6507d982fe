package com.drarenor.athena.http.deploymentDevPlatform.dto;

import lombok.Data;

/**
 * The developer platform's answer: {"response": {"success", "message", "data"}}; the opening of server sources
 * answers a code and msg with the task (taskId, taskStatus) instead.
 */
@Data
public class ResultDto<T> {
    private Response<T> response;

    @Data
    public static class Response<T> {
        private Boolean success;
        private String message;
        private T data;
        private String code;
        private String msg;
        private String taskId;
        private String taskStatus;
    }
}
