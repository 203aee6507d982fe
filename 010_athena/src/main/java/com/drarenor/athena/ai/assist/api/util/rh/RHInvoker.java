/*
 * Builds assistant prompts by posting synchronous requests to the given URL. generateElementRule
 * sends the scene's name and description together with the new description and the previous rule.
 * generateSystemPrompt sends the DTO's properties plus the user name. Both go through invoke,
 * which wraps the data in the envelope and authenticates with the app token and the thread's IAM
 * token. invoke returns the answer text or throws a BusinessException.
 */
package com.drarenor.athena.ai.assist.api.util.rh;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.asa.controller.scene.dto.SystemPromptDto;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.utils.CurThreadInfoUtils;

/**
 * Asks the assistant AI (rest-url.airh) for prompts: the extraction rule of a scene element and a scene's system
 * prompt. The request is the AI envelope {key, asynchronous, data:{topic, method, model, timeout, data}}, the answer
 * {code, msg, data} with the text in data.
 */
public final class RHInvoker {

    private RHInvoker() {
    }

    public static String generateElementRule(AssistantScene scene, String lastRule, String description, String appToken, String url) {
        JSONObject data = new JSONObject();
        data.put("scene", scene.getName());
        data.put("sceneDescription", scene.getDescription());
        data.put("description", description);
        data.put("lastRule", lastRule);
        return invoke("elementRule", data, appToken, url);
    }

    public static String generateSystemPrompt(SystemPromptDto systemPromptDto, String appToken, String url, String userName) {
        JSONObject data = (JSONObject) JSON.toJSON(systemPromptDto);
        // userName is put after the DTO's properties are copied, so it replaces any userName
        // property of the DTO.
        data.put("userName", userName);
        return invoke("systemPrompt", data, appToken, url);
    }

    private static String invoke(String method, JSONObject data, String appToken, String url) {
        JSONObject request = new JSONObject();
        request.put("topic", "AI");
        request.put("method", method);
        request.put("model", "1");
        request.put("timeout", 120);
        request.put("data", data);
        JSONObject body = new JSONObject();
        body.put("key", 0);
        body.put("asynchronous", false);
        body.put("data", request);
        // The HTTP call waits up to 180 seconds, longer than the 120-second timeout sent inside
        // the envelope. String.valueOf sends a missing IAM token as the text "null" instead of
        // dropping the header.
        HttpResponse res = HttpRequest.post(url).header("digi-middleware-auth-app", appToken)
                .header("digi-middleware-auth-user", String.valueOf(CurThreadInfoUtils.getIamToken()))
                .body(body.toJSONString()).timeout(180_000).execute();
        // A non-2xx status skips parsing, and the error reports the HTTP status, for example "AI
        // systemPrompt: 502". A parsed answer whose code is not 0 reports its msg instead.
        JSONObject answer = res.isOk() ? JSON.parseObject(res.body()) : null;
        if (answer == null || answer.getIntValue("code") != 0) {
            throw new BusinessException("AI " + method + ": " + (answer == null ? res.getStatus() : answer.getString("msg")));
        }
        return answer.getString("data");
    }
}
