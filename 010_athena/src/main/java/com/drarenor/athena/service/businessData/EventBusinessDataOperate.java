/*
 * Treats an event and its subscriptions, the EventSubscribe records sharing its eventId in the
 * same application, as one unit in the multi-version repository.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.dto.businessData.EventBusinessDataDto;

import org.springframework.stereotype.Component;

/**
 * An event, keyed by eventId, with its subscriptions in the application.
 */
@Component
public class EventBusinessDataOperate extends MongoBusinessDataOperate<EventBusinessDataDto, Event> {

    public EventBusinessDataOperate() {
        super(Event.class, "eventId", "application", true, EventBusinessDataDto::new,
                EventBusinessDataDto::getEvent, EventBusinessDataDto::setEvent);
    }

    @Override
    protected void collectRelated(EventBusinessDataDto businessData, Event entity, String application) {
        // Event E1 in application A gets every EventSubscribe with eventId E1 and application A.
        businessData.setEventSubscribeList(findRelated(EventSubscribe.class, "eventId", entity.getEventId(), application));
    }

    @Override
    protected void writeRelated(EventBusinessDataDto businessData, boolean insert) {
        Event event = businessData.getEvent();
        // An insert first deletes the stored subscriptions of this eventId and application; a null
        // list or eventId writes nothing.
        writeRelated(EventSubscribe.class, "eventId", event.getEventId(), event.getApplication(), businessData.getEventSubscribeList(), insert);
    }

    @Override
    protected void deleteRelated(EventBusinessDataDto businessData) {
        // Removes only the subscriptions held in the data; stored ones not loaded into it stay.
        deleteAll(businessData.getEventSubscribeList());
    }
}
