/*
 * Holds one API entry's descriptive, ownership, status and message-specification data as a mutable
 * bean; Lombok generates the accessors and a no-argument constructor, so instances start empty and
 * are filled through setters.
 */
package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.domain.pageview.Multilingual;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generated equals and hashCode compare every field, nested lists included.
 */
@Data
@NoArgsConstructor
public class ApiMgmtModel {

    private String apiName;
    private String apiVersion;
    private String apiDescription;
    private Multilingual apiDescriptionMultilingual;
    private Multilingual apiRemarkMultilingual;
    private Multilingual apiTagMultilingual;
    private Multilingual productTypeMultilingual;
    private String applicant;
    private String approvedStatus;
    private String requester;
    private String provider;
    private String invokeType;
    /**
     * Primitive int fields default to zero, so an unset value cannot be told apart from an
     * explicit zero.
     */
    private int categoryId;
    private String apiTag;
    private String apiRemark;
    private int group;
    private String isBatch;
    private int paging;
    private int statusId;
    private String msgFormat;
    private String tenantId;
    private String packageName;
    private String idempotency;
    private String editHistory;
    /**
     * The three specification lists stay null until set, not empty.
     */
    private List<ApiMgmtRequestParentModel> requestMessageSpec;
    private List<ApiMgmtRequestParentModel> responseMessageSuccessSpec;
    private List<ApiMgmtRequestParentModel> responseMessageFailedSpec;
    private String teamId;
    private ApiMgmtApiExtend apiExtend;
}
