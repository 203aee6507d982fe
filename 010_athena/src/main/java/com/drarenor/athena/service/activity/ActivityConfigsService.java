/*
 * Declares operations on activity configurations. These list activities by pattern, application
 * and code, read and save configs and their full property sets, and add, copy, publish and delete
 * report statements and data entries. They also resolve resource ids. Several methods take the
 * caller's token alongside the data. Several return loosely typed results (raw List, JSONObject,
 * Object or Map), so callers rely on the shape each implementation produces.
 */
package com.drarenor.athena.service.activity;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.modeldesign.activity.ABIStatementPrintModifyRequest;
import com.drarenor.athena.dto.activity.ActivityConfigsDto;
import com.drarenor.athena.dto.activity.ActivityConfigsResp;
import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.activity.DataEntryCopyReq;
import com.drarenor.athena.dto.activity.QueryActivityReqDto;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;

import java.util.List;
import java.util.Map;

public interface ActivityConfigsService {
    /**
     * Returns a raw List, as do getDataEntryByApplication and getActivityListByApplication; the
     * signature fixes no element type.
     */
    List getActivityListByPattern(String pattern);

    List<ActivityDto> getReportActivityListByPatternAndApplication(String pattern, String application);

    List<ActivityDto> getActivityListByPatternsAndApplications(List<String> patterns, List<String> applications);

    List<ActivityDto> getBaseInfoActivityListByPatternAndApplication(String pattern, String application);

    void updateTenantId(ActivityDto activityDto);

    ActivityConfig getByCode(String code);

    /**
     * queryActions is a boxed Boolean, so null is a possible third value besides true and false.
     */
    List<ActivityDto> getActivityListByPatternAndApplication(String pattern, String application, Boolean queryActions);

    List<ActivityDto> getActivityList(QueryActivityReqDto queryActivityReqDto);

    List<Neo4jActivity> getActivityBasicInfo(List<String> codes);

    Object getSignDataEntryMetaData(String code, String locale);

    List getDataEntryByApplication(String application, Boolean queryActions);

    String getDataEntryTableName(String code);

    ActivityDto getActivityListByPatternAndApplicationByCode(String pattern, String application, String code);

    ActivityConfigsDto getActivityConfigByCode(String code);

    Map<String, Object> getPageViewByCode(String code);

    JSONObject addByPattern(ActivityDto activityDto, String locale, String token);

    void modifyBaseInfo(ActivityDto activityDto, String token);

    JSONObject copyStatement(ActivityCopyVo activityCopyVo);

    JSONObject publishStatement(JSONObject jsonObject, String token);

    /**
     * Answers with a Map of strings; getResidByCodeAndLocale also takes a locale and returns a
     * JSONObject instead.
     */
    Map<String,String> getResidByCode(String code, String application, String token);

    JSONObject getResidByCodeAndLocale(String code, String application, String token, String locale);

    JSONObject getIsvCodeAndTenantId(String token);

    ActivityConfigsResp getActivityConfigsAllPropertyByCode(String code);

    void saveActivityConfigsAllProperty(ActivityConfigsResp activityConfigsResp);

    void abiUpdateResid(String code, String locale, String resid);

    void saveConfigs(ActivityConfigsDto activityConfigsDto);

    /**
     * Besides the code, deletion takes the pattern, the caller's token and a resource code.
     */
    void deleteByCode(String code, String pattern, String token, String resCode);

    void copyUibotDataEntry(DataEntryCopyReq dataEntryCopyReq);

    List getActivityListByApplication(String application);

    ActivityConfigsResp getByDsl(String code);

    void upsertActivityConfigsByDsl(ActivityConfig activityConfig);

    JSONObject copyStatementOfUc(ActivityCopyVo activityCopyVo);

    void modifyPrintStatement(ABIStatementPrintModifyRequest abiStatementPrintModifyRequest);

    void copyDataEntry(DataEntryCopyReq dataEntryCopyReq);

    /**
     * Same parameter types as addByPattern, with the locale position here named zhCn.
     */
    JSONObject addByPatternV2(ActivityDto activityDto, String zhCn, String token);

    void recoveryTbbReport(String code);
}
