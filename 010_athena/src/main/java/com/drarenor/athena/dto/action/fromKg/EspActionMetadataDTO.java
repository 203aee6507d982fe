package com.drarenor.athena.dto.action.fromKg;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The metadata of an (ESP) action together with the action's id, name and service name.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EspActionMetadataDTO extends ActionMetadataDTO {
    private String actionId;
    private String actionName;
    private String serviceName;
}
