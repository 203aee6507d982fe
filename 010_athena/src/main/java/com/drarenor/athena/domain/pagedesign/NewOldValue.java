/*
 * Pairs the field holding a new value with the field holding its old value.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NewOldValue {
    private ModelField newField;
    private ModelField oldField;
}
