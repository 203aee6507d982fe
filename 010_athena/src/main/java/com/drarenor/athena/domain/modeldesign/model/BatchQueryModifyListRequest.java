/*
 * Asks for changes in an application and service between beginTime and endTime.
 */
package com.drarenor.athena.domain.modeldesign.model;

import java.util.Date;

import lombok.Data;

@Data
public class BatchQueryModifyListRequest {
    private String application;
    private Date beginTime;
    private Date endTime;
    private String serviceCode;
}
