package com.drarenor.athena.http.deploymentDevPlatform.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

/**
 * The steps of an opening task as the developer platform lists them (status 200 is done).
 */
@Data
public class ExecuteInfoResDto {
    private List<ExecuteInfo> deploy_auto_open_source_task_excute_info;

    @Data
    public static class ExecuteInfo {
        private String id;
        private String type;
        private String envCode;
        private String createTime;
        private String taskId;
        private Integer taskExecStatus;
        private String taskStatusDesc;
        private JSONObject req;
        private JSONObject resp;
    }
}
