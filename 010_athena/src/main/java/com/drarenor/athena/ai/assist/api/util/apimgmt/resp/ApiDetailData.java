/*
 * Carries one API's detail record, read from an API-management response by Jackson; Lombok
 * generates accessors, equals/hashCode and both constructors.
 */
package com.drarenor.athena.ai.assist.api.util.apimgmt.resp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The ignored properties are dropped on both reading and writing, so JSON that carries them still
 * maps. The all-args constructor takes the fields in declaration order, so reordering fields
 * changes its signature.
 */
@Data
@JsonIgnoreProperties({"apiDescriptionMultilingual", "apiRemarkMultilingual", "apiTagMultilingual", "messageExampleDownload", "responseMessageFailedSpec"})
@AllArgsConstructor
@NoArgsConstructor
public class ApiDetailData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String apiName;

    private String parentApiName;

    private String parentApiTenantId;

    private String apiDescription;

    private String apiTag;

    private String apiRemark;

    private String apiVersion;

    private String tenantId;

    private String applicant;

    private String approvedStatus;

    private String editHistory;

    private String requester;

    private String provider;

    private String idempotency;

    private String invokeType;

    // Primitive int, so a missing or null JSON value leaves 0 rather than null; the same holds for
    // group.
    private int paging;

    private String statusId;

    private String categoryId;

    private String categoryName;

    private int group;

    private String groupName;

    private String isBatch;

    private String msgFormat;

    private String designTenantId;

    private String code;

    private String description;

    private List<String> apiVersionList;

    // Stays null when the response omits it, so callers should check before iterating.
    private List<FieldData> requestMessageSpec;

    private List<FieldData> responseMessageSuccessSpec;

}
