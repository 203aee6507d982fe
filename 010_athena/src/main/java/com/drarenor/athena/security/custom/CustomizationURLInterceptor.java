/*
 * Proxies any request whose URI contains a configured path marker to the backend base URL mapped
 * to that marker, and relays the backend's reply as this request's response. At startup init fills
 * the marker-to-base-URL map from two fixed suffixes and the configured interceptor entries.
 * preHandle picks the first key, in map iteration order, that the URI contains; it rejects dot
 * segments, builds the target URL and outgoing headers, then dispatches by HTTP method.
 * handleRequest builds the body, calls the backend through the injected RestTemplate, may rewrite
 * the JSON reply through the matching CustomizationURLProp.Interceptor, and writes it out, with
 * failures going through handleError. A matched path returns false so the handler chain stops; an
 * unmatched request returns true.
 */
package com.drarenor.athena.security.custom;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.dao.mongodao.presetData.PresetDataMongoDao;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.ApiSpELUtil;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.JsonUtil;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Component
@Slf4j
public class CustomizationURLInterceptor implements HandlerInterceptor {


    private static final String IAM_HEADER_USER_TOKEN_PARAM = "digi-middleware-auth-user";
    private static final String IAM_HEADER_APP_TOKEN_PARAM = "digi-middleware-auth-app";

    private static final String DEVOM_HEADER_PARAM_TOKEN = "token";

    /**
     * Joins a token and a tenant id in the value that chooseHeaderFixPASSToken4Pass builds;
     * createHeaders keeps only the part before it.
     */
    private static final String SPLIT_STR_FLAG = "&&";


    private static final String ROUTER_KEY_VALUE="DrarenorCloudRouterKey";

    @Autowired
    TenantService tenantService;
    @Autowired
    @Qualifier("forwardRestTemplate")
    private RestTemplate restTemplate; // 注入RestTemplate以进行HTTP请求
    @Autowired
    private PresetDataMongoDao presetDataMongoDao;
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    private ApiSpELUtil apiSpELUtil;

    @Value("${rest-url.appToken}")
    private String appToken; // 注入配置的App Token

    @Value("${env}")
    private String env; // 注入配置的环境信息

    @Value("${module.iam.domain}")
    private String iamDomain; // 注入IAM服务的域名

    @Value("${module.devOm.domain}")
    private String devOmDomain; // 从配置文件中获取devOm的域名


    @Value("${customization.interceptor.devOmURLPathSuffix:/devOmApi/}")
    private String devURLPathSuffix; // 用于匹配devOm请求的URL路径后缀

    @Value("${customization.interceptor.iamURLPathSuffix:/iamApi/}")
    private String iamURLPathSuffix; // 用于匹配IAM请求的URL路径后缀

    @Autowired
    private CustomizationURLProp urlProp;
    /**
     * Maps a path marker to the base URL requests are forwarded to. Later puts overwrite earlier
     * ones, so a configured interceptor whose prefix equals a default suffix replaces that
     * suffix's domain.
     */
    private static final Map<String, String> urlMap = new HashMap<>(); // 用于映射URL路径后缀到域名


