package com.drarenor.athena.dto.action.fromKg;

import java.util.List;

import lombok.Data;

/**
 * The metadata of an action in one locale: id, name and service name, request parameters and response data whose
 * descriptions and remarks are plain text of that locale.
 */
@Data
public class GetActionLocaleResponseDTO {
    private String actionId;
    private String actionName;
    private String serviceName;
    private Request request;
    private Response response;

    @Data
    public static class Request {
        private List<ApiDataFieldLocaleMetadataDTO> parameters;
    }

    @Data
    public static class Response {
        private ApiDataFieldLocaleMetadataDTO data;
    }
}
