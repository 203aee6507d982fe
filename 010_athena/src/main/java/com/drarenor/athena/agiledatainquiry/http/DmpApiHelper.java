/*
 * Wraps the DMP service's endpoints under /dolphinscheduler/external: data source, model and table
 * lookups, plus creating and dropping tables and writing data. Every method builds its URL from
 * the configured DMP domain and sends a POST through the shared RestTemplate. Each request carries
 * the same headers: the IAM token, the app token, and a tenant id looked up through TenantService
 * from the current thread's IAM token. Each method then checks for HTTP 200 and parses the body
 * with fastjson. The read methods take the IAM token from the current thread, while createTable,
 * dropTable and importData receive it as a parameter.
 */
package com.drarenor.athena.agiledatainquiry.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.agiledatainquiry.domain.datasource.DataSourceListReq;
import com.drarenor.athena.agiledatainquiry.domain.datatable.CreateTableReq;
import com.drarenor.athena.agiledatainquiry.dto.DataModelDetailDto;
import com.drarenor.athena.agiledatainquiry.dto.DataModelListDto;
import com.drarenor.athena.agiledatainquiry.dto.DataSourceListDto;
import com.drarenor.athena.agiledatainquiry.dto.TableFieldDto;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Slf4j
public class DmpApiHelper {
    /**
     * Filled by the setter below rather than by field injection; every method reads the DMP domain
     * from it again on each call instead of caching the URL.
     */
    private ModuleConfig moduleConfig;
    /**
     * Shared client for all calls; if this bean keeps RestTemplate's default error handler, 4xx
     * and 5xx replies raise exceptions inside exchange, so the status checks below only see other
     * non-200 codes.
     */
    @Resource(
            name = "httpRestTemplate"
    )
    RestTemplate restTemplate;

    /**
     * Resolved from the rest-url.appToken property and sent unchanged as the
     * Digi-Middleware-Auth-App header on every request.
     */
    @Value("${rest-url.appToken}")
    private String appToken;

    /**
     * Maps an IAM token to tenant info; only its tenantSid field is used, as the
     * Digi-Middleware-Tenant-Id header.
     */
    @Autowired
    private TenantService tenantService;
    @Autowired
    public void setModuleConfig(final ModuleConfig moduleConfig) {
        this.moduleConfig = moduleConfig;
    }
    /**
     * 获取数据源列表
     */
    public DataSourceListDto getList(DataSourceListReq req) {
        // Returns the data from the ResultBean envelope; unlike the other methods, a non-200
        // status is logged and yields null, so callers must handle null.
        ModuleConfig.Module deploy = moduleConfig.getDmp();
        String dmpDomain = deploy.getDomain();
        String url = dmpDomain + "/dolphinscheduler/external/datasources/list-paging";
        HttpHeaders httpHeaders = new HttpHeaders();
        // The same token fills both the token header and the Digi-Middleware-Auth-User header
        // below.
        String iamToken  = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

        // 添加DMP请求头
        httpHeaders.add("Digi-Middleware-Auth-App", appToken);
        httpHeaders.add("Digi-Middleware-Auth-User", iamToken);
        // Fetches the thread token again for the tenant lookup; if the lookup returns null, the
        // next line throws NullPointerException before any request is sent.
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        httpHeaders.add("Digi-Middleware-Tenant-Id", tenantJson.getString("tenantSid"));
        // The request object becomes the POST body; with the JSON content type set above, the
        // RestTemplate converters serialize it as JSON.
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

        if(responseEntity.getStatusCodeValue() != 200){
            log.error(String.format("/dolphinscheduler/external/datasources/list-paging 异常:%s",responseEntity.getBody()));
            return null;
        }
        // The anonymous TypeReference keeps the generic type, so data is bound as
        // DataSourceListDto rather than a plain map; the envelope's code is not checked here.
        ResultBean<DataSourceListDto> res =  JSONObject.parseObject(responseEntity.getBody(),new TypeReference<ResultBean<DataSourceListDto>>(){} );

        return res.getData();
    }
    /**
     * 获取模型列表
     */
    public DataModelListDto getModels(DataSourceListReq req) {
        // Builds the same headers as getList, but a non-200 status throws BusinessException
        // instead of returning null.
        ModuleConfig.Module deploy = moduleConfig.getDmp();
        String dmpDomain = deploy.getDomain();
        String url = dmpDomain + "/dolphinscheduler/external/model/list-paging";

        HttpHeaders httpHeaders = new HttpHeaders();
        String iamToken  = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

        // 添加DMP请求头
        httpHeaders.add("Digi-Middleware-Auth-App", appToken);
        httpHeaders.add("Digi-Middleware-Auth-User", iamToken);
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        httpHeaders.add("Digi-Middleware-Tenant-Id", tenantJson.getString("tenantSid"));
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

        if(responseEntity.getStatusCodeValue() != 200){
            log.error(String.format("/dolphinscheduler/external/model/list-paging 异常:%s",responseEntity.getBody()));
            throw new BusinessException(String.format("/dolphinscheduler/external/model/list-paging 异常:%s",responseEntity.getBody()));
        }
        // Only the envelope's data is returned; a reply with HTTP 200 whose envelope reports an
        // error still reaches the caller as whatever data holds.
        ResultBean<DataModelListDto> res =  JSONObject.parseObject(responseEntity.getBody(), new TypeReference<ResultBean<DataModelListDto>>(){} );

        return res.getData();
    }

