/*
 * A form component: adds a layout direction and free-form slot entries to the base component.
 */
package com.drarenor.athena.domain.dsl.component;

import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class FormComponent extends AbstractComponent {
    private String direction;
    private List<Map<String, Object>> slots;
}
