/*
 * Describes one backup of an application branch: date, stored data file id, type and description;
 * objectId maps to the MongoDB _id.
 */
package com.drarenor.athena.mongodb.domain.multiBranch;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class BackupData {
    private int abandon;
    private String application;
    private String bakDate;
    private String branchName;
    private String dataFileId;
    private String description;
    @Id
    private String objectId;
    private String type;
}
