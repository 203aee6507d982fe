package com.drarenor.athena.service.favourite.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Tells listeners (Spring application events of type EventParam) that the snapshots of one class
 * were written for a template.
 */
@Component
public class FavouriteEventManager {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    public void notify(EventParam eventParam) {
        applicationEventPublisher.publishEvent(eventParam);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EventParam {
        private String templateId;
        private Class<?> snapshotClass;
    }
}
