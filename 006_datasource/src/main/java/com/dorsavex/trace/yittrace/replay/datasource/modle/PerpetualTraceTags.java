/*
 * Wraps a list of PerpetualTag, returns the tags that belong to one span and event, and rewrites
 * span ids in place.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import com.navercorp.pinpoint.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PerpetualTraceTags {

    private List<PerpetualTag> tags;

    public PerpetualTraceTags(List<PerpetualTag> tags) {
        this.tags = tags;
    }

    public PerpetualTraceTags() {

    }

    public List<PerpetualTag> getTags() {
        return tags;
    }

    public void setTags(List<PerpetualTag> tags) {
        this.tags = tags;
    }

    /**
     * Guards both query methods, so a wrapper created with no tags returns early instead of
     * iterating.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(tags);
    }

    /**
     * Returns a new list of the tags whose span id and event id both match; for example, spanId 7
     * and eventId 2 keep only the tags with 7 and 2. With no tags it returns the shared immutable
     * Collections.EMPTY_LIST, so callers must not add to the result.
     */
    public List<PerpetualTag> getTags(long spanId, int eventId) {

        if (isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        List<PerpetualTag> t = new ArrayList<PerpetualTag>();

        for (PerpetualTag tag : tags) {

            if (tag.getSpanId() == spanId && tag.getEventId() == eventId) {
                t.add(tag);
            }
        }

        return t;
    }

    /**
     * Changes the matching tag objects in place; tags with other span ids, and every event id,
     * stay unchanged.
     */
    public void updateSpanId(long oldSpanId, long newSpanId) {

        if (isEmpty()) {
            return;
        }

        for (PerpetualTag tag : tags) {

            if (tag.getSpanId() == oldSpanId) {
                tag.setSpanId(newSpanId);
            }
        }
    }

}
