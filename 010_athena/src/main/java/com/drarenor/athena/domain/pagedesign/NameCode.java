/*
 * Pairs the name field and the number field of a model; setters chain.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NameCode {
    private ModelField nameField;
    private ModelField noField;
}
