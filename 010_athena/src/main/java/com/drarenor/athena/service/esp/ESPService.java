/*
 * Contract for calls to the ESP service bus. It covers product and API metadata lookups,
 * synchronous and asynchronous invocations with caller headers and a body map, and callback
 * dispatch by request id. It also covers SQL fetched or run through ESP for models and data views.
 */
package com.drarenor.athena.service.esp;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.esp.EspResponse;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.dto.ExecuteSqlReqDto;
import com.drarenor.athena.mongodb.domain.other.EspAsyncData;

import java.util.List;
import java.util.Map;

public interface ESPService {

    List<String> getCloudProductNames(String tenantId);

    EspResponse getApiInfoById(String apiName);

    JSONObject getApiInfoById2(String apiName);

    /**
     * The async form also takes an EspAsyncData record and, like the sync forms, declares
     * Exception.
     */
    Map<String, Object> invokeEspFasync(String serviceName, String tenantId, Map<String, String> headers, Map<String, Object> body, EspAsyncData espAsyncData) throws Exception;

    Map<String, Object> invokeEspSync(String serviceName, String tenantId, Map<String, String> headers, Map<String, Object> body) throws Exception;

    /**
     * This overload adds serviceProd before the tenant id.
     */
    Map<String, Object> invokeEspSync(String serviceName, String serviceProd, String tenantId, Map<String, String> headers, Map<String, Object> body) throws Exception;

    Object executeCallBackOnReqId(String reqId, Map<String, Object> std_data);

    String getModelSqlByEsp(PageDesignModel pageDesignModel, String tenantId, String token);

    /**
     * Besides the data view, the sub-query takes the application, an action type and a list of
     * condition value maps, and answers as a JSONObject.
     */
    JSONObject getSubQuerySqlFromEsp(String application, DataView dataView, String tenantId, String token, String actionType, List<Map<String, Object>> queryConditionValues);

    String queryTableAndFields(String serviceCode, List<String> tableList);

    JSONObject executeSql(ExecuteSqlReqDto dto);
}
