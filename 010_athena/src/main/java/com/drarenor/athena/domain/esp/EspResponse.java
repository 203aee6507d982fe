/*
 * An ESP reply with a multilingual description and its success payload; setters return the object
 * for chaining.
 */
package com.drarenor.athena.domain.esp;

import com.drarenor.athena.domain.pageview.Multilingual;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class EspResponse {
    private Multilingual description;
    private EspResponseSuccess espResponseSuccess;
}
