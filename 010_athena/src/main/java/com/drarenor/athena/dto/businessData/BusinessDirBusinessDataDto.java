/*
 * Wraps a business directory model as business data; equality compares only the model.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.domain.modeldesign.BusinessDirModel;

import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = false)
public class BusinessDirBusinessDataDto extends BusinessDataDto {
    private BusinessDirModel businessDirModel;

}
