package com.drarenor.athena.asa.http.dto;

/**
 * Body of an answer from the RH model service: a top-level code (0 = call accepted) and the
 * payload, which carries its own code, message, task id and status.
 */
@lombok.Data
public class RhRes {
    private Integer code;
    private Data data;

    @lombok.Data
    public static class Data {
        private Integer code;
        private String msg;
        private String taskId;
        private String status;
        private Object data;
    }
}
