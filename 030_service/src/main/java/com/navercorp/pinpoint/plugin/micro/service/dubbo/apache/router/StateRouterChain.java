/*
 * Keeps a per-chain snapshot of routing state and uses it to narrow Dubbo invokers. setInvokers
 * stores the full list, notifies each StateRouter and queues a forced rebuild, while a shared
 * scheduler queues an ordinary rebuild every five seconds. A rebuild runs on an executor taken
 * from a shared ring, gets a RouterCache from every router (reused or freshly pooled) on a second
 * shared pool, and publishes the new AddrCache only if every router succeeds. route reads the
 * published snapshot without locking and passes the invokers through the routers in sorted order.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.util.BitList;
import com.navercorp.pinpoint.bootstrap.util.Ring;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.apache.OutlierTagStateRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;

public class StateRouterChain<T> {
    private volatile List<Invoker<T>> invokers = Collections.emptyList();
    private List<StateRouter> stateRouters = Collections.emptyList();

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Latest published snapshot, keyed by router name and swapped whole by buildCache; it stays
     * null until the first successful rebuild, and route then returns every invoker.
     */
    protected AtomicReference<AddrCache> cache = new AtomicReference<>();
    /**
     * Separate permits keep a queued timed rebuild from blocking a notify rebuild, and the
     * reverse.
     */
    private Semaphore loopPermit = new Semaphore(1);
    private Semaphore loopPermitNotify = new Semaphore(1);

    // scheduled executor to execute loop()
    private static final ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("dubbo-state-router-loop-" + thread.getId());
            return thread;
        }
    });

    private static final ThreadFactory THREAD_FACTORY = new PinpointThreadFactory("mse-dubbo-state-router", true);

    private static Ring<ExecutorService> executorServiceRing = new Ring<>();
    /**
     * An instance field, so it is taken from the ring at construction, after the static block
     * below has filled it; these single-thread executors are shared between chains, and each
     * rejects new tasks once its 1024-task queue is full.
     */
    private final ExecutorService LOOP_THREAD_POOL = executorServiceRing.pollItem();

    static {
        for (int i = 0; i < MicroServiceConfig.getStateRouterThreadNum(); i++) {
            executorServiceRing.addItem(new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(1024),
                    THREAD_FACTORY, new ThreadPoolExecutor.AbortPolicy()));
        }
    }
    /**
     * With a bounded queue, ThreadPoolExecutor only adds threads beyond its one core thread once
     * 1024 tasks are waiting, so pooling usually runs one router at a time across all chains.
     */
    private static final ExecutorService POOL_ROUTER_THREAD_POOL = new ThreadPoolExecutor(1, 10, 0,
        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024), THREAD_FACTORY,
        new ThreadPoolExecutor.AbortPolicy());

    protected StateRouterChain() {

        // Initialize state routers
        List<StateRouter> stateRouters = new ArrayList<>();
        stateRouters.add(new OutlierTagStateRouter());
        this.initWithStateRouters(stateRouters);

        // Fixed delay means each five-second wait starts after the previous trigger returns; while
        // degradeStateRouter is on, nothing is queued and the last snapshot stays in use.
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

    /**
     * Each router gets the previous router's result and its own RouterCache looked up by name
     * (null if the map lacks it), so a router only sees what earlier routers kept; the surviving
     * BitList entries are then copied into a plain list.
     */
    public List<Invoker<T>> route(URL url, Invocation invocation) throws RpcException {
        AddrCache cache = this.cache.get();
        BitList<Invoker<T>> finalBitListInvokers = new BitList<Invoker<T>>(invokers, false);
        if (cache == null || cache.getCache() == null) {
            return finalBitListInvokers;
        }
        Map<String, RouterCache> cacheMap = cache.getCache();
        for (StateRouter stateRouter : stateRouters) {
            finalBitListInvokers = stateRouter.route(finalBitListInvokers, cacheMap.get(stateRouter.getName()), url, invocation);
        }
        final List<Invoker<T>> finalInvokers = new ArrayList<Invoker<T>>(finalBitListInvokers.size());
        Iterator<Invoker<T>> iter = finalBitListInvokers.iterator();
        while (iter.hasNext()) {
            finalInvokers.add(iter.next());
        }
        return finalInvokers;
    }

    /**
     * Copies the list so the caller's list is not reordered, then sorts it with
     * StateRouter.compareTo, which fixes the order route applies them in.
     */
    public void initWithStateRouters(List<StateRouter> builtinRouters) {
        this.stateRouters = new ArrayList<>(builtinRouters);
        sort();
    }

    private void sort() {
        Collections.sort(stateRouters);
    }

    private void loop(final boolean notify) {
        // Submit a loop task only if no other task of the same kind is still queued
        final Semaphore permit = notify ? loopPermitNotify : loopPermit;
        if (permit.tryAcquire()) {
            try {
                LOOP_THREAD_POOL.submit(new Runnable() {
                    @Override
                    public void run() {
                        permit.release();
                        buildCache(notify);
                    }
                });
            } catch (RejectedExecutionException e) {
                // If the permit stayed taken after a rejection, no later rebuild of this kind
                // could ever be submitted.
                permit.release();
                LOGGER.error("Failed to submit state router rebuild", e);
            }
        }
    }

    public void setInvokers(List<Invoker<T>> invokers) {
        if (invokers == null) {
            this.invokers = Collections.emptyList();
        } else {
            this.invokers = invokers;
        }
        for (StateRouter stateRouter: stateRouters) {
            stateRouter.notify(invokers);
        }
        // notify=true makes the rebuild re-pool every router for the new list instead of reusing
        // old caches.
        loop(true);
    }

    private void buildCache(final boolean notify) {
        // With no invokers the rebuild is skipped and any previous snapshot stays published.
        if (this.invokers == null || this.invokers.size() <= 0) {
            return;
        }
        final AddrCache origin = this.cache.get();
        // Copied so every pooling task sees the same list even if setInvokers replaces it
        // meanwhile.
        final List<Invoker<T>> copyInvokers = new ArrayList<Invoker<T>>(this.invokers);
        // One count per router, counted down in finally so await returns even when pooling throws;
        // with the constructor's single router the latch starts at 1.
        final CountDownLatch cdl = new CountDownLatch(stateRouters.size());
        final AddrCache newCache = new AddrCache();
        final AtomicBoolean poolSuccess = new AtomicBoolean(true);
        // pool state router info
        for (final StateRouter stateRouter : stateRouters) {
            POOL_ROUTER_THREAD_POOL.execute(new Runnable() {
                @Override
                public void run() {
                    RouterCache routerCache = null;
                    try {
                        routerCache = poolRouter(stateRouter, origin, copyInvokers, notify);
                        newCache.getCache().put(stateRouter.getName(), routerCache);
                    } catch (Throwable t) {
                        poolSuccess.set(false);
                        LOGGER.error("Failed to pool router: " + stateRouter.getName() + ", cause: ", t);
                    } finally {
                        cdl.countDown();
                    }
                }
            });
        }
        try {
            cdl.await();
        } catch (InterruptedException e) {
            LOGGER.error("build Cache meet InterruptedException", e);
        }

        // One failed router keeps the whole old snapshot, rather than publishing one that lacks
        // that router's cache.
        if (poolSuccess.get()) {
            this.cache.set(newCache);
        }
    }

    private RouterCache poolRouter(StateRouter router, AddrCache orign, List<Invoker<T>> invokers, boolean notify) {
        String routerName = router.getName();
        RouterCache routerCache = null;
        // Re-pools when the old snapshot lacks this router, when the router asks for it, or when
        // the invoker list changed; otherwise the previous RouterCache object is reused as is.
        if (isCacheMiss(orign, routerName) || router.shouldRePool() || notify) {
            routerCache = router.pool(invokers);
        } else {
            routerCache = orign.getCache().get(routerName);
            if (routerCache == null) {
                return new RouterCache();
            }
        }
        return routerCache;
    }

    private boolean isCacheMiss(AddrCache cache, String routerName) {
        // Any missing link, including a snapshot with no invoker list, counts as a miss.
        if (cache == null || cache.getCache() == null || cache.getInvokers() == null || cache.getCache().get(routerName) == null) {
            return true;
        }
        return false;
    }
}
