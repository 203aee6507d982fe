/*
 * Wraps an action metadata record as business data; equality compares only this record, since the
 * base class has no fields.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.action.ActionMetaData;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ActionMetaDataBusinessDataDto extends BusinessDataDto {
    private ActionMetaData actionMetaData;
}
