/*
 * Fetches paged standard dictionaries and standard systems from the data centre. Each public query
 * hands its request DTO to post. post serialises the DTO to JSON and sends it to the configured
 * data-centre domain with the current thread's IAM token. It checks the envelope status and
 * returns only the "response" part, written back out as JSON text. The query then parses that text
 * into a typed page.
 */
package com.drarenor.athena.http.dataCenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.dataCenter.dto.DictManagementDto;
import com.drarenor.athena.http.dataCenter.dto.DictManagementReqDto;
import com.drarenor.athena.http.dataCenter.dto.PaginationResDto;
import com.drarenor.athena.http.dataCenter.dto.SystemInfoDto;
import com.drarenor.athena.http.dataCenter.dto.SystemInfoReqDto;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls the data centre for its standard dictionaries and systems. Answers come as
 * {"status":200,"response":...}.
 */
@Slf4j
@Component
public class DataCenterApiHelper {

    @Autowired
    private ModuleConfig moduleConfig;

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    public PaginationResDto<List<DictManagementDto>> queryDictManagement(DictManagementReqDto reqDto) {
        // The anonymous TypeReference keeps the full generic type, so fastjson fills lists with
        // DictManagementDto elements rather than raw JSON objects.
        return JSON.parseObject(post("/api/datacenter/dict/management/list", reqDto),
                new TypeReference<PaginationResDto<List<DictManagementDto>>>() {});
    }

    public PaginationResDto<List<SystemInfoDto>> querySystemInfo(SystemInfoReqDto reqDto) {
        return JSON.parseObject(post("/api/datacenter/system/info/list", reqDto),
                new TypeReference<PaginationResDto<List<SystemInfoDto>>>() {});
    }

    private String post(String path, Object reqDto) {
        String url = moduleConfig.getDataCenter().getDomain() + path;
        HttpHeaders headers = new HttpHeaders();
        headers.add(IamServiceApiHelper.TOKEN_HEADER, CurThreadInfoUtils.getIamToken());
        headers.add("Content-Type", "application/json");
        JSONObject body = restTemplate.postForObject(url, new HttpEntity<>(JSON.toJSONString(reqDto), headers), JSONObject.class);
        // Only status 200 passes. A null body, a missing status or any other value is logged with
        // the url and raised as a BusinessException. Calling equals on Integer.valueOf(200) means
        // a null status fails the check instead of failing on unboxing.
        if (body == null || !Integer.valueOf(200).equals(body.getInteger("status"))) {
            log.error("DataCenterApiHelper url:{}, response:{}", url, body);
            throw new BusinessException("调用数据中心失败:" + url);
        }
        // Only the response part is returned, so the page fields (totalCount, pageNum, pageSize,
        // lists) sit at the top level of the text the caller parses.
        return JSON.toJSONString(body.get("response"));
    }
}
