package com.drarenor.athena.mongodb.domain;

import java.util.Date;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The backup of one branch of an application taken before the application was deleted: the
 * archive's file id in DMC and the day (yyyyMMdd) it was taken.
 */
@Data
@Document(collection = "backupDeleteAppData")
public class BackupDeleteAppData {
    @Id
    private String objectId;
    private String application;
    private String branchName;
    private String bakDate;
    private String dataFileId;
    private Date bakTime;
}
