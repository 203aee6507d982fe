/*
 * Whether a status action is needed, with the state transfer actions as maps.
 */
package com.drarenor.athena.domain.form;

import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class LaunchProject {
    private Boolean needStatusAction;
    private List<Map<String, Object>> stateTransferAction;
}
