package com.drarenor.athena.enums.messagecenter;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Who owns an event or scene: the platform (message centre) or one application.
 */
@Getter
@AllArgsConstructor
public enum EventLevelEnum {
    PLATFORM(1),
    APPLICATION(2);

    private final Integer level;
}
