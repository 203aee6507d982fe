/*
 * Spring service that calls metadata (MDC) and ESP gateway HTTP endpoints for the page and model
 * design features, plus one callback dispatcher. The two getApiInfoById methods post an API name
 * to the MDC ApiMetadata/Get endpoint through RestTemplate; getApiInfoById maps the reply,
 * getApiInfoById2 returns it raw. getModelSqlByEsp, getSubQuerySqlFromEsp, queryTableAndFields and
 * executeSql each build a set of digi-* headers and a JSON body nested as std_data.parameter, then
 * POST it with Hutool to the test ESP domain's /CROSS/RESTful path. When both test cloud settings
 * are present, each of those four first swaps the caller's token for a cross-cloud token from IAM.
 * executeCallBackOnReqId finds a stored async record in MongoDB by request id and passes the
 * incoming std_data to the Spring bean that the record names.
 */
package com.drarenor.athena.service.esp.impl;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.domain.esp.EspResponse;
import com.drarenor.athena.domain.esp.EspResponseSuccess;
import com.drarenor.athena.domain.esp.response.StdData;
import com.drarenor.athena.domain.esp.response.StdDataBuilder;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.sqlexport.AppInfo;
import com.drarenor.athena.domain.pagedesign.sqlexport.ModelDrivenSQLExport;
import com.drarenor.athena.domain.pagedesign.sqlexport.ModelDrivenSQLExportModel;
import com.drarenor.athena.domain.pagedesign.sqlexport.ModelDrivenSQLExportParameter;
import com.drarenor.athena.domain.pageview.Multilingual;
import com.drarenor.athena.dto.ExecuteSqlReqDto;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.other.EspAsyncData;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.service.esp.CommonCallBackService;
import com.drarenor.athena.service.esp.ESPService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.EspCommonUtils;
import com.drarenor.athena.utils.JsonUtil;

import jakarta.annotation.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Log4j2
@Service
public class ESPServiceImpl implements ESPService {

    /**
     * Written into the digi-service "name" entry by generateHeaders, so it applies to
     * getSubQuerySqlFromEsp and executeSql; getModelSqlByEsp and queryTableAndFields put their own
     * service names inline instead.
     */
    private static final String SERVICE_NAME = "modeldriven.commons.eai.dataview.get";


    /**
     * Used only by the two getApiInfoById methods; every ESP call in this class goes through
     * Hutool's HttpUtil instead.
     */
    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private ModuleConfig moduleConfig;
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Resource
    private ApplicationMapper applicationMapper;
    @Resource
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Together with mdcTestArea, this switches token handling: only when both are non-empty do the
     * four ESP-calling methods trade the incoming token for a cross-cloud token from
     * getMdcToTestCrossCloudToken before building headers.
     */
    @Value("${mdc.test.cloud}")
    private String mdcTestCloud;
    @Value("${mdc.test.area}")
    private String mdcTestArea;

    @Override
    public List<String> getCloudProductNames(String tenantId) {
            return null;
    }

    /**
     * Posts {"api_name": apiName} to MDC with the current thread's IAM token and turns the reply's
     * response_success schema and multilingual description into an EspResponse.
     */
    @Override
    public EspResponse getApiInfoById(String apiName) {
        String apiMetadataUrl = moduleConfig.getMdc().getDomain() + "/restful/standard/mdc/ApiMetadata/Get";
        HttpHeaders httpHeaders = new HttpHeaders();
        MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
        httpHeaders.setContentType(type);
        httpHeaders.add("token", CurThreadInfoUtils.getIamToken());
        JSONObject body = new JSONObject();
        body.put("api_name", apiName);
        HttpEntity<JSONObject> httpEntity = new HttpEntity(body, httpHeaders);

        JSONObject response = restTemplate.postForObject(apiMetadataUrl, httpEntity, JSONObject.class);
        JSONObject execution = response.getJSONObject("execution");
        String code = execution.getString("code");
        // Only "000" in execution.code counts as success; any other code throws with the reply's
        // description followed by a colon and the API name, e.g. description "not found" and
        // apiName "a.b" give "not found:a.b".
        if (!"000".equals(code)) {
            throw new BusinessException(String.format(execution.getString("description") + ":%s", apiName));
        }
        // Expects data, data.data_metadata, data_metadata.response_success and data.description
        // all to be present; fastjson returns null for a missing key, so the next call on it would
        // throw NullPointerException.
        JSONObject data = response.getJSONObject("data");
        JSONObject dataMetadata = data.getJSONObject("data_metadata");
        JSONObject responseSuccess = dataMetadata.getJSONObject("response_success");
        EspResponseSuccess espResponseSuccess = responseSuccess.toJavaObject(EspResponseSuccess.class);
        JSONObject description = data.getJSONObject("description");
        Multilingual descriptionMultilingual = description.toJavaObject(Multilingual.class);
        EspResponse espResponse = new EspResponse().setEspResponseSuccess(espResponseSuccess)
                .setDescription(descriptionMultilingual);
        return espResponse;
    }

