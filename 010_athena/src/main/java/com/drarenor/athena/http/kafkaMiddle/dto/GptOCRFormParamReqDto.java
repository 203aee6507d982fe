package com.drarenor.athena.http.kafkaMiddle.dto;

import java.util.List;

import lombok.Data;

/**
 * An OCR form request to the kafka-middle AI: which AI method reads which image files.
 */
@Data
public class GptOCRFormParamReqDto {
    private Integer key;
    private Boolean asynchronous;
    private RequestData data;

    @Data
    public static class RequestData {
        private String topic;
        private String method;
        private String model;
        private Integer timeout;
        private MethodData data;
    }

    @Data
    public static class MethodData {
        private String busKey;
        private String postbackurl;
        private List<OCRFile> files;
    }

    @Data
    public static class OCRFile {
        private String url;
    }
}
