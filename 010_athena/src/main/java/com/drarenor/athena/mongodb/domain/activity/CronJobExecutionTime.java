package com.drarenor.athena.mongodb.domain.activity;

import java.util.Date;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One run of a scheduled job; the latest lastExecuteTime is where the next incremental run starts.
 */
@Data
@Document("cronJobExecutionTime")
public class CronJobExecutionTime {
    private String jobName;
    private String description;
    private Date lastExecuteTime;
}
