/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): graceful shutdown between Spring Cloud nodes. A provider
 * remembers the addresses of the gateways / callers that sent it requests; going offline it tells each of them,
 * through that node's local command server (GET /health?action=offline&serverIp=<this node>), to stop routing to
 * it. A node told so keeps the provider in offlineServerIp for profiler.micro.service.shutdown.server.time ms.
 */
package com.navercorp.pinpoint.bootstrap.microservice.shutdown.sc;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class SpringCloudGracefulShutdown {

    /** provider ip -> when it said it goes offline */
    public static final ConcurrentMap<String, Long> offlineServerIp = new ConcurrentHashMap<String, Long>();

    private static final Set<String> REMOTE_IPS = ConcurrentHashMap.newKeySet();

    private SpringCloudGracefulShutdown() {
    }

    public static void addRemoteIp(String ip) {
        if (ip != null && !ip.isEmpty() && REMOTE_IPS.size() < 1000) {
            REMOTE_IPS.add(ip);
        }
    }

    public static boolean isOffline(String host) {
        Long time = host == null ? null : offlineServerIp.get(host);
        if (time == null) {
            return false;
        }
        if (time + MicroServiceConfig.getShutDownTime() < System.currentTimeMillis()) {
            offlineServerIp.remove(host, time);
            return false;
        }
        return true;
    }

    /** tells every remembered caller that this node goes offline; answers one "ip:result" per caller */
    public static String gracefulShutdown() {
        int port = MicroServiceSettings.getInt("profiler.micro.service.http.server.port", 54199);
        StringBuilder result = new StringBuilder();
        for (String ip : REMOTE_IPS) {
            String outcome;
            try {
                URL url = new URL("http://" + ip + ":" + port + "/" + MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_HEALTH
                        + "?action=offline&serverIp=" + URLEncoder.encode(NetworkUtils.getHostIp(), "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(1000);
                int code = connection.getResponseCode();
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    while (in != null && in.read() >= 0) {
                        // drain
                    }
                }
                outcome = String.valueOf(code);
            } catch (Exception e) {
                outcome = "FAIL " + e.getMessage();
            }
            result.append(ip).append(':').append(outcome).append(';');
        }
        return result.length() == 0 ? "no remote caller" : result.toString();
    }
}
