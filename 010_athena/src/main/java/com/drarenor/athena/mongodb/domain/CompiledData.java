/*
 * A compiled state of an application branch: the compiled and design data file ids, the version
 * with its letter and number fields, the publish mode and the time.
 */
package com.drarenor.athena.mongodb.domain;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class CompiledData {
    @Id
    private String objectId;
    private Boolean allowCustomPublish;
    private Integer appType;
    private String application;
    private String branch;
    private String code;
    private String compiledDataFileId;
    private String description;
    private String designDataFileId;
    private String publishMode;
    private Date time;
    private String version;
    private String versionLetter;
    private List<String> versionNum;
}
