/*
 * Names an API by name and version within an application, tenant, service and page design model;
 * setters chain.
 */
package com.drarenor.athena.domain.modeldesign;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DeleteApiMetaDataInfo {
    private String apiName;
    private String apiVersion;
    private String appCode;
    private String pageDesignModelCode;
    private String serviceCode;
    private String tenantId;
}
