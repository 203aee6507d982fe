/*
 * Wraps a data view as business data; equality compares only that view.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.domain.modeldesign.dateview.DataView;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DataViewBusinessDataDto extends BusinessDataDto {
    private DataView dataView;
}
