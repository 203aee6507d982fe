package com.drarenor.athena.listener.paradigmComponent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Tells listeners (Spring application events of type ComponentEvent) that a component of an
 * application changed.
 */
@Component
public class ComponentPublisher {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    public void componentPublish(String application, String code, String name, String type, String operationType) {
        applicationEventPublisher.publishEvent(new ComponentEvent(application, code, name, type, operationType));
    }
}