    /**
     * 获取模型详情
     */
    public DataModelDetailDto getModelDetail(String id) {
        // Sends the model id as the only field of a JSON body, for example id "42" becomes
        // {"id":"42"}.
        ModuleConfig.Module deploy = moduleConfig.getDmp();
        String dmpDomain = deploy.getDomain();
        String url = dmpDomain + "/dolphinscheduler/external/model/details";

        HttpHeaders httpHeaders = new HttpHeaders();
        String iamToken  = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

        // 添加DMP请求头
        httpHeaders.add("Digi-Middleware-Auth-App", appToken);
        httpHeaders.add("Digi-Middleware-Auth-User", iamToken);
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        httpHeaders.add("Digi-Middleware-Tenant-Id", tenantJson.getString("tenantSid"));
        Map<String, Object> req = new HashMap<>();
        req.put("id",id);
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

        if(responseEntity.getStatusCodeValue() != 200){
            log.error(String.format("/dolphinscheduler/external/model/details 异常:%s",responseEntity.getBody()));
            throw new BusinessException(String.format("/dolphinscheduler/external/model/details 异常:%s",responseEntity.getBody()));
        }
        ResultBean<DataModelDetailDto> res =  JSONObject.parseObject(responseEntity.getBody(), new TypeReference<ResultBean<DataModelDetailDto>>(){} );

        return res.getData();
    }

