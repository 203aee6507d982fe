/*
 * Carries an activity config as business data; equality ignores the inherited BusinessDataDto
 * fields.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;

import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = false)
public class ReportBusinessDataDto extends BusinessDataDto {
    private ActivityConfig activityConfig;

}
