/*
 * Serves a canned RestTemplate response from a fixed body string, status and headers, with nothing
 * to release on close.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

public class RestTemplateMockResponse implements ClientHttpResponse {
    private final String bodyContent;

    private final HttpStatus httpStatus;
    private final HttpHeaders httpHeaders;

    public RestTemplateMockResponse(String bodyContent, HttpStatus httpStatus, HttpHeaders httpHeaders) {
        this.bodyContent = bodyContent;
        this.httpStatus = httpStatus;
        this.httpHeaders = httpHeaders;
    }

    public HttpStatus getStatusCode() throws IOException {
        return httpStatus;
    }

    public int getRawStatusCode() throws IOException {
        return httpStatus.value();
    }

    /**
     * No reason phrase is kept, so callers get null.
     */
    public String getStatusText() throws IOException {
        return null;
    }

    public void close() {
    }

    /**
     * Each call returns a new stream over the body's UTF-8 bytes, so the body can be read more
     * than once.
     */
    public InputStream getBody() throws IOException {
        return new ByteArrayInputStream(bodyContent.getBytes("UTF-8"));
    }

    @Override
    public HttpHeaders getHeaders() {
        return httpHeaders;
    }
}
