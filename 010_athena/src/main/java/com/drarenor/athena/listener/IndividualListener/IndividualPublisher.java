/*
 * Hands each change notice to Spring's event publisher as its own payload; Spring picks listeners
 * by the payload's type.
 */
package com.drarenor.athena.listener.IndividualListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Tells listeners (Spring application events) that a standard model or standard event changed.
 */
@Component
public class IndividualPublisher {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * A listener for UpdateStandardEvInfo does not receive this event, and one for IndividualEvent
     * does not receive the other method's event.
     */
    public void publish(IndividualEvent individualEvent) {
        applicationEventPublisher.publishEvent(individualEvent);
    }

    public void publishUpdateStandardEvEvent(UpdateStandardEvInfo updateStandardEvInfo) {
        applicationEventPublisher.publishEvent(updateStandardEvInfo);
    }
}
