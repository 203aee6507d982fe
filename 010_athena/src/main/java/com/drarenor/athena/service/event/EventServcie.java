/*
 * Declares the event operations: saving an event (add or update, returning a string map), reading
 * its data structure and script, detail, list and paged queries, deletion, subscription and
 * publish state. Some calls start from other objects: standard events are generated from a page
 * design model, events are deleted by an object tree id, and copying and the mapping lookup both
 * take an ApplicationCopyMappingDto.
 */
package com.drarenor.athena.service.event;

import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.event.EventBodyExplain;
import com.drarenor.athena.domain.event.EventPageSelectRequest;
import com.drarenor.athena.domain.event.EventPageSelectResponse;
import com.drarenor.athena.domain.event.EventRequest;
import com.drarenor.athena.domain.event.EventScriptRequest;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.domain.event.GetDataStructRequest;
import com.drarenor.athena.domain.event.SubscribeProcessPageList;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import java.util.List;
import java.util.Map;

public interface EventServcie {
    Map<String, String> eventAddOrUpdate(Event event);

    EventBodyExplain getDataStruct(GetDataStructRequest request);

    Map<String, String> getEventScript(EventScriptRequest eventScriptRequest);

    Event eventDetail(EventRequest request);

    void eventDelete(EventRequest request);

    void eventSubscribe(EventSubscribe eventSubscribe);

    List<Event> eventListQuery(EventRequest request);

    EventPageSelectResponse eventPageList(EventPageSelectRequest request);

    /**
     * Returns Object, so callers must know the concrete type of the subscribed-process page they
     * receive.
     */
    Object subscribeProcessPageList(SubscribeProcessPageList request);

    void updateEventPublishState(String eventId);

    void generateStandardEvents(PageDesignModel pageDesignModel);

    void eventDeleteOfObjTree(String id);

    void copyEvent(ApplicationCopyMappingDto applicationCopyMappingDto);

    void queryEventMappingByApplication(ApplicationCopyMappingDto applicationCopyMappingDto);
}