    /**
     * Sends the same request as getApiInfoById but returns the whole reply without checking
     * execution.code, so callers must inspect success themselves.
     */
    @Override
    public JSONObject getApiInfoById2(String apiName) {
        String apiMetadataUrl = moduleConfig.getMdc().getDomain() + "/restful/standard/mdc/ApiMetadata/Get";
        HttpHeaders httpHeaders = new HttpHeaders();
        MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
        httpHeaders.setContentType(type);
        httpHeaders.add("token", CurThreadInfoUtils.getIamToken());
        JSONObject body = new JSONObject();
        body.put("api_name", apiName);
        HttpEntity<JSONObject> httpEntity = new HttpEntity(body, httpHeaders);

        JSONObject response = restTemplate.postForObject(apiMetadataUrl, httpEntity, JSONObject.class);
        return response;
    }

    @Override
    public Map<String, Object> invokeEspFasync(String serviceName, String tenantId, Map<String, String> headers, Map<String, Object> body, EspAsyncData espAsyncData) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> invokeEspSync(String serviceName, String tenantId, Map<String, String> headers, Map<String, Object> body) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> invokeEspSync(String serviceName, String serviceProd, String tenantId, Map<String, String> headers, Map<String, Object> body) throws Exception {
        return null;
    }

    @Override
    public Object executeCallBackOnReqId(String reqId, Map<String, Object> std_data) {
        // The reqId must match a record saved earlier for the async call; no match ends in a
        // BusinessException naming the id.
        EspAsyncData espAsyncData = mongoTemplate.findOne(Query.query(Criteria.where("reqId").is(reqId)), EspAsyncData.class);
        if (espAsyncData == null) {
            throw new BusinessException("EspAsyncData not found, reqId:" + reqId);
        }
        // serviceType is used as a Spring bean name, so it must name a bean that implements
        // CommonCallBackService or the cast throws ClassCastException.
        CommonCallBackService commonCallBackService = (CommonCallBackService) applicationContext.getBean(espAsyncData.getServiceType());
        StdData stdData = EspCommonUtils.toStdData(std_data);
        commonCallBackService.callback(espAsyncData.getParams(), stdData);
        // The reply is built fresh by StdDataBuilder and carries nothing returned from the
        // callback above.
        StdData stdDataResult = StdDataBuilder.build();
        //处理esp返回值
        return stdDataResult.getEaiResult();
    }

