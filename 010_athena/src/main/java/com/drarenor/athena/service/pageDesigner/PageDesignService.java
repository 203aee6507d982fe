/*
 * Declares the page designer's preview and metadata operations. These cover processing a preview
 * request for a locale, reading and storing values by key, and modifying page design paths. They
 * also cover request-method lookups, task definitions, action metadata and its locale processing,
 * rule and tag query data, and page design modification.
 */
package com.drarenor.athena.service.pageDesigner;

import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.dto.action.fromKg.EspActionMetadataDTO;
import com.drarenor.athena.dto.action.fromKg.GetActionLocaleResponseDTO;
import com.drarenor.athena.dto.pageDesigner.fromKg.req.PagePreviewReq;
import com.drarenor.athena.dto.pageDesigner.fromKg.req.TagQueryReq;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;
import java.util.Map;

public interface PageDesignService {
    ResultBean process(PagePreviewReq param, String locale);
    String redisValue(String key);
    void redisData(String key, String token);
    void pathModify(String application, String pageDesignCode);
    /**
     * request4Methods, getActionMetadata and actionMetadataProcess each come in two overloads that
     * differ only by one extra trailing argument (productName or locale).
     */
    Map<String, Object> request4Methods(PagePreviewReq param, String locale, String redisKey);
    Map<String, Object> request4Methods(PagePreviewReq param, String locale, String redisKey, String productName);
    Object getTaskDefinition(String taskCode, String pageCode, boolean tttFlag, String processId, ProcessConfigNode node);
    Object getActionMetadata(String actionId, String locale, String productName);
    Object getActionMetadata(String actionId, String locale);
    GetActionLocaleResponseDTO actionMetadataProcess(String actionId, EspActionMetadataDTO metadataDTO);
    GetActionLocaleResponseDTO actionMetadataProcess(String actionId, EspActionMetadataDTO metadataDTO, String locale);
    /**
     * The only declared operation that throws a checked Exception; count is a primitive int and
     * cannot be null.
     */
    Object getRuleQueryData(String activityId, int count, String locale, String domain) throws Exception;
    Object getTagQueryData(TagQueryReq param);
    void modifyPageDesign(String pageDesignCode);
}

