/*
 * Maps the aimEvent Mongo collection: one event with its id, name, description, level and
 * application, its per-locale texts and its body structure. objectId is the document id, and
 * equals and hashCode ignore MongoBaseDto's fields.
 */
package com.drarenor.athena.domain.messagecenter;

import com.drarenor.athena.domain.event.EventBodyExplain;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A message-centre event of an application; platform events come from the message centre.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "aimEvent")
public class AimEvent extends MongoBaseDto {
    @Id
    private String objectId;
    private String eventId;
    private String eventName;
    private String description;
    private Integer eventLevel;
    private String application;
    private Map<String, MultiLanguageDTO<String>> lang;
    /**
     * A list of body roots, each holding a tree of EventField entries.
     */
    private List<EventBodyExplain> eventBodyExplain;
}