    /**
     * Wraps the page design's code, name, service code and model schema into an export request,
     * asks ESP service modeldriven.table.sql.get for the table SQL, and returns the raw response
     * text.
     */
    @Override
    public String getModelSqlByEsp(PageDesignModel pageDesignModel, String tenantId, String token) {
        // 组装请求对象
        ModelDrivenSQLExport modelDrivenSQLExport = new ModelDrivenSQLExport();
        AppInfo appInfo = new AppInfo();
        appInfo.setProd(pageDesignModel.getServiceCode());
        // targetProd is copied only when custom properties exist; with a null or empty map it
        // stays unset on AppInfo.
        if (MapUtils.isNotEmpty(pageDesignModel.getCustomProperties())) {
            appInfo.setTargetProd(pageDesignModel.getCustomProperties().get("targetProd"));
        }
        Model model = pageDesignModel.getModel();
        modelDrivenSQLExport.setCode(pageDesignModel.getCode());
        modelDrivenSQLExport.setAppInfo(appInfo);
        modelDrivenSQLExport.setDescription(pageDesignModel.getName());
        modelDrivenSQLExport.setSchema(model);

        // 请求对象包装 -> model
        ModelDrivenSQLExportModel modelDrivenSQLExportModel = new ModelDrivenSQLExportModel();
        // The export object is wrapped twice, model then parameter, and the outer wrapper is later
        // placed under std_data.
        modelDrivenSQLExportModel.setModel(modelDrivenSQLExport);

        // 请求对象包装 -> parameter
        ModelDrivenSQLExportParameter modelDrivenSQLExportParameter = new ModelDrivenSQLExportParameter();
        modelDrivenSQLExportParameter.setParameter(modelDrivenSQLExportModel);
        // 配置了测试云和区域时，改用跨云token
        if (StringUtils.isNotEmpty(mdcTestCloud) && StringUtils.isNotEmpty(mdcTestArea)) {
            // Replaces the passed-in token for the rest of the method, so the token header carries
            // the cross-cloud token, not the caller's.
            String test_token = iamServiceApiHelper.getMdcToTestCrossCloudToken(mdcTestCloud,mdcTestArea, token, tenantId);
            token = test_token;
        }
        // 请求头参数准备
        Map<String, String> headers = new HashMap<>();
        // The auth-app header here comes from the MDC module config, whereas generateHeaders
        // callers pass the application's own appToken.
        headers.put("digi-middleware-auth-app", moduleConfig.getMdc().getAppToken());
        headers.put("token", token);
        headers.put("Content-Type", "application/json");
        headers.put("digi-type", "sync");
        Date date = new Date();
        // The pattern yields a 17-character timestamp: 4 year digits, then 2 each for month, day,
        // hour, minute and second, then 3 for milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String formatTime = sdf.format(date);
        Map<String, String> headMapDigi_Host = new HashMap();
        headMapDigi_Host.put("prod", "Athena");
        headMapDigi_Host.put("ver", "1.0");
        headMapDigi_Host.put("lang", "zh_CN");
        headMapDigi_Host.put("timestamp", formatTime);
        headMapDigi_Host.put("ip", "");
        headMapDigi_Host.put("eoc_acct", "athena");
        headMapDigi_Host.put("acct", "athena");
        headers.put("digi-host", JsonUtil.toJsonString(headMapDigi_Host));
        Map<String, String> headMapDigi_Service = new HashMap();
        headMapDigi_Service.put("prod", pageDesignModel.getServiceCode());
        headMapDigi_Service.put("uid", pageDesignModel.getServiceCode());
        headMapDigi_Service.put("tenant_id", tenantId);
        headMapDigi_Service.put("name", "modeldriven.table.sql.get");
        headers.put("digi-service", JsonUtil.toJsonString(headMapDigi_Service));
        // digi-key is the 32-character MD5 hex of the host JSON followed by the service JSON;
        // because the host map holds the millisecond timestamp, the key differs between requests.
        String fileMD5 = DigestUtils.md5Hex(JsonUtil.toJsonString(headMapDigi_Host) + JsonUtil.toJsonString(headMapDigi_Service));
        headers.put("digi-key", fileMD5);

        // 请求对象包装 -> std_data
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("std_data", modelDrivenSQLExportParameter);
        String requestJson = JsonUtil.toJsonString(parameter);

        // 拼接esp请求地址并发送请求
        try {
            // Any failure, from connection to reading the body, is logged with its stack trace and
            // rethrown as a BusinessException carrying only the message.
            String url = moduleConfig.getTestesp().getDomain() + "/CROSS/RESTful";
            String StdResponse = HttpUtil.createPost(url)
                    .body(requestJson)
                    .addHeaders(headers)
                    .execute()
                    .body();
            return StdResponse;
        } catch (Exception e) {
            log.error("espService. have exception ={}", e.getMessage(), e);
            throw new BusinessException("espService. have exception =" + e.getMessage());
        }
    }

