package com.navercorp.pinpoint.plugin.redis.jedis.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.redis.EndPointAccessor;
import com.navercorp.pinpoint.plugin.redis.EndPointUtils;

/**
 * In a Jedis constructor whose first argument names the server (host, HostAndPort, URI or socket factory), keeps
 * "host:port" on the client before the body runs, so a connect made by the constructor has it too.
 */
public class JedisConstructorInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
        if (target instanceof EndPointAccessor) {
            ((EndPointAccessor) target)._$PINPOINT$_setEndPoint(EndPointUtils.getEndPoint(args));
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
