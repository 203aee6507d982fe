package com.drarenor.athena.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The page views of an application that have a mobile page: tasks, projects and tasks that start
 * a project.
 */
@Data
public class MobileDslCodesDto {
    private List<CodeInfo> taskList = new ArrayList<>();
    private List<CodeInfo> projectList = new ArrayList<>();
    private List<CodeInfo> startProjectList = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CodeInfo {
        private String code;

        public static CodeInfo create(String code) {
            return new CodeInfo(code);
        }
    }
}
