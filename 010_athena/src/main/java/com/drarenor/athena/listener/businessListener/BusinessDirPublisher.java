package com.drarenor.athena.listener.businessListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Tells listeners (Spring application events of type BusinessDirEvent) that a design object of a
 * business directory was added, edited or removed.
 */
@Component
public class BusinessDirPublisher {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    public void businessDirPublish(BusinessDirEvent businessDirEvent) {
        applicationEventPublisher.publishEvent(businessDirEvent);
    }
}
