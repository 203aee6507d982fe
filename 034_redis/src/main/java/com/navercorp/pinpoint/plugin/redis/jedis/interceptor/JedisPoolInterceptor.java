/*
 * Exposes a Jedis pool's occupancy as thread-pool metrics: after the intercepted method runs on a
 * Pool, it reads the pool's private internalPool field by reflection and registers an anonymous
 * ThreadPoolMetricsExporter backed by that GenericObjectPool with the singleton
 * ThreadPoolMetricsContainer. The exporter's getters query the pool live on each call instead of
 * copying values.
 */
package com.navercorp.pinpoint.plugin.redis.jedis.interceptor;

import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolMetricsContainer;
import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolMetricsExporter;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

import java.lang.reflect.Field;

import org.apache.commons.pool2.impl.GenericObjectPool;

import redis.clients.jedis.util.Pool;

public class JedisPoolInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Any failure, such as the field being absent or not a GenericObjectPool, is caught and
        // dropped, so nothing propagates out of after().
        try {
            if (!(target instanceof Pool)) {
                return;
            }

            Field fi = Pool.class.getDeclaredField("internalPool");
            fi.setAccessible(true);

            final GenericObjectPool pool = (GenericObjectPool) fi.get(target);
            // For a toString of "redis.clients.jedis.JedisPool@1b2c" the name becomes
            // "JedisPool@1b2c"; with no dot, lastIndexOf gives -1 and the whole string is used.
            int index = target.toString().lastIndexOf(".");
            final String name = target.toString().substring(index + 1);

            ThreadPoolMetricsExporter poolMetricsExporter = new ThreadPoolMetricsExporter() {

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getType() {
                    return "Jedis";
                }

                @Override
                public int getActiveCount() {
                    return pool.getNumActive();
                }

                // Core size, task count and queue size have no pool counterpart here and always
                // report 0.
                @Override
                public int getCorePoolSize() {
                    return 0;
                }

                @Override
                public int getMaxPoolSize() {
                    return pool.getMaxTotal();
                }

                @Override
                public int getPoolSize() {
                    // Total objects held by the pool: idle plus currently borrowed.
                    return pool.getNumIdle() + pool.getNumActive();
                }

                @Override
                public long getTaskCount() {
                    return 0;
                }

                @Override
                public int getQueueSize() {
                    return 0;
                }
            };
            // Each run of after() registers a new exporter.
            ThreadPoolMetricsContainer poolMetricsContainer = ThreadPoolMetricsContainer.getInstance();
            poolMetricsContainer.register(poolMetricsExporter);
        } catch (Throwable t) {
        }
    }
}
