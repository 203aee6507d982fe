/*
 * Keeps a per-service chain of state routers whose routing state is precomputed off the call path
 * and swapped in whole. setInvokers stores each new provider list and calls loop(true), and a
 * shared scheduler calls loop(false) every five seconds. loop hands buildCache to a
 * single-threaded executor. buildCache has each router pool a snapshot of the invokers and
 * publishes a new AddrCache only if all routers succeed. route reads whichever AddrCache is
 * current and passes the invokers through the sorted routers.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.directory.AbstractDirectory;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.IStateRouterChain;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.StateRouterChainCollector;
import com.navercorp.pinpoint.bootstrap.microservice.util.BitList;
import com.navercorp.pinpoint.bootstrap.util.Ring;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.alibaba.OutlierTagStateRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class StateRouterChain<T> implements IStateRouterChain {
    /**
     * Written in setInvokers and read by route and the rebuild threads, hence volatile. It is
     * never null, because setInvokers replaces a null argument with an empty list.
     */
    private volatile List<Invoker<T>> invokers = Collections.emptyList();
    private List<StateRouter> stateRouters = Collections.emptyList();
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    /**
     * Holds the last fully built AddrCache. route reads it without locking and buildCache replaces
     * it whole, so a reader sees either the old map or the new one.
     */
    protected AtomicReference<AddrCache<T>> cache = new AtomicReference<AddrCache<T>>();
    /**
     * Periodic rebuilds use loopPermit and notifications use loopPermitNotify. A burst of triggers
     * therefore queues at most one not-yet-started task of each kind, rather than one per trigger.
     */
    private final Semaphore loopPermit = new Semaphore(1);
    private final Semaphore loopPermitNotify = new Semaphore(1);
    private static final ThreadFactory THREAD_FACTORY = new PinpointThreadFactory("mse-dubbo-state-router", true);

    /**
     * Static executors shared by all chains, one per configured state-router thread. Each runs a
     * single thread with a 1024-slot queue and AbortPolicy, so when the queue is full, submit
     * throws RejectedExecutionException.
     */
    private static Ring<ExecutorService> executorServiceRing = new Ring();

    static {
        for (int i = 0; i < MicroServiceConfig.getStateRouterThreadNum(); i++) {
            executorServiceRing.addItem(new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(1024),
                    THREAD_FACTORY, new ThreadPoolExecutor.AbortPolicy()));
        }
    }

    private ExecutorService LOOP_THREAD_POOL;

    private AbstractDirectory<T> abstractDirectory;
    private final static ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    thread.setName("dubbo-state-router-loop-" + thread.getId());
                    return thread;
                }
            });

    protected StateRouterChain(final AbstractDirectory<T> abstractDirectory) {
        super();
        this.abstractDirectory = abstractDirectory;
        String key = abstractDirectory.getConsumerUrl().getServiceKey();
        StateRouterChainCollector.addStateRouterChain(key, this);
        LOOP_THREAD_POOL = executorServiceRing.pollItem();
        List<StateRouter> stateRouters = new ArrayList<StateRouter>();
        // OutlierTagStateRouter is the only built-in router. initWithStateRouters copies the list
        // and sorts it with the routers' compareTo.
        stateRouters.add(new OutlierTagStateRouter());
        initWithStateRouters(stateRouters);
        // The first run is immediate, and each later run starts five seconds after the previous
        // one ends. While DegradeCenter.degradeStateRouter() is true, a tick does nothing.
        executorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (DegradeCenter.degradeStateRouter()) {
                    return;
                }
                loop(false);
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    public List<Invoker<T>> route(URL url, Invocation invocation) throws RpcException {
        AddrCache<T> cache = this.cache.get();
        // Starts from the chain's own invoker list, not from anything the caller passes. Until a
        // cache has been built, this unfiltered list is returned.
        BitList<Invoker<T>> resultBitList = new BitList<Invoker<T>>(invokers, false);
        if (cache == null || cache.getCache() == null) {
            return resultBitList;
        }
        Map<String, RouterCache<T>> cacheMap = cache.getCache();
        for (StateRouter stateRouter : this.stateRouters) {
            // Each router narrows the previous router's result. A router whose name has no entry
            // in the map receives a null cache.
            resultBitList = stateRouter.route(resultBitList, cacheMap.get(stateRouter.getName()), url, invocation);
        }
        List<Invoker<T>> finalInvokers = new ArrayList<Invoker<T>>(resultBitList.size());
        finalInvokers.addAll(resultBitList);
        return finalInvokers;
    }


    public void initWithStateRouters(List<StateRouter> builtinRouters) {
        this.stateRouters = new ArrayList<StateRouter>(builtinRouters);
        sort();
    }


    private void sort() {
        Collections.sort(this.stateRouters);
    }

    /**
     * Cleared by the first notification, so only that notification builds on the calling thread.
     */
    private boolean firstBuildCache = true;

    public void loop(boolean notify) {
        // the first notification builds the cache synchronously, later rebuilds run on the pool
        if (firstBuildCache && notify) {
            firstBuildCache = false;
            buildCache(notify);
        }
        Semaphore permit = notify ? loopPermitNotify : loopPermit;
        // A failed tryAcquire means a task of this kind is already queued, and it will read the
        // newest invokers when it runs, so this trigger can be dropped.
        if (permit.tryAcquire()) {
            try {
                LOOP_THREAD_POOL.submit(new NotifyLoopRunnable(notify, permit));
            } catch (RejectedExecutionException e) {
                // Returning the permit on rejection lets later triggers submit again; without it,
                // this kind of rebuild would stay blocked.
                permit.release();
                LOGGER.error("Failed to submit state router rebuild", e);
            }
        }
    }

    class NotifyLoopRunnable implements Runnable {
        private final boolean notify;
        private final Semaphore loopPermit;

        public NotifyLoopRunnable(boolean notify, Semaphore loopPermit) {
            this.notify = notify;
            this.loopPermit = loopPermit;
        }

        @Override
        public void run() {
            // The permit is released before building. A trigger that arrives during the build can
            // then queue one more task, which picks up any list change made after this build took
            // its snapshot.
            this.loopPermit.release();
            buildCache(notify);
        }
    }

    public void setInvokers(List<Invoker<T>> invokers) {
        if (invokers == null) {
            this.invokers = Collections.emptyList();
        } else {
            this.invokers = invokers;
        }
        for (StateRouter stateRouter : stateRouters) {
            stateRouter.notify(invokers);
        }
        loop(true);
    }

    private void buildCache(boolean notify) {
        // With no invokers, the existing cache is kept, so route keeps using the last built state.
        if (invokers == null || invokers.size() <= 0) {
            return;
        }

        AddrCache<T> origin = cache.get();
        // Snapshot, so every router pools the same list even if setInvokers swaps the field
        // mid-build.
        List<Invoker<T>> copyInvokers = new ArrayList<Invoker<T>>(this.invokers);
        CountDownLatch latch = new CountDownLatch(this.stateRouters.size());
        AddrCache<T> newCache = new AddrCache<T>();
        // Sized from the router count at the 0.75 load factor. For example, one router gives
        // (int)(1 / 0.75f) + 1 = 2.
        Map<String, RouterCache<T>> routerCacheMap = new HashMap<String, RouterCache<T>>(
                (int) (this.stateRouters.size() / 0.75f) + 1);
        for (StateRouter router : this.stateRouters) {
            try {
                RouterCache routerCache = poolRouter(router, origin, copyInvokers, notify);
                routerCacheMap.put(router.getName(), routerCache);
            } catch (Throwable t) {
                LOGGER.error("Failed to pool router: " + router.getName() + ", cause: " +
                        t.getMessage(), t);
                return;
            }
        }
        newCache.setCache(routerCacheMap);

        cache.set(newCache);
    }

    private RouterCache<T> poolRouter(StateRouter router, AddrCache<T> orign,
                                      List<Invoker<T>> invokers, boolean notify) {
        String name = router.getName();
        RouterCache<T> routerCache = null;
        // Pools fresh state when the previous cache lacks this router, when the router asks for
        // it, or on a notification. Otherwise the previous entry is reused. For example, a timer
        // tick with an existing entry and shouldRePool() false reuses that entry unchanged.
        if (isCacheMiss(orign, name) || router.shouldRePool() || notify) {
            routerCache = router.pool(invokers);
        } else {
            routerCache = orign.getCache().get(name);
            if (routerCache == null) {
                return new RouterCache<T>();
            }
        }
        return routerCache;
    }

    private boolean isCacheMiss(AddrCache<T> cache, String key) {
        boolean miss = false;
        // A missing previous cache, map, invoker list or entry for this name each counts as a
        // miss.
        if (cache == null || cache.getCache() == null || cache.getInvokers() == null || cache.getCache().get(key) == null) {
            miss = true;
        }
        return miss;
    }
}
