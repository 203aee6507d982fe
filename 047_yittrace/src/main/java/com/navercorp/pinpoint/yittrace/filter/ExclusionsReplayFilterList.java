/*
 * Replays an API only when its exact type, class and method key is absent, which inverts
 * KeyReplayFilter.exist.
 */
package com.navercorp.pinpoint.yittrace.filter;

import java.util.Set;

public class ExclusionsReplayFilterList extends KeyReplayFilter {

    public ExclusionsReplayFilterList(Set<ReplayApiFilterKey> apis) {
        super("exclusionsListFilter", apis);
    }

    @Override
    public boolean isReplay(short type, String apiClass, String apiMethod) {
        return !super.exist(type, apiClass, apiMethod);
    }

}
