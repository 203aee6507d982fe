/*
 * Describes an HTTP call by method and uri, with a string body and a map of headers.
 */
package com.drarenor.athena.dto.template;

import java.util.Map;

import lombok.Data;

@Data
public class InvokeHttpParams {
    private String body;
    private Map<String,Object> headers;
    private String method;
    private String uri;
}
