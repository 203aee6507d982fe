/*
 * Sends a mail through the message centre. It posts the request as JSON to the configured emc
 * domain's send endpoint, with the application token from rest-url.appToken in the
 * digi-middleware-auth-app header. It returns the parsed answer only when its status is 200.
 */
package com.drarenor.athena.http.email;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.http.email.dto.EmailParamReqDto;
import com.drarenor.athena.http.email.dto.ResultDto;

import jakarta.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Sends mails through the message centre (module.emc).
 */
@Component
public class EmcEmailApiHelper {

    @Autowired
    private ModuleConfig moduleConfig;

    @Value("${rest-url.appToken}")
    private String appToken;

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    public ResultDto sendEmail(EmailParamReqDto email) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("digi-middleware-auth-app", appToken);
        String body = restTemplate.postForObject(moduleConfig.getEmc().getDomain() + "/restful/service/emc/email/send",
                new HttpEntity<>(JSON.toJSONString(email), headers), String.class);
        // A null result, a missing status or any status other than 200 throws a BusinessException
        // carrying the raw body, so callers receive a ResultDto only on success. Status is checked
        // for null before the comparison unboxes it.
        ResultDto result = JSON.parseObject(body, ResultDto.class);
        if (result == null || result.getStatus() == null || result.getStatus() != 200) {
            throw new BusinessException("mail failed: " + body);
        }
        return result;
    }
}
