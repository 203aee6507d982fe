/*
 * Key and value pair whose setters return this, so calls can be chained.
 */
package com.drarenor.athena.dto.dictionary;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class KeyValueDto {
    private String key;
    private String value;
}
