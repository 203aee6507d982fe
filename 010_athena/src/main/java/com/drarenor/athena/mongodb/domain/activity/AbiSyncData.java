package com.drarenor.athena.mongodb.domain.activity;

import java.util.Date;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An ABI report resid found in compiled design data (source "package") or in a stored activity config (source "database").
 */
@Data
@Document("abiSyncData")
public class AbiSyncData {
    private String code;
    private String application;
    private String resid;
    private String source;
    private Date compiledTime;
    private String designDataFileId;
}
