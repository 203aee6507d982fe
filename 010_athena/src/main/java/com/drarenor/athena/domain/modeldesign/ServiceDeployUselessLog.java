package com.drarenor.athena.domain.modeldesign;

import com.drarenor.athena.http.deploymentDevPlatform.dto.ExecuteInfoResDto;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The steps still due after an opening that ran without deploy steps of its own (binding the service, ...):
 * one per deploy record (deployId), its state ("pending", "multi_pending" on a retry, "success", "fail"),
 * the steps logged and how often each step was tried.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document("serviceDeployUselessLog")
public class ServiceDeployUselessLog extends MongoBaseDto {
    @Id
    private String id;
    private String deployId;
    private String taskId;
    private String application;
    private String serviceCode;
    private String adpTenantId;
    private String status;
    private List<ExecuteInfoResDto.ExecuteInfo> log;
    private Map<String, Integer> stepTryTimes;
}
