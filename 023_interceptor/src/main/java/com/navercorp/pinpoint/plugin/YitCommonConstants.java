package com.navercorp.pinpoint.plugin;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;

public class YitCommonConstants {

    /**
     * Service type code 5018, named YIT_COMMON_CACHE.
     */
    public static final ServiceType SERVICE_TYPE = ServiceTypeFactory.of(5018, "YIT_COMMON_CACHE");

}
