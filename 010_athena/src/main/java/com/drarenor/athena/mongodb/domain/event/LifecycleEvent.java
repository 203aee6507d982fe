/*
 * Holds only the code of the flow that an event points to.
 */
package com.drarenor.athena.mongodb.domain.event;

import lombok.Data;

@Data
public class LifecycleEvent {
    private String flowCode;
}
