/*
 * Wraps a data group as business data; equality compares only that group.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.data.DataGroup;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class DataGroupBusinessDataDto extends BusinessDataDto {
    private DataGroup dataGroup;
}
