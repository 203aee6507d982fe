package com.drarenor.athena.dto.serverSource;

import lombok.Data;

/**
 * The host and database an application's backend uses in one cloud area, and the state of their opening.
 */
@Data
public class ApplicationResourceVo {
    private String envCode;
    private String envName;
    private String status;
    private String hostId;
    private String hostName;
    private String dbId;
    private String dbName;
}
