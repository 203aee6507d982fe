package com.navercorp.pinpoint.plugin.hsf;

import com.navercorp.pinpoint.bootstrap.config.ExcludePathFilter;
import com.navercorp.pinpoint.bootstrap.config.Filter;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.SkipFilter;

/**
 * HSF settings: profiler.hsf.excludeservice, comma-separated patterns of the "service@method" names whose provider
 * calls are not traced.
 */
public class HsfConfiguration {

    private final Filter<String> filter;

    public HsfConfiguration(ProfilerConfig config) {
        String excludeService = config.readString("profiler.hsf.excludeservice", "");
        this.filter = excludeService.isEmpty() ? new SkipFilter<String>() : new ExcludePathFilter(excludeService);
    }

    /** filter(rpcName) is true for a provider call that is not traced */
    public Filter<String> getFilter() {
        return filter;
    }
}
