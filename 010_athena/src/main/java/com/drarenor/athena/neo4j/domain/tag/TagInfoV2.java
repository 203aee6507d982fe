/*
 * Chainable bean that groups TagV2 entries with an action id, a target, the field they apply to
 * and display flags.
 */
package com.drarenor.athena.neo4j.domain.tag;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TagInfoV2 {
    private String actionId;
    private String applyToField;
    private Boolean editable;
    private Boolean notVisible;
    private List<TagV2> tags;
    private String target;
    private Integer templateOrTable;
    private Boolean templateOrder;
}
