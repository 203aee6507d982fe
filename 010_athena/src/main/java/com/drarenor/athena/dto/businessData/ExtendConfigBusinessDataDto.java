/*
 * Wraps an extend config as business data; equality compares only that config.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ExtendConfigBusinessDataDto extends BusinessDataDto {
    private ExtendConfig extendConfig;
}
