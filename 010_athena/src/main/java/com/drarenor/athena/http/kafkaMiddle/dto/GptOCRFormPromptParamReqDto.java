package com.drarenor.athena.http.kafkaMiddle.dto;

import lombok.Data;

/**
 * A command on the OCR form prompt of the kafka-middle AI: read it, or update it with a form definition.
 */
@Data
public class GptOCRFormPromptParamReqDto {
    private Integer key;
    private Boolean asynchronous;
    private RequestCMDData data;

    @Data
    public static class RequestCMDData {
        private String topic;
        private String method;
        private String model;
        private Integer timeout;
        private MethodCMDData data;
    }

    @Data
    public static class MethodCMDData {
        private String cmd;
        private CMDData cmddata;
    }

    @Data
    public static class CMDData {
        private String tenantId;
        private String form_def;
    }
}
