/*
 * Calls the remote dcdp data platform over HTTP to list data sources, models and tables, read
 * model and field details, and create tables, drop tables or write rows into them. Each method
 * builds its URL from the domain in ModuleConfig's dcdp module, sets a token header and a JSON
 * content type, and sends the request through the injected RestTemplate. The body comes back as a
 * string and fastjson turns it into DTOs or raw JSON. The read methods take the token from the
 * current thread, while createTable, dropTable and importData take it from the caller. The config
 * and the template are the only shared state, and how failures are reported differs from method to
 * method.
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
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * dcdp API helper for querying model and table structure details.
 */
@Slf4j
@Component
public class DcdpApiHelper {

    /**
     * Filled by setter injection, so it stays null until Spring calls setModuleConfig; every
     * method reads the dcdp domain from it on each call, so a config change is seen by the next
     * request.
     */
    private ModuleConfig moduleConfig;
    /**
     * Every request goes through this named bean, so its timeouts and error handler apply to all
     * calls. The status checks below only see responses it returns rather than throws.
     */
    @Resource(name = "httpRestTemplate")
    RestTemplate restTemplate;

    @Autowired
    public void setModuleConfig(ModuleConfig moduleConfig) {
        this.moduleConfig = moduleConfig;
    }

    /**
     * Posts the request object as JSON and unwraps the ResultBean envelope to its data. On a
     * non-200 status it logs and returns null instead of throwing, so callers must handle null.
     */
    public DataSourceListDto getList(DataSourceListReq req) {

        ModuleConfig.Module deploy = moduleConfig.getDcdp();
        String dcdpDomain = deploy.getDomain();
        String url = dcdpDomain + "/api/ddl/data-platform/api/datasource";
        HttpHeaders httpHeaders = new HttpHeaders();
        // The token comes from the current thread, so this only carries the user's identity when
        // called on the thread where CurThreadInfoUtils was populated.
        String iamToken = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set("Content-Type", "application/json;charset=UTF-8");
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);

        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
        // Only an exact 200 counts as success; a 201 or 204 is logged and treated as failure.
        if (responseEntity.getStatusCodeValue() != 200) {
            log.error(String.format("/api/ddl/data-platform/api/datasource 异常:%s", responseEntity.getBody()));
            return null;
        }

