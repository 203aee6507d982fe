/*
 * Describes a child template call by template id and tenant, with a string body and headers and
 * eocInfo as free maps.
 */
package com.drarenor.athena.dto.template;

import java.util.Map;

import lombok.Data;

@Data
public class InvokeChildParams {
    private String body;
    private Map<String,Object> eocInfo;
    private Map<String,Object> headers;
    private String templateId;
    private String tenantId;
}