    /**
     * Unlike getModels, the body is mapped straight onto DataModelListDto without a ResultBean
     * envelope, so the DTO's fields must match the top-level JSON keys.
     */
    public DataModelListDto getTables(DataSourceListReq req) {
        ModuleConfig.Module deploy = moduleConfig.getDmp();
        String dmpDomain = deploy.getDomain();
        String url = dmpDomain + "/dolphinscheduler/external/table/list";

        HttpHeaders httpHeaders = new HttpHeaders();
        String iamToken  = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

        // 添加DMP请求头
        httpHeaders.add("Digi-Middleware-Auth-App", appToken);
        httpHeaders.add("Digi-Middleware-Auth-User", iamToken);
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        httpHeaders.add("Digi-Middleware-Tenant-Id", tenantJson.getString("tenantSid"));

        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

        if(responseEntity.getStatusCodeValue() != 200){
            log.error(String.format("/dolphinscheduler/external/model/list-paging 异常:%s",responseEntity.getBody()));
            throw new BusinessException(String.format("/dolphinscheduler/external/model/list-paging 异常:%s",responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        // A blank or whitespace-only body returns null rather than throwing.
        if(StringUtils.isBlank(body)){
            return null;
        }
        return JSONObject.parseObject(body, DataModelListDto.class);

    }

    /**
     * The table id goes both into the path and into the body; for id 15 the URL ends in /table/15
     * and the body is {"id":15}, and a null id puts the text "null" in the path.
     */
    public List<TableFieldDto> getTableDetail(Long id) {
        ModuleConfig.Module deploy = moduleConfig.getDmp();
        String dmpDomain = deploy.getDomain();
        String url = dmpDomain + "/dolphinscheduler/external/table/{tableId}";
        url = url.replace("{tableId}",String.valueOf(id));

        HttpHeaders httpHeaders = new HttpHeaders();
        String iamToken  = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

        // 添加DMP请求头
        httpHeaders.add("Digi-Middleware-Auth-App", appToken);
        httpHeaders.add("Digi-Middleware-Auth-User", iamToken);
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        httpHeaders.add("Digi-Middleware-Tenant-Id", tenantJson.getString("tenantSid"));
        Map<String, Object> req = new HashMap<>();
        req.put("id",id);
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        log.info("dmp getTableDetail url:{}",url);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

        if(responseEntity.getStatusCodeValue() != 200){
            log.error(String.format("/dolphinscheduler/external/model/details 异常:%s",responseEntity.getBody()));
            throw new BusinessException(String.format("/dolphinscheduler/external/model/details 异常:%s",responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        if(StringUtils.isBlank(body)){
            // A blank body yields an empty list, so callers can iterate without a null check.
            return new ArrayList<>();
        }
        JSONObject bodyJson = JSONObject.parseObject(responseEntity.getBody());
        log.info("dmp getTableDetail body:{}",body);
        // The data field is serialized back to JSON text and then parsed as a list, turning the
        // generic fastjson value into typed TableFieldDto items.
        return JSONArray.parseArray(JSON.toJSONString(bodyJson.get("data")), TableFieldDto.class);
    }

    /**
     * The passed token fills the token and user headers, but the tenant id still comes from the
     * current thread's token, so both tokens must belong to the same tenant.
     */
    public JSONObject createTable(CreateTableReq req, String iamToken) {
        ModuleConfig.Module deploy = moduleConfig.getDmp();
        String dmpDomain = deploy.getDomain();
        String url = dmpDomain + "/dolphinscheduler/external/table/create";

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("token", iamToken);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

        // 添加DMP请求头
        httpHeaders.add("Digi-Middleware-Auth-App", appToken);
        httpHeaders.add("Digi-Middleware-Auth-User", iamToken);
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        httpHeaders.add("Digi-Middleware-Tenant-Id", tenantJson.getString("tenantSid"));
        log.info("dmp createTable url:{}",url);
        // Logs the whole CreateTableReq through its toString before sending.
        log.info("dmp createTable request:{}",req);
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

        if(responseEntity.getStatusCodeValue() != 200){
            log.error(String.format("/dolphinscheduler/external/table/create 异常:%s",responseEntity.getBody()));
            throw new BusinessException(String.format("/dolphinscheduler/external/table/create 异常:%s",responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        // A 200 reply with a blank body is treated as a failure, because the created table's data
        // is required.
        if(StringUtils.isBlank(body)){
            throw new BusinessException("dcdp 创建表失败body为空");
        }
        JSONObject res = JSONObject.parseObject(body);
        // The envelope code must be 0 for success; a missing code unboxes null and throws
        // NullPointerException instead of BusinessException.
        if(res.getInteger("code") != 0){
            throw new BusinessException(String.format("/dolphinscheduler/external/table/create 异常:%s",body));
        }
        // The data field must be a JSON object; getJSONObject returns null when it is absent,
        // which the next check rejects.
        JSONObject data = res.getJSONObject("data");

        if(data == null){
            throw new BusinessException("dmp 创建表失败data为空" );
        }
        log.info("dmp createTable response:{}",data);
        return data;
    }

    /**
     * Same header rules as createTable: the passed token for the auth headers, and the thread
     * token for the tenant lookup.
     */
    public void dropTable(Long tableId, String iamToken) {
        ModuleConfig.Module deploy = moduleConfig.getDmp();
        String dmpDomain = deploy.getDomain();
        // The path is used exactly as written; only the {tableId} placeholder is replaced, for
        // example tableId 7 gives .../table/dorp/7.
        String url = dmpDomain + "/dolphinscheduler/external/table/dorp/{tableId}";
        url = url.replace("{tableId}",String.valueOf(tableId));

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("token", iamToken);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

        // 添加DMP请求头
        httpHeaders.add("Digi-Middleware-Auth-App", appToken);
        httpHeaders.add("Digi-Middleware-Auth-User", iamToken);
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        httpHeaders.add("Digi-Middleware-Tenant-Id", tenantJson.getString("tenantSid"));
        // The id is sent in the body as well as in the path.
        Map<String, Object> req = new HashMap<>();
        req.put("id",tableId);
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        log.info("dmp drop table url:{}",url);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

        if(responseEntity.getStatusCodeValue() != 200){
            // The {tableId} text in this message is a literal, not the actual id; only the
            // response body is filled in.
            log.error(String.format("/dolphinscheduler/external/table/dorp/{tableId} 异常:%s",responseEntity.getBody()));
            throw new BusinessException(String.format("/dolphinscheduler/external/table/dorp/{tableId} 异常:%s",responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        // An empty reply counts as failure even though the drop returns no data, so the server
        // must answer with an envelope.
        if(StringUtils.isBlank(body)){
            throw new BusinessException("dmp创建表失败body为空");
        }
        JSONObject res = JSONObject.parseObject(body);
        // Success needs HTTP 200, a non-blank body and code 0; otherwise BusinessException carries
        // the raw body.
        if(res.getInteger("code") != 0){
            throw new BusinessException(String.format("/dolphinscheduler/external/table/dorp/{tableId} 异常:%s",body));
        }
        log.info("dmp drop table body:{}",res);
    }

    /**
     * The caller's JSONObject is passed through unchanged as the request body, so the caller must
     * supply every field the write-data endpoint expects.
     */
    public void importData(JSONObject req, String iamToken) {
        ModuleConfig.Module deploy = moduleConfig.getDmp();
        String dmpDomain = deploy.getDomain();
        String url = dmpDomain + "/dolphinscheduler/external/table/write-data";

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("token", iamToken);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");

        // 添加DMP请求头
        httpHeaders.add("Digi-Middleware-Auth-App", appToken);
        httpHeaders.add("Digi-Middleware-Auth-User", iamToken);
        // As in the other write methods, the tenant comes from the thread token, not from the
        // iamToken argument.
        JSONObject tenantJson = tenantService.getTenantInfoByToken(CurThreadInfoUtils.getIamToken());
        httpHeaders.add("Digi-Middleware-Tenant-Id", tenantJson.getString("tenantSid"));

        log.info("dmp importData url:{}",url);
        log.info("dmp importData request:{}",req);

        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);

        if(responseEntity.getStatusCodeValue() != 200){
            log.error(String.format("/dolphinscheduler/external/table/write-data 异常:%s",responseEntity.getBody()));
            throw new BusinessException(String.format("/dolphinscheduler/external/table/write-data 异常:%s",responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        if(StringUtils.isBlank(body)){
            throw new BusinessException("dmp 创建表失败body为空");
        }
        JSONObject res = JSONObject.parseObject(body);
        // A missing code field unboxes to NullPointerException here; code 0 is the only value
        // treated as success.
        if(res.getInteger("code") != 0){
            throw new BusinessException(String.format("/dolphinscheduler/external/table/write-data 异常:%s",body));
        }
        // On success nothing is returned; the parsed response is only logged.
        log.info("dmp importData response:{}",res);
    }
}
