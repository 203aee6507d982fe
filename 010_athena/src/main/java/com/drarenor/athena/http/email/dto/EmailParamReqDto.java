package com.drarenor.athena.http.email.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A mail of a message-centre event to contacts separated by ";", with the event's fields.
 */
@Data
public class EmailParamReqDto {
    private String eventId;
    private String contacts;
    private Data message;

    @lombok.Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Data {
        private Map<String, Object> data;
    }
}
