/*
 * Wraps the deploy service's v3 HTTP endpoints. Two POST calls start a publish or a switch and
 * return the data field of the reply. Two GET calls pass that number back with the application to
 * read progress as a BigDecimal. Every reply goes through check, which throws BusinessException
 * unless code is 0. The domain is read from ModuleConfig on each call.
 */
package com.drarenor.athena.agiledata.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.dto.autoSwitch.DeployParamV3;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;

import jakarta.annotation.Resource;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Starts publishes and version switches on the deploy service (module.deploy_service) and reads
 * their state: 1 done, -1 failed, anything else still running.
 */
@Slf4j
@Service
public class DeployerService {
    /**
     * Shared path prefix; each call appends its endpoint name, e.g. domain +
     * /athena-deployer-service/deploy/v3/deployStatus.
     */
    private static final String BASE = "/athena-deployer-service/deploy/v3/";

    @Autowired
    private ModuleConfig moduleConfig;

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    /**
     * Publishes the applications to the environment; answers the deployment number.
     */
    public String deployApplication(DeployParamV3 param) {
        return post("deployApplication", param).getString("data");
    }

    /**
     * Switches the environment to the published version; answers the switch number.
     */
    public String deployApplicationSwitch(DeployParamV3 param) {
        return post("switchApplication", param).getString("data");
    }

    public BigDecimal getDeployStatus(String no, String application) {
        return status("deployStatus", no, application);
    }

    public BigDecimal getProcessStatus(String no, String application) {
        return status("switchStatus", no, application);
    }

    private JSONObject post(String path, DeployParamV3 param) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The auth header is set only when both a user and its token exist; otherwise the request
        // goes out without it.
        if (param.getCurrentUser() != null && param.getCurrentUser().getToken() != null) {
            headers.set("digi-middleware-auth-user", param.getCurrentUser().getToken());
        }
        String body = restTemplate.postForObject(moduleConfig.getDeploy_service().getDomain() + BASE + path,
                new HttpEntity<>(JSON.toJSONString(param), headers), String.class);
        return check(path, body);
    }

    private BigDecimal status(String path, String no, String application) {
        // no and application are passed as URI variables, so RestTemplate encodes them into the
        // query string.
        String body = restTemplate.getForObject(moduleConfig.getDeploy_service().getDomain() + BASE + path + "?no={no}&application={app}",
                String.class, no, application);
        // A reply without a data field gives null instead of a number.
        return check(path, body).getBigDecimal("data");
    }

    private JSONObject check(String path, String body) {
        JSONObject result = JSON.parseObject(body);
        // Fails on a null or empty body, where parseObject gives null, and on any nonzero code. A
        // reply with no code field passes, because getIntValue reads a missing field as 0.
        if (result == null || result.getIntValue("code") != 0) {
            log.error("deployer {} failed: {}", path, body);
            throw new BusinessException("deployer " + path + " failed: " + (result == null ? body : result.getString("msg")));
        }
        return result;
    }
}