    /**
     * Resolves the application's appToken from MongoDB, asks ESP with executeType returnSql for
     * the SQL behind a data view, and returns the reply parsed as JSON.
     */
    @Override
    public JSONObject getSubQuerySqlFromEsp(String application, DataView dataView, String tenantId,String token, String actionType,List<Map<String, Object>> queryConditionValues) {
        // 请求头参数准备
        Map<String, String> headers = new HashMap<>();
        // 根据code查询
        log.info("应用的code:"+application);
        // The application code must exist in MongoDB; its appToken becomes the
        // digi-middleware-auth-app header, so an unknown code stops the call before any request is
        // sent.
        Application applicationPO = mongoTemplate.findOne(Query.query(Criteria.where("code").is(application)), Application.class);
        if (applicationPO == null) {
            log.info("应用不存在");
            throw new BusinessException("应用不存在"+application);
        }

        // 配置了测试云和区域时，改用跨云token
        if (StringUtils.isNotEmpty(mdcTestCloud) && StringUtils.isNotEmpty(mdcTestArea)) {
            String test_token = iamServiceApiHelper.getMdcToTestCrossCloudToken(mdcTestCloud, mdcTestArea, token, tenantId);
            token = test_token;
        }

        assert applicationPO != null;
        // The data view's product code fills both prod and uid in digi-service, while the tenant
        // id and possibly swapped token come from the arguments.
        this.generateHeaders(headers, tenantId, token, applicationPO.getAppToken(), dataView.getProductCode());

        //请求参数body
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("use_has_next", true);
        // Only the exact string "preview" gets 20 rows and the query condition values; any other
        // action type, null included, asks for a single row and sends no condition values.
        if (Objects.equals(actionType, "preview")) {
            parameter.put("page_size", 20);
            parameter.put("queryConditionValues", queryConditionValues);
        } else {
            parameter.put("page_size", 1);
        }
        parameter.put("page_no", 1);
        JSONObject view_info = new JSONObject();
        view_info.put("executeType", "returnSql");
        view_info.put("code", dataView.getCode());
        // Conditions, tables, return fields and order list are passed through from the DataView
        // unchanged for ESP to assemble the SQL.
        view_info.put("queryConditions", dataView.getQueryConditions());
        view_info.put("tables", dataView.getTables());
        view_info.put("returnFields", dataView.getReturnFields());
        view_info.put("orderList", dataView.getOrderList());
        view_info.put("actionType", actionType);
        parameter.put("view_info", view_info);

        Map<String, Object> std_data = new HashMap<>();
        std_data.put("parameter", parameter);

        Map<String, Object> request = new HashMap<>();
        request.put("std_data", std_data);
        String requestJson = JsonUtil.toJsonString(request);
        log.info("call esp request:{}", requestJson);

        //调用ESP接口
        try {
            String url = moduleConfig.getTestesp().getDomain() + "/CROSS/RESTful";
            String stdResponse = HttpUtil.createPost(url)
                    .body(requestJson)
                    .addHeaders(headers)
                    .execute()
                    .body();
            log.info("call esp response:{}", stdResponse);

            // A null, empty or whitespace-only reply returns null instead of throwing; a non-JSON
            // reply fails in parseObject and is rethrown by the catch below.
            if (!StringUtils.isNotBlank(stdResponse)) {
                return null;
            }
            return (JSON.parseObject(stdResponse));
        } catch (Exception e) {
            log.error("espService. have exception ={}", e.getMessage(), e);
            throw new BusinessException("espService. have exception =" + e.getMessage());
        }
    }

