/*
 * Declares the process operations. These cover saving, finding, paging, counting and removing
 * processes and tenant processes, and publishing and revoking them. They also cover field and
 * approval-button lookups by model or condition, copying processes, waiting-node queries and
 * deletion, and history flushing. It holds no state, and the interface fixes no call order.
 */
package com.drarenor.athena.service.process;

import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.ResponseField;
import com.drarenor.athena.domain.process.ProcessCopyVO;
import com.drarenor.athena.domain.process.ProcessFieldReq;
import com.drarenor.athena.domain.publish.ModulePublishParam;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.process.ProcessReqDto;
import com.drarenor.athena.dto.process.TenantProcessReqDto;
import com.drarenor.athena.dto.process.TenantProcessResDto;
import com.drarenor.athena.mongodb.domain.process.FieldConfig;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfo;
import com.drarenor.athena.service.dtdQuote.dto.BusinessPlatformDealHistoryDto;
import java.util.List;
import java.util.Map;

public interface ProcessService {
    Process upsertProcess(Process process);

    Process upsertTenantProcess(Process process);

    /**
     * The token, status and version travel as plain strings next to the process.
     */
    void asyncSaveWaitNode(Process process, String iamToken, String adpStatus, String adpVersion);

    void eventSubsCribe(Process process);

    Pagination<TenantProcessResDto> findTenantProcessPagination(ProcessReqDto processReqDto);

    Process addTenantProcess(TenantProcessReqDto tenantProcessReqDto);

    Process findTenantProcessByObjId(String objectId);

    Process saveTenantProcess(Process process);

    Process findProcessById(String processId);

    List<Process> findProcessList(String bussinessCode, String triggerType, Integer status, String name, String application, String adpType);

    /**
     * Returns a raw Pagination, unlike the typed tenant and waiting-node pages. Its page number
     * and size are Integer objects, so they may be null, whereas queryWaitingNodes takes primitive
     * ints.
     */
    Pagination findProcessPagination(String bussinessCode, String triggerType, Integer status, String name, String application, Integer pageNum, Integer pageSize);

    void removeProcess(String processId);

    void removeTenantProcess(String processId);

    /**
     * Counts come back keyed by string, one Long per key.
     */
    Map<String, Long> findProcessCountByTriggerType(List<String> triggerTypes, String application, String name);

    List<FieldConfig> findFiledAndSubFiledByModelCode(String modelCode, String serviceCode, String processId, String conditionId, String formCode);

    List<ResponseField> findFiledByModelCode(String modelCode, String serviceCode);

    List<Map<String, Object>> findApprovalsButtonByConditionId(String processId, String conditionId);

    List<Map<String, String>> findModelByCode(List<PageDesignModel> pageDesignModels);

    void updateProcessPublishState(String processId);

    void updateTenantProcessPublishStateAndKmDeployId(ModulePublishParam modulePublishParam);

    void revokeDeployTenant(String objectId);

    void editTenantProcess(TenantProcessReqDto tenantProcessReqDto);

    Process processCopy(ProcessCopyVO processCopyVO);

    List<FieldConfig> queryFiledByModelCode(String modelCode, String serviceCode, String processId, String conditionId, String formCode);

    /**
     * Copy and mapping query share one ApplicationCopyMappingDto and return nothing, so results
     * must travel through that DTO, as in the page design model pair.
     */
    void copyProcess(ApplicationCopyMappingDto applicationCopyMappingDto);

    void queryProcessMappingByApplication(ApplicationCopyMappingDto applicationCopyMappingDto);

    Pagination<WaitNodeSimpleInfo> queryWaitingNodes(String application, String content, String token, int page, int size);

    void asyncDeleteWaitNodes(String processId, String application);

    /**
     * Takes one request object in place of the five string arguments of the GET-style field
     * lookup.
     */
    List<FieldConfig> findFiledAndSubFiledByModelCodePost(ProcessFieldReq processFieldReq);

    void flushWaitNodeHistoryData(BusinessPlatformDealHistoryDto businessPlatformDealHistoryDto);
}
