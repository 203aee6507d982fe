/*
 * Stores one data permission request and its approval outcome as a document in the
 * agiledata_permission_approval MongoDB collection, with the request fields first and the approval
 * fields after them.
 */
package com.drarenor.athena.agiledata.domain.dataPermission;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Lombok generates the getters, setters that return this for chaining, both constructors and a
 * builder; the builder sets only the fields declared here, not those inherited from MongoBaseDto.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Accessors(chain = true)
@Document(collection = "agiledata_permission_approval")
public class DataPermissionApply extends MongoBaseDto {
    /**
     * Spring Data maps this field to the document's _id.
     */
    @Id
    private String id;
    private String requestType;
    private String requestName;
    private String requestReason;
    private String validPeriod;
    private String appCode;
    private String appName;
    private String appType;
    private String dataCode;
    private String dataName;
    private String dataType;
    private String context;
    private Map<String, MultiLanguageDTO> lang;
    private String requester;
    private Date requestTime;

    /**
     * Nothing in this class fills these approval fields, so they stay null until set.
     */
    private String approver;
    private Date approveTime;
    private String approveStatus;
    private String approveResult;
    /**
     * Boxed Boolean, so when unset it is null rather than false.
     */
    private Boolean approveAuth;
}