        // 解析 JSON
        ResultBean<DataSourceListDto> res = JSONObject.parseObject(responseEntity.getBody(),
                new TypeReference<ResultBean<DataSourceListDto>>() {
                });
        return res.getData();

    }

    /**
     * Same request shape as getList, but a non-200 status throws BusinessException carrying the
     * response body instead of returning null.
     */
    public DataModelListDto getModels(DataSourceListReq req) {
        ModuleConfig.Module deploy = moduleConfig.getDcdp();
        String dcdpDomain = deploy.getDomain();
        String url = dcdpDomain + "/api/ddl/data-platform/api/datamodel";
        HttpHeaders httpHeaders = new HttpHeaders();
        String iamToken = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set("Content-Type", "application/json;charset=UTF-8");
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);

        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
        if (responseEntity.getStatusCodeValue() != 200) {
            log.error(String.format("/api/ddl/data-platform/api/datamodel 异常:%s", responseEntity.getBody()));
            throw new BusinessException(String.format("/api/ddl/data-platform/api/datamodel 异常:%s", responseEntity.getBody()));
        }
        // 解析 JSON
        ResultBean<DataModelListDto> res = JSONObject.parseObject(responseEntity.getBody(),
                new TypeReference<ResultBean<DataModelListDto>>() {
                });
        return res.getData();
    }

    /**
     * Sends the id in a one-key body, for example id "m1" is posted as {"id":"m1"}, and unwraps
     * the ResultBean data into the detail DTO.
     */
    public DataModelDetailDto getModelDetail(String id) {
        ModuleConfig.Module deploy = moduleConfig.getDcdp();
        String dcdpDomain = deploy.getDomain();
        String url = dcdpDomain + "/api/ddl/data-platform/api/datamodel/detail";
        HttpHeaders httpHeaders = new HttpHeaders();
        String iamToken = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set("Content-Type", "application/json;charset=UTF-8");
        Map<String, Object> req = new HashMap<>();
        req.put("id", id);
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);

        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
        if (responseEntity.getStatusCodeValue() != 200) {
            log.error(String.format("/api/ddl/data-platform/api/datamodel/detail 异常:%s", responseEntity.getBody()));
            throw new BusinessException(String.format("/api/ddl/data-platform/api/datamodel/detail 异常:%s", responseEntity.getBody()));
        }
        // 解析 JSON
        ResultBean<DataModelDetailDto> res = JSONObject.parseObject(responseEntity.getBody(),
                new TypeReference<ResultBean<DataModelDetailDto>>() {
                });
        return res.getData();
    }

    /**
     * Unlike the other list calls, this one parses the body as a generic JSONObject and binds only
     * its "data" object, so fields outside data are never looked at. A blank body returns null
     * rather than throwing.
     */
    public DataModelListDto getTables(DataSourceListReq req) {
        ModuleConfig.Module deploy = moduleConfig.getDcdp();
        String dcdpDomain = deploy.getDomain();
        String url = dcdpDomain + "/api/ddl/data-platform/table/list";
        HttpHeaders httpHeaders = new HttpHeaders();
        String iamToken = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set("Content-Type", "application/json;charset=UTF-8");
        log.info("getTables:{}", req);
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);

        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
        if (responseEntity.getStatusCodeValue() != 200) {
            log.error(String.format("/api/ddl/data-platform/table/list 异常:%s", responseEntity.getBody()));
            throw new BusinessException(String.format("/api/ddl/data-platform/table/list 异常:%s", responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        if (StringUtils.isBlank(body)) {
            return null;
        }
        JSONObject bodyJson = JSONObject.parseObject(body);
        // Covers the case where the non-blank body parses to nothing, so that the getJSONObject
        // call below never runs on null.
        if (bodyJson == null) {
            throw new BusinessException("查询规范建表列表失败，body为空");
        }
        JSONObject data = bodyJson.getJSONObject("data");
        // The data object is written back to a JSON string and parsed again so that fastjson binds
        // it to DataModelListDto through the normal class mapping.
        return JSONObject.parseObject(JSON.toJSONString(data), DataModelListDto.class);
    }

    /**
     * Posts {"tableId": id} and returns the field list from the "data" array. Every failure path
     * throws, so a successful call never returns null or an empty list.
     */
    public List<TableFieldDto> getTableDetail(Long id) {
        ModuleConfig.Module deploy = moduleConfig.getDcdp();
        String dcdpDomain = deploy.getDomain();
        String url = dcdpDomain + "/api/ddl/data-platform/table/field";
        HttpHeaders httpHeaders = new HttpHeaders();
        String iamToken = CurThreadInfoUtils.getIamToken();
        httpHeaders.set("token", iamToken);
        httpHeaders.set("Content-Type", "application/json;charset=UTF-8");
        Map<String, Object> req = new HashMap<>();
        req.put("tableId", id);
        log.info("getTableDetail request:{}", req);
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);

        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
        if (responseEntity.getStatusCodeValue() != 200) {
            log.error(String.format("/api/ddl/data-platform/table/field 异常:%s", responseEntity.getBody()));
            throw new BusinessException(String.format("/api/ddl/data-platform/table/field 异常:%s", responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        // isEmpty, not isBlank, is used here, so a body of only whitespace passes this check and
        // is handed to the parser.
        if (StringUtils.isEmpty(body)) {
            throw new BusinessException(String.format("/api/ddl/data-platform/table/field 异常:%s", responseEntity.getBody()));
        }
        JSONObject bodyJson = JSONObject.parseObject(body);
        JSONArray data = bodyJson.getJSONArray("data");
        // Spring's CollectionUtils.isEmpty is true for both null and an empty array, so a missing
        // "data" key and "data": [] both throw.
        if (CollectionUtils.isEmpty(data)) {
            throw new BusinessException("查询字段详情失败，data为空");
        }
        log.info("getTableDetail response:{}", data);
        // Each array element is bound to a TableFieldDto by field name, in the order the platform
        // returned them.
        return data.toJavaList(TableFieldDto.class);
    }

    /**
     * Takes the token as a parameter, so it does not depend on thread-bound request info. Success
     * needs a 200 status, a parseable body, code 0 and a non-null data object, and the raw data
     * JSONObject is returned for the caller to read.
     */
    public JSONObject createTable(CreateTableReq req, String iamToken) {
        ModuleConfig.Module deploy = moduleConfig.getDcdp();
        String dcdpDomain = deploy.getDomain();
        String url = dcdpDomain + "/api/ddl/data-platform/table/create";
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("token", iamToken);
        httpHeaders.set("Content-Type", "application/json;charset=UTF-8");
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);

        log.info("dcdp createTable url:{}", url);
        log.info("dcdp createTable request:{}", req);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
        if (responseEntity.getStatusCodeValue() != 200) {
            log.error(String.format("/api/ddl/data-platform/table/create 异常:%s", responseEntity.getBody()));
            throw new BusinessException(String.format("/api/ddl/data-platform/table/create 异常:%s", responseEntity.getBody()));
        }
        JSONObject res = JSONObject.parseObject(responseEntity.getBody(), JSONObject.class);
        log.info("dcdp createTable response:{}", res);

        if (res == null) {
            throw new BusinessException("dcdp 创建表失败");
        }

        // The platform's envelope uses code 0 for success; any other code throws with the server's
        // errorMessage text.
        if (res.getInteger("code") != 0) {
            throw new BusinessException(String.format("/api/ddl/data-platform/table/create 异常:%s", res.getString("errorMessage")));
        }

        JSONObject data = res.getJSONObject("data");
        if (data == null) {
            throw new BusinessException("dcdp 创建表失败data为空");
        }

        return data;
    }

    /**
     * Removes a table by calling GET with the id in the path. The platform reports failure through
     * the code field as well as the HTTP status.
     */
    public void dropTable(Long tableId,String iamToken) {
        ModuleConfig.Module deploy = moduleConfig.getDcdp();
        String dcdpDomain = deploy.getDomain();
        String url = dcdpDomain + "/api/ddl/data-platform/table/dorp/{tableId}";
        // The placeholder is filled by plain string replacement rather than RestTemplate URI
        // variables; for example tableId 42 gives ".../table/dorp/42".
        url = url.replace("{tableId}", tableId.toString());
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("token", iamToken);
        httpHeaders.set("Content-Type", "application/json;charset=UTF-8");
        log.info("dcdp dropTable url:{}", url);
        // The entity carries only headers because the GET has no body; it exists so that the token
        // header is sent.
        HttpEntity<String> httpEntity = new HttpEntity<>(httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class);
        if (responseEntity.getStatusCodeValue() != 200) {
            // The messages keep the literal {tableId} text, so the logs show the response body but
            // not which id failed.
            log.error(String.format("/api/ddl/data-platform/table/dorp/{tableId} 异常:%s", responseEntity.getBody()));
            throw new BusinessException(String.format("/api/ddl/data-platform/table/dorp/{tableId} 异常:%s", responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        if (StringUtils.isBlank(body)) {
            throw new BusinessException("/api/ddl/data-platform/table/dorp/{tableId} 异常");
        }
        JSONObject bodyJson = JSONObject.parseObject(body);
        // A nonzero code throws with the whole response body, not just errorMessage, so the
        // server's full reply reaches the exception.
        if(bodyJson.getInteger("code") != 0){
            throw new BusinessException(String.format("/api/ddl/data-platform/table/dorp/{tableId} 异常:%s",body));
        }
        log.info("dcdp dropTable response:{}", body);
    }

    /**
     * 导入数据
     */
    public void importData(JSONObject req, String iamToken) {
        // Posts the caller-built JSONObject unchanged, so its layout must already match what
        // write-data expects. Success needs a 200 status, a non-blank body and code 0, and the
        // response is only logged, not returned.
        ModuleConfig.Module deploy = moduleConfig.getDcdp();
        String dcdpDomain = deploy.getDomain();
        String url = dcdpDomain + "/api/ddl/data-platform/table/write-data";
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("token", iamToken);
        httpHeaders.set("Content-Type", "application/json;charset=UTF-8");
        log.info("dcdp importData url:{}", url);
        log.info("dcdp importData request:{}", req);
        HttpEntity<Object> entity = new HttpEntity<>(req, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
        if (responseEntity.getStatusCodeValue() != 200) {
            log.error(String.format("/api/ddl/data-platform/table/write-data 异常:%s", responseEntity.getBody()));
            throw new BusinessException(String.format("/api/ddl/data-platform/table/write-data 异常:%s", responseEntity.getBody()));
        }
        String body = responseEntity.getBody();
        if (StringUtils.isBlank(body)) {
            throw new BusinessException("/api/ddl/data-platform/table/write-data 异常");
        }
        JSONObject bodyJson = JSONObject.parseObject(body);
        // Like createTable, a nonzero code throws with the server's errorMessage text.
        if(bodyJson.getInteger("code") != 0){
            throw new BusinessException(String.format("/api/ddl/data-platform/table/write-data 异常:%s",bodyJson.getString("errorMessage")));
        }
        log.info("dcdp importData response:{}", body);
    }

}
