package com.navercorp.pinpoint.plugin.micro.service.commands.httpserver;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one embedded JDK HTTP server per requested port and mounts each MicroServiceHandler on a
 * path named after its command. start launches a daemon thread that creates the server, mounts
 * queued handlers with a ParameterFilter, runs requests on one worker thread and writes the port
 * file, moving to the next port after bind or IO failures until the retry limit. addHandler queues
 * handlers until the server exists and mounts them directly afterwards. Both sides lock
 * handlerList, so each handler is mounted once, whether it arrives before or after creation.
 */
public class SimpleMicroServiceHttpServer {

    /**
     * Keyed by the port passed to getInstance, not the port finally bound, so after a retry the
     * key and getPort differ.
     */
    private static final Map<Integer, SimpleMicroServiceHttpServer> INSTANCES = new HashMap<Integer, SimpleMicroServiceHttpServer>();
    private static final int BACK_LOG = 5;
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    private volatile int port;
    private volatile String hostname;

    static {
        // Set in the static initializer so the JDK server's 30-second request and response limits
        // are in place before any server is created.
        System.setProperty( "sun.net.httpserver.maxReqTime", 30+"" );
        System.setProperty("sun.net.httpserver.maxRspTime", 30+"");
    }

    /**
     * Raised once per failed attempt; with maxRetryTimes 5 the loop tries at most 6 ports, p
     * through p+5.
     */
    private volatile int retryTimes = 0;
    private int maxRetryTimes = 5;
    private boolean started = false;
    private HttpServer httpServer = null;
    private List<MicroServiceHandler> handlerList = new ArrayList<MicroServiceHandler>();
    private SimpleMicroServiceHttpServer(String hostname,int port) {
        this.port = port;
        this.hostname = hostname;
    }
    /**
     * Repeated calls do nothing once started is set, which happens when the thread launches,
     * before binding, so isStarted does not mean the server is listening.
     */
    public synchronized void start() {
        try {
            if (started) {
                return;
            }
            final HttpServerProvider provider = HttpServerProvider.provider();
            startHttpServerAsync(provider);
            // Cleanup and renewal run on the calling thread whatever the bind outcome, possibly
            // while the server thread is still binding.
            PortSupport.deletePhantomFiles();
            PortSupport.startPortFileRenewal();
            started = true;
            LOGGER.info("micro service http server start port:{}", port);
        } catch (Exception e) {
            LOGGER.warn("micro service http server meet Exception " + e.getMessage());
        }
    }

    private void startHttpServerAsync(final HttpServerProvider provider ){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // on failure, retry on the next port until maxRetryTimes is exceeded
                while (retryTimes <= maxRetryTimes) {
                    try {
                        synchronized (handlerList) {
                            // Binding happens here, so a port in use fails before httpServer is
                            // assigned and leaves the previous value in place.
                            httpServer = provider.createHttpServer(new InetSocketAddress(hostname, port), BACK_LOG);
                            for (MicroServiceHandler handler : handlerList) {
                                HttpContext context = httpServer.createContext("/" + handler.getCommand(), handler);
                                context.getFilters().add(new ParameterFilter());
                            }
                        }
                        // One worker with an unbounded queue handles requests one at a time, in
                        // arrival order.
                        httpServer.setExecutor(new ThreadPoolExecutor(1,
                                1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                                new PinpointThreadFactory("micro-service-http-server",true)));
                        httpServer.start();
                        // The port file is written only after a successful start and holds the
                        // port actually bound.
                        PortSupport.writePortFile(port + "");
                        return;
                    }catch (BindException e){
                        LOGGER.warn("micro service http server meet Exception " + e.getMessage() +
                                " start retry retryTimes:" + retryTimes +
                                " MaxRetryTimes: "+ maxRetryTimes);
                        // Both catches retry in the same way, and port is shared, so getPort shows
                        // the last port tried.
                        retryTimes++;
                        port++;
                    }catch (IOException e) {
                        LOGGER.warn("micro service http server meet Exception " + e.getMessage() +
                                " start retry retryTimes:" + retryTimes +
                                " MaxRetryTimes: "+ maxRetryTimes);
                        retryTimes++;
                        port++;
                    }
                }
                // After the limit there is no server and no port file, and the caller of start
                // gets no exception.
                LOGGER.warn("micro service http server start error retryTime over MaxRetryTimes: "+ maxRetryTimes);
            }
        });
        // A daemon thread does not keep the JVM alive while it is still retrying.
        thread.setDaemon( true );
        thread.start();
    }
    public void addHandler(MicroServiceHandler handler) {
        synchronized (handlerList) {
            if (httpServer == null) {
                handlerList.add(handler);
                return;
            }
            HttpContext context = httpServer.createContext("/" + handler.getCommand(), handler);
            context.getFilters().add(new ParameterFilter());
        }
    }
    /**
     * An existing instance for the port is returned even if the hostname differs; the hostname
     * matters only on first creation.
     */
    public static synchronized SimpleMicroServiceHttpServer getInstance(String hostname,int port) {
        SimpleMicroServiceHttpServer httpServer = INSTANCES.get(port);
        if (null != httpServer) {
            return httpServer;
        }
        httpServer = new SimpleMicroServiceHttpServer(hostname,port);
        INSTANCES.put(port, httpServer);
        return httpServer;
    }
    public static synchronized SimpleMicroServiceHttpServer getInstance(int port) {
        return getInstance("127.0.0.1",port);
    }

    public int getPort() {
        return port;
    }

    public boolean isStarted() {
        return started;
    }
}
