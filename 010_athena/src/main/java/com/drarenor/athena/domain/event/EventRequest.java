/*
 * Names an event of an application by its id and business code.
 */
package com.drarenor.athena.domain.event;

import lombok.Data;

@Data
public class EventRequest {
    private String application;
    private String businessCode;
    private String id;
}