    /**
     * Fills the caller's map in place with the same header layout that getModelSqlByEsp and
     * queryTableAndFields build inline, except that the service name is always SERVICE_NAME and
     * the auth-app value is the given appToken.
     */
    private void generateHeaders(Map<String, String> headers, String tenantId, String token, String appToken, String serviceCode) {
        headers.put("digi-middleware-auth-app", appToken);
        headers.put("token", token);
        headers.put("Content-Type", "application/json");
        headers.put("digi-type", "sync");
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String formatTime = sdf.format(date);
        Map<String, String> headMapDigi_Host = new HashMap();
        headMapDigi_Host.put("prod", "Athena");
        headMapDigi_Host.put("ver", "1.0");
        headMapDigi_Host.put("lang", "zh_CN");
        headMapDigi_Host.put("timestamp", formatTime);
        headMapDigi_Host.put("ip", "");
        headMapDigi_Host.put("eoc_acct", "athena");
        headMapDigi_Host.put("acct", "athena");
        headers.put("digi-host", JsonUtil.toJsonString(headMapDigi_Host));
        Map<String, String> headMapDigi_Service = new HashMap();
        headMapDigi_Service.put("prod", serviceCode);
        headMapDigi_Service.put("uid", serviceCode);
        headMapDigi_Service.put("tenant_id", tenantId);
        headMapDigi_Service.put("name", SERVICE_NAME);
        headers.put("digi-service", JsonUtil.toJsonString(headMapDigi_Service));
        // Same signing as elsewhere: MD5 hex over the serialized host map concatenated with the
        // serialized service map, each serialized once for the header and again here.
        String fileMD5 = DigestUtils.md5Hex(JsonUtil.toJsonString(headMapDigi_Host) + JsonUtil.toJsonString(headMapDigi_Service));
        headers.put("digi-key", fileMD5);
    }

    /**
     * Looks up the tenant for the current IAM token, asks ESP service dap.commons.eai.metadata.get
     * for a product's table metadata, and returns the raw reply text.
     */
    @Override
    public String queryTableAndFields(String serviceCode, List<String> tableList) {

        // 请求头参数准备
        Map<String, String> headers = new HashMap<>();
        //根据token获取租户id
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        // This tenant id both feeds the cross-cloud token exchange and is sent as tenant_id in
        // digi-service.
        String tenantId = iamTenantInfo.getTenantId();

        // 配置了测试云和区域时，改用跨云token
        String token = CurThreadInfoUtils.getIamToken();
        if (StringUtils.isNotEmpty(mdcTestCloud) && StringUtils.isNotEmpty(mdcTestArea)) {
            // The exchange starts from the thread's original IAM token, so the swapped token never
            // feeds back into the tenant lookup.
            token = iamServiceApiHelper.getMdcToTestCrossCloudToken(mdcTestCloud, mdcTestArea, CurThreadInfoUtils.getIamToken(), tenantId);
        }


        headers.put("digi-middleware-auth-app", moduleConfig.getMdc().getAppToken());
        headers.put("token", token);
        headers.put("Content-Type", "application/json");
        headers.put("digi-type", "sync");
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String formatTime = sdf.format(date);
        Map<String, String> headMapDigi_Host = new HashMap();
        headMapDigi_Host.put("prod", "Athena");
        headMapDigi_Host.put("ver", "1.0");
        headMapDigi_Host.put("lang", "zh_CN");
        headMapDigi_Host.put("timestamp", formatTime);
        headMapDigi_Host.put("ip", "");
        headMapDigi_Host.put("eoc_acct", "athena");
        headMapDigi_Host.put("acct", "athena");
        headers.put("digi-host", JsonUtil.toJsonString(headMapDigi_Host));
        Map<String, String> headMapDigi_Service = new HashMap();
        headMapDigi_Service.put("prod", serviceCode);
        headMapDigi_Service.put("uid", serviceCode);
        headMapDigi_Service.put("tenant_id", iamTenantInfo.getTenantId());
        headMapDigi_Service.put("name", "dap.commons.eai.metadata.get");
        headers.put("digi-service", JsonUtil.toJsonString(headMapDigi_Service));
        String fileMD5 = DigestUtils.md5Hex(JsonUtil.toJsonString(headMapDigi_Host) + JsonUtil.toJsonString(headMapDigi_Service));
        headers.put("digi-key", fileMD5);

        Map<String, Object> parameter = new HashMap<>();
        AppInfo appInfo = new AppInfo();
        appInfo.setProd(serviceCode);
        parameter.put("appInfo", appInfo);
        Map<String, Object> extendConfig = new HashMap<>();
        // A null or empty table list sends no data entry and needFieldsFlag false; for example
        // ["t1","t2"] sends data ["t1","t2"] with needFieldsFlag true.
        if (CollectionUtils.isEmpty(tableList)) {
            extendConfig.put("needFieldsFlag", false);
        } else {
            parameter.put("data", tableList);
            extendConfig.put("needFieldsFlag", true);
        }
        parameter.put("extendConfig", extendConfig);

        Map<String, Object> request = new HashMap<>();
        Map<String, Object> std_data = new HashMap<>();
        std_data.put("parameter", parameter);
        request.put("std_data", std_data);
        String requestJson = JsonUtil.toJsonString(request);
        String url = moduleConfig.getTestesp().getDomain() + "/CROSS/RESTful";
        // Unlike the sibling methods there is no try/catch here, so Hutool exceptions reach the
        // caller unchanged, and a blank reply is returned as is.
        String stdResponse = HttpUtil.createPost(url).body(requestJson).addHeaders(headers).execute().body();
        log.info("call esp response:{}", stdResponse);

        return stdResponse;
    }


