/*
 * Wraps a page design model as business data; equality compares only the model.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.domain.modeldesign.PageDesignModel;

import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = false)
public class PageDesignModelBusinessDataDto extends BusinessDataDto {
    private PageDesignModel pageDesignModel;

}
