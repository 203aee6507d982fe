package com.navercorp.pinpoint.plugin.redis;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class RedisConstants {

    public static final ServiceType REDIS = ServiceTypeFactory.of(8200, "REDIS", ServiceTypeProperty.TERMINAL,
            ServiceTypeProperty.RECORD_STATISTICS);

    /**
     * A Jedis command and the replies it reads share this scope, whose attachment is the command's CommandContext.
     */
    public static final String REDIS_SCOPE = "REDIS_SCOPE";

    private RedisConstants() {
    }
}
