/*
 * Wraps an event with a list of event subscriptions as business data; equality compares the event
 * and the subscription list.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.event.EventSubscribe;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class EventBusinessDataDto extends BusinessDataDto {
    private Event event;
    private List<EventSubscribe> eventSubscribeList;
}
