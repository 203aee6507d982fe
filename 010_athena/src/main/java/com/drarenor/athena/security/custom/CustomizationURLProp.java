/*
 * Binds the "customization" configuration into a list of forwarding rules, each with a path
 * prefix, a target URL, and field rules for outgoing headers, request body and response body.
 * getInterceptor wraps the first rule whose prefix equals a given suffix in an Interceptor, which
 * applies those rules around each forwarded call made by CustomizationURLInterceptor. A field
 * marked remove is deleted. A field with a blank value is skipped, except that a header is then
 * copied from the incoming request. Any other value is evaluated as a Spring expression against a
 * context holding the request or body plus the current token tenant.
 */
package com.drarenor.athena.security.custom;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.drarenor.athena.utils.ApiSpELUtil;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.JsonUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jetbrains.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = CustomizationURLProp.CUSTOMIZATION_PREFIX)
public class CustomizationURLProp {

    public static final String CUSTOMIZATION_PREFIX = "customization";

    private List<InterceptorProp> interceptors = new ArrayList<>();

    @Nullable
    public Interceptor getInterceptor(String urlSuffix, ApiSpELUtil apiSpELUtil) {
        // Returns the first rule with an exact prefix match, or null when none matches. Each call
        // wraps the rule in a new Interceptor.
        return getInterceptors().stream().filter(interceptor -> urlSuffix.equals(interceptor.getPrefix()))
                .findFirst().map(p ->(new Interceptor(p, apiSpELUtil))).orElse(null);
    }


    @Data
    public static class InterceptorProp{
        private String prefix;
        private String forwardUrl;
        private List<DataField> headers;
        private List<DataField> body;
        private List<DataField> respBody;
    }

    @Data
    public static class DataField{
        private String name;
        private String value;
        /**
         * Defaults to false, so a field without the flag sets or copies its value instead of
         * deleting the field.
         */
        private boolean remove = false;
    }


    public static class Interceptor {

        private final InterceptorProp prop;
        private final ApiSpELUtil apiSpELUtil;
        public Interceptor(InterceptorProp prop, ApiSpELUtil apiSpELUtil){
            this.prop = prop;
            this.apiSpELUtil = apiSpELUtil;
        }

        public String processRequest(String body) {
            if(body==null || prop==null || CollUtil.isEmpty(prop.getBody())){
                return body;
            }
            // Parses the JSON text into a map, applies the body rules to it, and serializes the
            // result. The body is assumed to be a JSON object.
            Map<String, Object> map = JsonUtil.toObject(body, HashMap.class);
            return JsonUtil.toJsonString(processRequest(map));
        }

        public Map<String, Object> processRequest(Map<String, Object> body) {
            if(body==null || prop==null || CollUtil.isEmpty(prop.getBody())){
                return body;
            }
            return processBody(prop.getBody(), body);
        }


        public void processHeaders(HttpServletRequest request, HttpHeaders headers) {
            if(headers == null || prop == null || CollUtil.isEmpty(prop.getHeaders())){
                return;
            }
            Map<String, Object> context = MapUtil.newHashMap(2);
            context.put("request", request);
            context.put("tenant", CurThreadInfoUtils.getCurTokenTenant());
            for (DataField headerConfig : prop.getHeaders()) {
                if (headerConfig.isRemove()) {
                    headers.remove(headerConfig.getName());
                    continue;
                }
                String headerName = headerConfig.getName();
                String headerValue = headerConfig.getValue();
                // Drops any existing header of that name first, so the rule replaces the value
                // rather than adding a second one.
                headers.remove(headerName);
                // 未配置表达式时沿用原请求中的同名请求头
                if(StrUtil.isBlank(headerValue)){
                    String requestHeaderValue = request.getHeader(headerName);
                    if(requestHeaderValue != null){
                        headers.add(headerName, requestHeaderValue);
                    }
                    continue;
                }
                // When the expression yields nothing, the header is added with a null value.
                headers.add(headerName, apiSpELUtil.evalFromSpring(headerValue, context).map(String::valueOf).orElse(null));
            }
        }

        public Map<String, Object> processResponse(Map<String, Object> response) {
            if(response == null || prop == null || CollUtil.isEmpty(prop.getRespBody())){
                return response;
            }
            return processBody(prop.getRespBody(), response);
        }

        /**
         * Edits the given map in place and returns that same map. The rules run in list order
         * against the same map that the context exposes as "body", so a later expression sees
         * earlier changes.
         */
        protected Map<String, Object> processBody(List<DataField> fields, Map<String, Object> body) {
            Map<String, Object> context = MapUtil.newHashMap(2);
            context.put("body", body);
            context.put("tenant", CurThreadInfoUtils.getCurTokenTenant());
            fields.forEach(field -> {
                if (field.isRemove()) {
                    body.remove(field.getName());
                    return;
                }
                String expression = field.getValue();
                // A blank expression leaves the field untouched; for bodies, unlike headers,
                // nothing is copied.
                if(StrUtil.isBlank(expression)){
                    return;
                }
                // An empty evaluation still puts the key, with a null value.
                body.put(field.getName(), apiSpELUtil.evalFromSpring(expression, context)
                        .orElse(null));
            });
            return body;
        }
    }



}
