/*
 * Reads the message centre's platform events and scenes, and asks it to drop an application, all
 * through GET requests sent by get. get adds at most one query parameter, sends the current
 * thread's IAM token, requires status 200 and returns the response part as a JSON string. Each
 * public method then parses that string into its own type.
 */
package com.drarenor.athena.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.domain.messagecenter.AimEvent;
import com.drarenor.athena.domain.messagecenter.AimScene;
import com.drarenor.athena.service.messagecenter.vo.AimSceneVo;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Calls the message centre (EMC) for the platform's own events and scenes. Answers come as
 * {"status":200,"response":...}.
 */
@Slf4j
@Component
public class EmcServiceApiHelper {

    @Autowired
    private ModuleConfig moduleConfig;

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    public List<AimEvent> queryPlatformEventList() {
        // The platform-wide lists need no query parameter, so both param and value are null.
        return JSON.parseArray(get("/restful/service/emc/event/platform/list", null, null), AimEvent.class);
    }

    public List<AimScene> queryEventScene(String eventId) {
        return JSON.parseArray(get("/restful/service/emc/event/scene/list", "eventId", eventId), AimScene.class);
    }

    public AimScene queryPlatformSceneDetail(String sceneId) {
        // The scene detail answer is a single object, so it is parsed with parseObject rather than
        // parseArray.
        return JSON.parseObject(get("/restful/service/emc/scene/detail", "sceneId", sceneId), AimScene.class);
    }

    public List<AimSceneVo> queryPlatformSceneList() {
        return JSON.parseArray(get("/restful/service/emc/scene/platform/list", null, null), AimSceneVo.class);
    }

    /**
     * Drops the application's events and scenes from the message centre.
     */
    public void deleteApplication(String application) {
        get("/restful/service/emc/application/delete", "application", application);
    }

    private String get(String path, String param, String value) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(moduleConfig.getEmc().getDomain() + path);
        // The value is added only when a parameter name is given, so the list calls send a bare
        // URL.
        if (param != null) {
            builder.queryParam(param, value);
        }
        HttpHeaders headers = new HttpHeaders();
        // The token comes from the calling thread, so these calls rely on that thread's context
        // holding an IAM token.
        headers.add("token", CurThreadInfoUtils.getIamToken());
        String url = builder.build().toUriString();
        JSONObject body = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), JSONObject.class).getBody();
        // Success is judged by status 200 inside the body, not by the HTTP status. Anything else
        // is logged and fails with the URL in the message.
        if (body == null || !Integer.valueOf(200).equals(body.getInteger("status"))) {
            log.error("EmcServiceApiHelper url:{}, response:{}", url, body);
            throw new BusinessException("调用消息中心失败:" + url);
        }
        // The response part is serialized again so that callers can bind it to typed lists or
        // objects with fastjson.
        return JSON.toJSONString(body.get("response"));
    }
}
