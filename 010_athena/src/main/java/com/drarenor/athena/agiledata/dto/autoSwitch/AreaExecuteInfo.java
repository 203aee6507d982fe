/*
 * Execution record for one environment: execute number, status, time and type.
 */
package com.drarenor.athena.agiledata.dto.autoSwitch;

import java.util.Date;

import lombok.Data;

@Data
public class AreaExecuteInfo {
    private String env;
    private String envServiceId;
    private String executeNo;
    private String executeStatus;
    private Date executeTime;
    private String type;
}
