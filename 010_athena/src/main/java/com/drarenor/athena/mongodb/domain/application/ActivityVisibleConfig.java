/*
 * Plain Lombok holder tying an activity code to its application, product and key.
 */
package com.drarenor.athena.mongodb.domain.application;

import lombok.Data;

@Data
public class ActivityVisibleConfig {
    private String activityCode;
    private String appCode;
    private String key;
    private String objectId;
    private String productCode;
}
