/*
 * Wraps the page design of a data entry as business data; equality compares only the design.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.domain.pagedesign.PageDesign;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DataEntryBusinessDataDto extends BusinessDataDto {
    private PageDesign pageDesign;
}
