/*
 * Asks the deploy service which environments a service or an application is deployed to. Both
 * public queries pass a path template and an id to envs. envs sends a GET to the configured
 * deploy-service domain with the token in the digi-middleware-auth-user header. It parses the raw
 * body as a ResultBean holding a list of EnvDto and returns its data once the code shows success.
 */
package com.drarenor.athena.http.deployer;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.config.ModuleConfig;

import jakarta.annotation.Resource;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Asks the deploy service (module.deploy_service) which environments a service or an
 * application is deployed to.
 */
@Component
public class DeployerApiHelper {

    @Autowired
    private ModuleConfig moduleConfig;

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    public List<EnvDto> queryEnvByServiceId(String serviceId, String token) {
        return envs("/athena-deployer-service/env/queryEnvByServiceId?serviceId={id}", serviceId, token);
    }

    public List<EnvDto> getAppAllDeployService(String application, String token) {
        return envs("/athena-deployer-service/env/appAllDeployService?application={id}", application, token);
    }

    private List<EnvDto> envs(String path, String id, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("digi-middleware-auth-user", token);
        // RestTemplate expands the {id} placeholder in path with id as a URI variable, so the
        // caller passes the template unexpanded.
        String body = restTemplate.exchange(moduleConfig.getDeploy_service().getDomain() + path, HttpMethod.GET,
                new HttpEntity<>(headers), String.class, id).getBody();
        ResultBean<List<EnvDto>> result = JSONObject.parseObject(body, new TypeReference<ResultBean<List<EnvDto>>>() {});
        // Only code 0 counts as success. A null result, a missing code or any non-zero code throws
        // with the path and the raw body; a missing code is checked first, so it is never unboxed.
        if (result == null || result.getCode() == null || result.getCode() != 0) {
            throw new BusinessException("deployer " + path + " failed: " + body);
        }
        return result.getData();
    }
}
