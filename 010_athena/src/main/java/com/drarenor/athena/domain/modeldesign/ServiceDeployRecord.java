package com.drarenor.athena.domain.modeldesign;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One try at opening the server sources of an application's backend service in a cloud area (envCode
 * "cloud_area"): the task of the developer platform, its state and the steps it went through.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document("serviceDeployRecord")
public class ServiceDeployRecord extends MongoBaseDto {
    @Id
    private String id;
    private String taskStatus;
    private String taskId;
    private String type;
    private List<ServiceDeployRecord.ExecuteInfo> createSteps;
    private String application;
    private String serviceCode;
    private String adpTenantId;
    private String message;
    private String envCode;
    private String cloud;
    private String area;
    private RequestParam req;

    /**
     * The log of the steps still due for this try, pending, no steps logged or tried yet.
     */
    public ServiceDeployUselessLog createServiceDeployUselessLog() {
        ServiceDeployUselessLog uselessLog = new ServiceDeployUselessLog();
        uselessLog.setDeployId(id);
        uselessLog.setTaskId(taskId);
        uselessLog.setApplication(application);
        uselessLog.setServiceCode(serviceCode);
        uselessLog.setAdpTenantId(adpTenantId);
        uselessLog.setStatus("pending");
        uselessLog.setLog(new ArrayList<>());
        uselessLog.setStepTryTimes(new HashMap<>());
        UserHelper.fillCreateInfo(uselessLog);
        UserHelper.fillEditInfo(uselessLog);
        return uselessLog;
    }

    /**
     * The binding of the application to this backend service for the tenant, made by the current user.
     */
    public ApplicationServiceCode createApplicationServiceCodePo() {
        ApplicationServiceCode applicationServiceCode = new ApplicationServiceCode();
        applicationServiceCode.setApplication(application);
        applicationServiceCode.setServiceCode(serviceCode);
        applicationServiceCode.setAdpTenantId(adpTenantId);
        UserHelper.fillCreateInfo(applicationServiceCode);
        UserHelper.fillEditInfo(applicationServiceCode);
        return applicationServiceCode;
    }

    /**
     * What the area is opened with: host and database, the backend's env and routing JSON (Base64) and ingress.
     */
    @Data
    public static class RequestParam {
        private String hostId;
        private String dbId;
        private String backendEnv;
        private String backendRouting;
        private String ingress;
    }

    /**
     * One step of the task (status 200 is done), with what was sent and answered.
     */
    @Data
    public static class ExecuteInfo {
        private Integer id;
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
