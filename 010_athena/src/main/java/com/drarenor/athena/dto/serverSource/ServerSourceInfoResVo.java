package com.drarenor.athena.dto.serverSource;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The server sources of one cloud area: its databases (rdsList), each with the applications using it.
 */
@Data
public class ServerSourceInfoResVo {
    private String cloud;
    private String area;
    private List<SourceInfoVo> rdsList;

    @Data
    public static class SourceInfoVo {
        private String sid;
        private String name;
        private List<ApplicationInfoVo> applications;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ApplicationInfoVo {
        private String applicationCode;
        private String applicationName;
    }
}