    /**
     * Runs a caller-supplied SQL statement through the same ESP data view service as
     * getSubQuerySqlFromEsp, with actionType "sql", and returns the reply parsed as JSON.
     */
    @Override
    public JSONObject executeSql(ExecuteSqlReqDto dto) {
        // 请求头参数准备
        Map<String, String> headers = new HashMap<>();
        // 根据code查询
        log.info("应用的code:"+dto.getAppCode());
        // The DTO's app code must name an application in MongoDB, whose appToken signs the
        // request; a missing one throws before the IAM lookup.
        Application applicationPO = mongoTemplate.findOne(Query.query(Criteria.where("code").is(dto.getAppCode())), Application.class);
        if (applicationPO == null) {
            log.info("应用不存在");
            throw new BusinessException("应用不存在"+dto.getAppCode());
        }
        //根据token获取租户id
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        String tenantId = iamTenantInfo.getTenantId();

        // 配置了测试云和区域时，改用跨云token
        String requestTestEspToken = CurThreadInfoUtils.getIamToken();
        if (StringUtils.isNotEmpty(mdcTestCloud) && StringUtils.isNotEmpty(mdcTestArea)) {
            requestTestEspToken = iamServiceApiHelper.getMdcToTestCrossCloudToken(mdcTestCloud, mdcTestArea, CurThreadInfoUtils.getIamToken(), tenantId);
        }

        // The DTO's service code becomes prod and uid, and the tenant comes from IAM rather than
        // from the DTO.
        this.generateHeaders(headers, iamTenantInfo.getTenantId(), requestTestEspToken, applicationPO.getAppToken(), dto.getServiceCode());

        //请求参数body
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("use_has_next", true);
        // Page size is fixed at 20 and page number at 1, so at most the first page of results is
        // requested.
        parameter.put("page_size", 20);
        parameter.put("page_no", 1);
        JSONObject view_info = new JSONObject();
        view_info.put("actionType", "sql");
        view_info.put("executeTableName", dto.getMasterTableName());
        view_info.put("executeSql",dto.getExecuteSql());
        view_info.put("executeType", "returnSql");
        parameter.put("view_info", view_info);

        Map<String, Object> std_data = new HashMap<>();
        std_data.put("parameter", parameter);

        Map<String, Object> request = new HashMap<>();
        request.put("std_data", std_data);
        String requestJson = JsonUtil.toJsonString(request);
        log.info("call esp request:{}", requestJson);

        //调用ESP接口
        try {
            String url = moduleConfig.getTestesp().getDomain() + "/CROSS/RESTful";
            String stdResponse = HttpUtil.createPost(url)
                    .body(requestJson)
                    .addHeaders(headers)
                    .execute()
                    .body();
            log.info("call esp response:{}", stdResponse);

            // Same handling as getSubQuerySqlFromEsp: a blank reply gives null, and an unparseable
            // one becomes a BusinessException through the catch.
            if (!StringUtils.isNotBlank(stdResponse)) {
                return null;
            }
            return (JSON.parseObject(stdResponse));
        } catch (Exception e) {
            log.error("espService. have exception ={}", e.getMessage(), e);
            throw new BusinessException("espService. have exception =" + e.getMessage());
        }
    }
}
