package com.navercorp.pinpoint.plugin.redis.jedis.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.redis.EndPointAccessor;
import com.navercorp.pinpoint.plugin.redis.EndPointUtils;

/**
 * After a Jedis constructor whose first argument is the host, keeps "host:port" on the client.
 */
public class JedisConstructorInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (target instanceof EndPointAccessor) {
            ((EndPointAccessor) target)._$PINPOINT$_setEndPoint(EndPointUtils.getEndPoint(args));
        }
    }
}
