/*
 * Declares the template operations: lookups, saves and deletes of templates (AdTemplate) and their
 * service parameters (SvcParam), copying a template, reading operation records, and debugging
 * either a single task or a whole run through start, summary, detail and terminate calls.
 */
package com.drarenor.athena.service.template;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.template.AllDebugDetailReqParams;
import com.drarenor.athena.dto.template.AllDebugStartReqParams;
import com.drarenor.athena.dto.template.AllDebugSummaryReqParams;
import com.drarenor.athena.dto.template.AllDebugTerminateReqParams;
import com.drarenor.athena.dto.template.DebugBackReqParams;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.domain.template.SvcParam;
import com.drarenor.athena.mongodb.domain.template.Task;
import com.drarenor.athena.mysql.domain.record.OperationRecordPO;
import java.util.List;

public interface TemplateService {
    List<SvcParam> findSvcParamListByType(int type);

    SvcParam save(SvcParam svcParam);

    void deleteParam(String id);

    AdTemplate getByObjId(String objectId);

    JSONObject singleDebug(Task task);

    JSONObject debugBack(DebugBackReqParams params);

    JSONObject allDebugStart(AllDebugStartReqParams params);

    JSONObject allDebugSummary(AllDebugSummaryReqParams params);

    JSONObject allDebugDetail(AllDebugDetailReqParams params);

    /**
     * Only terminate wraps its answer in a ResultBean; the other debug calls return a bare
     * JSONObject.
     */
    ResultBean<JSONObject> allDebugTerminate(AllDebugTerminateReqParams params);

    List<AdTemplate> getSimpleInfo(String applicationCode, String businessCode);

    /**
     * Overloads save by argument type: this one takes a template, the earlier one a service
     * parameter.
     */
    AdTemplate save(AdTemplate adTemplate);

    void delete(String objectId);

    AdTemplate copyTemplate(CaseCopyReqDto caseCopyReqDto);

    List<OperationRecordPO> getOperationRecord(String objectId, String collection, String appCode);

    AdTemplate get(String id);
}
