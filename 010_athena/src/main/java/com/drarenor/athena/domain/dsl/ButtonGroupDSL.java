package com.drarenor.athena.domain.dsl;

import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A button group component of a page layout; its buttons are in the group.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ButtonGroupDSL extends AbstractComponent {
}
