/*
 * Wraps an activity visibility config as business data; equality uses only this config, because
 * the base class has no fields.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.application.ActivityVisibleConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ActivityVisibleConfigBusinessDataDto extends BusinessDataDto {
    private ActivityVisibleConfig activityVisibleConfig;
}
