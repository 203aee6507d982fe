/*
 * Builds a SpecificReplay over a given list of events.
 */
package com.navercorp.pinpoint.yittrace.replay.specific;

import java.util.List;

public interface SpecificReplayBuilder<E> {

    SpecificReplay<E> build(List<E> events);
}
