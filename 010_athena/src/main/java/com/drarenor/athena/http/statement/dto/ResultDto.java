/*
 * Generic answer envelope of the statement services, with the typed payload in response.data.
 */
package com.drarenor.athena.http.statement.dto;

import lombok.Data;

/**
 * Answer of the statement (TBB/ABI) services: {"status":200,"response":{"success","message","data"}}.
 */
@Data
public class ResultDto<T> {
    /**
     * Compare status to this constant with equals, not ==, because both are Integer objects and
     * 200 lies outside the small-value cache.
     */
    public static final Integer SUCCESS_STATUE = 200;

    private Integer status;
    private String statusDescription;
    private Response<T> response;

    @Data
    public static class Response<T> {
        private Boolean success;
        private String message;
        private T data;
    }
}
