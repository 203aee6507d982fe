/*
 * Lombok holder for the request settings of a Task: method, uri, service and product names, a
 * headers map, a request body, scripts run before the request and after the response, a template
 * id and an asyncComplete value.
 */
package com.drarenor.athena.mongodb.domain.template;

import java.util.Map;

import lombok.Data;

@Data
public class InputParameter {
    private String afterResponseScript;
    private String asyncComplete;
    private String beforeRequestScript;
    private Map<String,Object> headers;
    private String method;
    private String productName;
    private String requestBody;
    private String serviceName;
    private String templateId;
    private String uri;
}
