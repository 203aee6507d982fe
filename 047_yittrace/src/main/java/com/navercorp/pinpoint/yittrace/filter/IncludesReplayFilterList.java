/*
 * Replays an API only when its exact type, class and method key is in the set; an empty set
 * replays nothing.
 */
package com.navercorp.pinpoint.yittrace.filter;

import java.util.Set;

public class IncludesReplayFilterList extends KeyReplayFilter {

    public IncludesReplayFilterList(Set<ReplayApiFilterKey> apis) {
        super("includesListFilter", apis);
    }

    @Override
    public boolean isReplay(short type, String apiClass, String apiMethod) {
        return super.exist(type, apiClass, apiMethod);
    }

}
