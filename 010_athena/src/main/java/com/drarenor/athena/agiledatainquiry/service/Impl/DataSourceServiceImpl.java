/*
 * Forwards the paging request to an external data source listing endpoint and reduces the reply to
 * its total count. The call authenticates both as the application, through the configured app
 * token, and as the current user, through the IAM token taken from the thread context. The same
 * token is used to look up the tenant id, so getList needs a thread whose IAM token is already
 * set.
 */
package com.drarenor.athena.agiledatainquiry.service.Impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledatainquiry.domain.datasource.DataSourceListReq;
import com.drarenor.athena.agiledatainquiry.service.DataSourceService;
import com.drarenor.athena.agiledatainquiry.vo.DataSourceListResponse;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Data sources of the tenant, paged by the DMP service; its answers come in a ResultBean envelope
 * ({"code":..,"data":{"total":n,...}}).
 */
@Service
public class DataSourceServiceImpl implements DataSourceService {

    @Autowired
    private ModuleConfig moduleConfig;
    @Autowired
    private TenantService tenantService;
    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;
    @Value("${rest-url.appToken}")
    private String appToken;

    @Override
    public DataSourceListResponse getList(DataSourceListReq req) {
        String url = moduleConfig.getDmp().getDomain() + "/dolphinscheduler/external/datasources/list-paging";
        String iamToken = CurThreadInfoUtils.getIamToken();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("token", iamToken);
        headers.add("Digi-Middleware-Auth-App", appToken);
        headers.add("Digi-Middleware-Auth-User", iamToken);
        // The tenant id comes from resolving the same IAM token, so this lookup happens before the
        // request is sent.
        headers.add("Digi-Middleware-Tenant-Id", tenantService.getTenantInfoByToken(iamToken).getString("tenantSid"));
        JSONObject body = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(req, headers), JSONObject.class).getBody();
        // A missing body or data object becomes a business error. A data object without total
        // yields 0, because getIntValue defaults to 0.
        if (body == null || body.getJSONObject("data") == null) {
            throw new BusinessException("获取数据源列表失败");
        }
        DataSourceListResponse response = new DataSourceListResponse();
        // Only total is read from data; anything else in the envelope is ignored.
        response.setTotal(body.getJSONObject("data").getIntValue("total"));
        return response;
    }
}
