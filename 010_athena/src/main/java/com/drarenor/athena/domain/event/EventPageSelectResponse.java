package com.drarenor.athena.domain.event;

import java.util.List;

import lombok.Data;

/**
 * One page of events and the number of events matching the query.
 */
@Data
public class EventPageSelectResponse {
    private List<Event> eventList;
    private Long total;
}
