/*
 * Whether a status column is needed, with the state settings as maps.
 */
package com.drarenor.athena.domain.form;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class StateManagement {
    private Boolean needStatusColumn;
    private List<Map<String,Object>> stateConfig;
}
