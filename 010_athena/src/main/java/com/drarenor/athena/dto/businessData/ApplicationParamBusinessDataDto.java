/*
 * Wraps an application parameter as business data; equality compares only the parameter.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.application.ApplicationParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ApplicationParamBusinessDataDto extends BusinessDataDto {
    private ApplicationParam applicationParam;
}
