package com.drarenor.athena.mongodb.domain.application;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The progress log of a long operation on an application (type, e.g. "individual"): its steps
 * (begin / success / fail / end with a message) and the progress reached (0..1).
 */
@Data
@Document(collection = "applicationLog")
public class ApplicationLog {
    @Id
    private String objectId;
    private String appCode;
    private String appName;
    private String type;
    private String title;
    private String status;
    private Double progress;
    private Date createTime;
    private Date updateTime;
    private List<Step> steps = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Step {
        private String status;
        private String message;
        private Date time;
    }
}
