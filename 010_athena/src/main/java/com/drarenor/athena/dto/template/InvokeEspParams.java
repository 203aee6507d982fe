/*
 * Describes an ESP call by product and service name, with a string body, header and eocInfo maps,
 * and asyncComplete as text.
 */
package com.drarenor.athena.dto.template;

import java.util.Map;

import lombok.Data;

@Data
public class InvokeEspParams {
    private String asyncComplete;
    private String body;
    private Map<String,Object> eocInfo;
    private Map<String,Object> headers;
    private String productName;
    private String serviceName;
}
