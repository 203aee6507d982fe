/*
 * Names an application and the event whose script is asked for.
 */
package com.drarenor.athena.domain.event;

import lombok.Data;

@Data
public class EventScriptRequest {
    private String application;
    private String eventId;
}
