/*
 * Declares message center event operations: add, edit, detail, delete and paged list, the
 * platform-level and platform-plus-application listings, the scenes of one event filtered by a
 * search value, and the body explanation of an event at a given event level.
 */
package com.drarenor.athena.service.messagecenter;

import com.drarenor.athena.domain.event.EventBodyExplain;
import com.drarenor.athena.domain.messagecenter.AimEvent;
import com.drarenor.athena.domain.messagecenter.AimScene;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.service.messagecenter.dto.AimEventListDto;
import java.util.List;

public interface AimEventService {

    void addAimEvent(AimEvent aimEvent);
    void editAimEvent(AimEvent aimEvent);
    AimEvent getAimEventDetail(String eventId);
    void deleteAimEvent(String eventId);
    Pagination<AimEvent> getAimEventList(AimEventListDto aimEventListDto);
    List<AimEvent> queryListOfPlatForm();
    List<AimScene> queryAllSceneByEventId(String eventId, String searchValue);
    List<AimEvent> queryEventOfPlatFormAndApp(String application);
    List<EventBodyExplain> queryEventBodyExplain(String eventId, Integer eventLevel);
}
