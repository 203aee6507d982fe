/*
 * Wraps an ad template as business data; equality compares only the template.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.template.AdTemplate;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class AdTemplateBusinessDataDto extends BusinessDataDto {
    private AdTemplate adTemplate;
}
