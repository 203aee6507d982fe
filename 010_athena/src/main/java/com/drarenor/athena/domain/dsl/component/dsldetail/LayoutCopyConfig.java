/*
 * The copy mode and field names a toolbar copy button uses.
 */
package com.drarenor.athena.domain.dsl.component.dsldetail;

import java.util.List;

import lombok.Data;

@Data
public class LayoutCopyConfig {
    private String copyMode;
    private List<String> fieldNames;
}