    @PostConstruct
    public void init() {
        // 初始化URL映射
        urlMap.put(devURLPathSuffix, devOmDomain);
        urlMap.put(iamURLPathSuffix, iamDomain);
        // Each configured entry's prefix becomes a marker, and its forwardUrl becomes the target
        // base URL.
        urlProp.getInterceptors().forEach(e -> {
            urlMap.put(e.getPrefix(), e.getForwardUrl());
        });
    }

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response, Object handler) throws Exception {
        // 获取请求头中的IAM Token
        String iamToken = request.getHeader(IAM_HEADER_USER_TOKEN_PARAM);
        // 获取当前请求的URI
        String requestURI = request.getRequestURI();
        // 获取请求的HTTP方法
        HttpMethod httpMethod = HttpMethod.valueOf(request.getMethod());

        // 遍历URL映射，查找匹配的URL路径后缀
        for (String urlSuffix : urlMap.keySet()) {
            // The marker may sit anywhere in the URI, not only at its start. For example, with
            // "/devOmApi/" the URI "/ctx/devOmApi/a/b" matches, startIndex is 4 and subURL is
            // "a/b".
            if (requestURI.contains(urlSuffix)) {
                int startIndex = requestURI.indexOf(urlSuffix);
                // 获取自定义拦截器
                CustomizationURLProp.Interceptor interceptor = urlProp.getInterceptor(urlSuffix, apiSpELUtil);
                String subURL = requestURI.substring(startIndex + urlSuffix.length());
                // Stops a "." or ".." segment from moving the forwarded path above the configured
                // base URL; the client gets a 400 with the default message.
                if (hasDotSegment(subURL)) {
                    return handleError(response, null, HttpStatus.BAD_REQUEST.value());
                }
                String baseUrl = urlMap.get(urlSuffix); // 获取对应的域名
                // Adds exactly one slash between the parts. A base "B" gives "B/a/b", and a base
                // "B/" gives "B/a/b" as well.
                String url = baseUrl.endsWith("/") ? baseUrl + subURL : baseUrl + "/" + subURL; // 构建完整的URL
                // 创建请求头
                HttpHeaders headers = createHeaders(request, iamToken, baseUrl, interceptor);
                // 根据HTTP方法处理请求
                switch (httpMethod.name()) {
                    // Preflight requests are answered here and never forwarded. The allowed origin
                    // is set to the backend base URL.
                    case "OPTIONS":
                        response.setHeader("Access-Control-Allow-Origin", baseUrl);
                        response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
                        response.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");
                        response.setStatus(200); // OK
                        return false; // 终止请求链
                    case "POST":
                        // 处理POST请求
                        return handleRequest(request, response, headers, url, HttpMethod.POST, interceptor);
                    case "GET":
                        // 处理GET请求，可以添加查询参数
                        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(url);
                        Map<String, String[]> parameterMap = request.getParameterMap();
                        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
                            for (String value : entry.getValue()) {
                                uriBuilder.queryParam(UriUtils.encodeQueryParam(entry.getKey(), StandardCharsets.UTF_8), UriUtils.encodeQueryParam(value, StandardCharsets.UTF_8));
                            }
                        }
                        // build(true) marks the components as already encoded, so the values
                        // encoded above are not encoded a second time.
                        url = uriBuilder.build(true).toUriString(); // 更新URL
                        return handleRequest(request, response, headers, url, HttpMethod.GET, interceptor);
                    case "PUT":
                    case "DELETE":
                        // 处理PUT或DELETE请求
                        return handleRequest(request, response, headers, url, httpMethod, interceptor);
                    // Any other method, such as PATCH or HEAD, gets a 405 with no body and is not
                    // forwarded.
                    default:
                        response.setStatus(HttpStatus.METHOD_NOT_ALLOWED.value());
                        return false;
                }
            }
        }
        // 返回true以继续请求链
        return true;
    }

    /**
     * Always returns false, because every outcome writes a response: the backend reply on 2xx, an
     * error JSON otherwise, and a 500 error JSON when building or sending the request throws.
     */
    private boolean handleRequest(HttpServletRequest request, HttpServletResponse response, HttpHeaders headers, String url, HttpMethod httpMethod, CustomizationURLProp.Interceptor interceptor) throws IOException {
        HttpEntity<String> requestEntity = null;
        try {
            // 构建HTTP请求实体
            requestEntity = createRequestEntity(request, headers, httpMethod, interceptor);

            // 发送HTTP请求并获取响应
            ResponseEntity<String> thirdPartyResponse = restTemplate.exchange(URI.create(url), httpMethod, requestEntity, String.class);

            if(thirdPartyResponse.getStatusCode().is2xxSuccessful()){
                // 处理响应结果
                response.setContentType("application/json");
                // With no interceptor, or no body, the backend text passes through as is; a
                // missing body becomes an empty string.
                if (interceptor == null || !thirdPartyResponse.hasBody()) {
                    response.getWriter().write(thirdPartyResponse.hasBody() ? thirdPartyResponse.getBody() : "");
                    return false;
                } else {
                    // 返回体固定为JSON格式
                    Map<String, Object> respBody = JsonUtil.toObject(thirdPartyResponse.getBody(), HashMap.class);
                    respBody = interceptor.processResponse(respBody);
                    response.getWriter().write(JsonUtil.toJsonString(respBody));
                    return false; // 终止请求链
                }
            }else{
                log.error("请求转发异常！url:{}, status:{}, data:{}", url, thirdPartyResponse.getStatusCode(), thirdPartyResponse.getBody());
            }
            // Reached only for a non-2xx status. The backend body is searched for an errorMessage,
            // and the backend status is passed on.
            return handleError(response, thirdPartyResponse.getBody(), thirdPartyResponse.getStatusCodeValue());
        } catch (Exception e) {
            log.error("请求转发异常！url:{},msg:{}", url, e.getMessage(), e);
            // The exception message is searched for an errorMessage field in the same way, and the
            // status becomes 500.
            return handleError(response, e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Only POST and PUT carry a body, read from the servlet request and then rewritten by the
     * interceptor's body rules when present. GET, DELETE and other methods send headers only.
     */
    private HttpEntity<String> createRequestEntity(HttpServletRequest request, HttpHeaders headers, HttpMethod httpMethod, CustomizationURLProp.Interceptor interceptor) throws IOException {
        if (httpMethod == HttpMethod.GET) {
            return new HttpEntity<>(headers);
        } else if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT) {
            String requestBody = getRequestBody(request);
            // 根据拦截器配置对请求体进行处理
            if(interceptor != null){
                requestBody = interceptor.processRequest(requestBody);
            }
            return new HttpEntity<>(requestBody, headers);
        } else {
            // 其他请求方法不携带请求体
            return new HttpEntity<>(headers);
        }
    }

    /**
     * 构建和配置RESTful服务的HTTP请求头。
     *
     * 此方法根据请求和特定条件创建并返回一个HTTP请求头对象，包括内容类型设置为JSON、
     * 添加应用令牌（app token）、根据环境条件决定使用固定或动态令牌、以及根据请求的目标域添加相应的令牌。
     *
     * @param request HTTP请求对象，用于获取请求相关信息。
     * @param iamToken 用户认证令牌，用于身份验证。
     * @param domain 请求的目标域，用于决定使用哪个令牌。
     * @param interceptor 请求处理的拦截器，用于处理请求头。
     * @return 配置好的HttpHeaders对象，包含所有这些头部信息。
     */
    @NotNull
    private HttpHeaders createHeaders(HttpServletRequest request, String iamToken, String domain, CustomizationURLProp.Interceptor interceptor) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Every forwarded request carries the configured app token, whatever the target domain.
        headers.add(IAM_HEADER_APP_TOKEN_PARAM, appToken);

        String fixPASSToken4Pass = iamToken;
        // In this named environment the user's token is replaced by the preset value, shaped
        // "token&&tenantId".
        if ("AliTest-TEST".equals(env)) {
            fixPASSToken4Pass = chooseHeaderFixPASSToken4Pass();
        }

        // Compares the base URL by value, so a configured entry whose forwardUrl equals the devOm
        // domain also receives the devOm token header.
        if(domain.equals(devOmDomain)){
            // 如果环境是测试环境，则选择固定的令牌
            if ("AliTest-TEST".equals(env)) {
                // Keeps the part before "&&". When the preset is missing, the fallback thread
                // token has no separator and is used whole.
                headers.add(DEVOM_HEADER_PARAM_TOKEN, fixPASSToken4Pass.split(SPLIT_STR_FLAG)[0]);
            } else {
                // Outside that environment the devOm token is an integration token fetched with
                // the preset tenant and domain.
                headers.add(DEVOM_HEADER_PARAM_TOKEN, chooseHeaderTenantToken());
            }
        }
        else if(domain.equals(iamDomain)){
            // 如果是IAM域名，则直接添加IAM Token
            headers.add(IAM_HEADER_USER_TOKEN_PARAM, iamToken);
        }
        // Interceptor header rules run last, so they can replace or remove any header set above.
        if(interceptor != null){
            interceptor.processHeaders(request, headers);
        }
        return headers;
    }

    private String processToken(String token) {
        return token;
    }

    /**
     * Decodes once before checking, so "a/%2e%2e/b" becomes "a/../b" and is caught. Malformed
     * escapes make decoding throw, and the raw path is checked instead.
     */
    private boolean hasDotSegment(String path) {
        String decoded;
        try {
            decoded = UriUtils.decode(path, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            decoded = path;
        }
        // Splits on slash, backslash and semicolon. Only whole segments equal to "." or ".."
        // count, so "a..b" passes.
        for (String segment : decoded.split("[/\\\\;]")) {
            if ("..".equals(segment) || ".".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private String getRequestBody(HttpServletRequest request) throws IOException {
        StringBuilder jsonBuilder = new StringBuilder();
        try (BufferedReader reader = request.getReader()) {
            String line;
            // readLine drops line terminators, so a multi-line body is joined without newlines,
            // which leaves JSON content intact.
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }
        }
        return jsonBuilder.toString();
    }

    /**
     * Writes {"code":status,"msg":msg} with the given status and returns false so the chain stops.
     */
    private boolean handleError(HttpServletResponse response, String errorMessage, int statusCode) throws IOException {
        String msg = "接口异常";
        String regexFormat="\"errorMessage\":\"([^\"]+)\"";
        Pattern pattern = Pattern.compile(regexFormat);
        Matcher matcher = pattern.matcher(errorMessage == null ? "" : errorMessage);
        // Keeps the last match. For {"errorMessage":"x","errorMessage":"y"} msg becomes "y"; with
        // no match, or null input, the default text remains.
        while (matcher.find()) {
            msg = matcher.group(1);
        }
        response.setStatus(statusCode);
        response.setContentType("application/json");
        JSONObject err = new JSONObject();
        err.put("code", statusCode);
        err.put("msg",msg);
        response.getWriter().write(JSONObject.toJSONString(err));
        return false; // 终止请求链
    }

    /**
     * Reads the preset JSON map stored under this key and returns ent_user_token + "&&" +
     * user_paas_test_tenantId. A missing key yields the text "null" in its place. With no preset
     * it falls back to the current thread's IAM token.
     */
    public String chooseHeaderFixPASSToken4Pass() {
        PresetData presetData = presetDataMongoDao.selectOneByKey("FIXED_PASS_IAM_TOKEN");
        if(presetData==null){
            return CurThreadInfoUtils.getIamToken();
        }
        Map<String, String> data = JSONObject.parseObject(presetData.getValue(), new TypeReference<Map<String, String>>(){});

        String userPaasTestTenantId= data.get("user_paas_test_tenantId");
        String entUserToken= data.get("ent_user_token");
        return entUserToken+SPLIT_STR_FLAG+userPaasTestTenantId;
    }

    /**
     * Reads a preset map holding tenantId and domain, asks the deploy service helper for an
     * integration token for that environment, and returns its data. With no preset it falls back
     * to the current thread's IAM token.
     */
    public String chooseHeaderTenantToken() {
        PresetData presetData = presetDataMongoDao.selectOneByKey("FIXED_PROD_TENANT_ID");
        if(presetData==null) {
            return CurThreadInfoUtils.getIamToken();
        }
        String value = presetData.getValue();
        Map<String, String> data = JSONObject.parseObject(value, new TypeReference<Map<String, String>>(){});
        String tenantId = data.get("tenantId");
        String domain = data.get("domain");
        ResultBean<String> res = deployServiceApiHelper.getIntegrationTokenBySpecifyEnv(domain, tenantId);
        return res.getData();
    }
}
