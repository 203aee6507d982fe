package com.drarenor.athena.domain.event;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of the processes subscribed to an event and the number of subscriptions matching the query.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class SubscribeProcessPageListResponse {
    private List<EventSubscribe> processList;
    private Long total;
}
