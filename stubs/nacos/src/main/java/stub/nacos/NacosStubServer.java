/*
 * Stand-in: a small local replacement of a Nacos 1.x server (not packaged for Debian, not in-process from Maven Central).
 * It answers the HTTP calls nacos-client 1.4 makes, on 127.0.0.1, keeping its state in memory:
 * naming  - POST/PUT/DELETE /nacos/v1/ns/instance, GET /nacos/v1/ns/instance/list, PUT /nacos/v1/ns/instance/beat,
 *           GET /nacos/v1/ns/operator/metrics, GET /nacos/v1/ns/service/list;
 * config  - GET/POST/DELETE /nacos/v1/cs/configs, POST /nacos/v1/cs/configs/listener (long polling on MD5s).
 * Ephemeral instances turn unhealthy 15 s after their last beat and are dropped after 30 s, as on the real server.
 */
package stub.nacos;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NacosStubServer {

    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";
    private static final String PUBLIC = "public";
    private static final long UNHEALTHY_MS = 15000;
    private static final long EXPIRE_MS = 30000;

    private final ObjectMapper json = new ObjectMapper();
    /** namespace|group@@service -> ip#port#cluster -> instance */
    private final Map<String, Map<String, Map<String, Object>>> services = new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();
    /** dataId|group|tenant -> content */
    private final Map<String, String> configs = new ConcurrentHashMap<String, String>();
    private HttpServer server;

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public NacosStubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/nacos/v1/", exchange -> {
            try {
                respond(exchange, handle(exchange));
            } catch (Exception e) {
                respond(exchange, new Object[]{500, String.valueOf(e)});
            }
        });
        server.start();
        return this;
    }

    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** "ip:port" of the healthy instances of a service (group@@service, or service in DEFAULT_GROUP) in the public namespace. */
    public List<String> instances(String service) {
        List<String> result = new ArrayList<String>();
        for (Map<String, Object> instance : hosts(PUBLIC, grouped(service), "", true)) {
            result.add(instance.get("ip") + ":" + instance.get("port"));
        }
        return result;
    }

    /** Publishes a configuration, as the console or the open API would; listeners waiting on it answer at once. */
    public synchronized void publishConfig(String dataId, String group, String content) {
        configs.put(dataId + "|" + group + "|", content);
        notifyAll();
    }

    private Object[] handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/nacos/v1".length());
        String method = exchange.getRequestMethod();
        Map<String, String> p = params(exchange);
        String namespace = firstNonNull(p.get("namespaceId"), PUBLIC);
        if (path.equals("/ns/instance")) {
            String service = grouped(p.get("serviceName"), p.get("groupName"));
            if ("DELETE".equals(method)) {
                Map<String, Map<String, Object>> hosts = services.get(namespace + "|" + service);
                if (hosts != null) {
                    hosts.remove(key(p.get("ip"), p.get("port"), p.get("clusterName")));
                }
            } else {
                register(namespace, service, p);
            }
            return new Object[]{200, "ok"};
        }
        if (path.equals("/ns/instance/list")) {
            String service = grouped(p.get("serviceName"), p.get("groupName"));
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("name", service);
            info.put("groupName", service.substring(0, service.indexOf("@@")));
            info.put("clusters", p.getOrDefault("clusters", ""));
            info.put("cacheMillis", 1000);
            info.put("hosts", hosts(namespace, service, p.getOrDefault("clusters", ""), Boolean.parseBoolean(p.get("healthyOnly"))));
            info.put("lastRefTime", System.currentTimeMillis());
            info.put("checksum", "");
            info.put("allIPs", false);
            info.put("reachProtectionThreshold", false);
            info.put("valid", true);
            return new Object[]{200, json.writeValueAsString(info)};
        }
        if (path.equals("/ns/instance/beat")) {
            Map<String, Object> beat = p.containsKey("beat") ? json.readValue(p.get("beat"), Map.class) : new HashMap<String, Object>();
            String service = grouped(p.getOrDefault("serviceName", (String) beat.get("serviceName")), null);
            String ip = p.getOrDefault("ip", (String) beat.get("ip"));
            String port = p.getOrDefault("port", String.valueOf(beat.get("port")));
            String cluster = p.getOrDefault("clusterName", (String) beat.get("cluster"));
            Map<String, Map<String, Object>> hosts = services.get(namespace + "|" + service);
            Map<String, Object> instance = hosts == null ? null : hosts.get(key(ip, port, cluster));
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("clientBeatInterval", 5000);
            answer.put("lightBeatEnabled", true);
            if (instance == null) {
                answer.put("code", 20404);
            } else {
                instance.put("lastBeat", System.currentTimeMillis());
                answer.put("code", 10200);
            }
            return new Object[]{200, json.writeValueAsString(answer)};
        }
        if (path.equals("/ns/operator/metrics")) {
            return new Object[]{200, "{\"status\":\"UP\"}"};
        }
        if (path.equals("/ns/service/list")) {
            String prefix = namespace + "|" + p.getOrDefault("groupName", DEFAULT_GROUP) + "@@";
            List<String> names = new ArrayList<String>();
            for (String service : services.keySet()) {
                if (service.startsWith(prefix)) {
                    names.add(service.substring(prefix.length()));
                }
            }
            return new Object[]{200, "{\"count\":" + names.size() + ",\"doms\":" + json.writeValueAsString(names) + "}"};
        }
        if (path.equals("/cs/configs")) {
            String key = p.get("dataId") + "|" + p.getOrDefault("group", DEFAULT_GROUP) + "|" + p.getOrDefault("tenant", "");
            if ("GET".equals(method)) {
                String content = configs.get(key);
                return content == null ? new Object[]{404, "config data not exist"} : new Object[]{200, content};
            }
            synchronized (this) {
                if ("DELETE".equals(method)) {
                    configs.remove(key);
                } else {
                    configs.put(key, p.get("content"));
                }
                notifyAll();
            }
            return new Object[]{200, "true"};
        }
        if (path.equals("/cs/configs/listener")) {
            long timeout = Long.parseLong(firstNonNull(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout"), "30000"));
            boolean noHangup = "true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
            return new Object[]{200, listen(p.getOrDefault("Listening-Configs", ""), noHangup ? 0 : timeout - 500)};
        }
        return new Object[]{404, "no such api " + method + " " + path};
    }

    private void register(String namespace, String service, Map<String, String> p) throws IOException {
        Map<String, Object> instance = new LinkedHashMap<String, Object>();
        String cluster = firstNonNull(p.get("clusterName"), "DEFAULT");
        instance.put("instanceId", p.get("ip") + "#" + p.get("port") + "#" + cluster + "#" + service);
        instance.put("ip", p.get("ip"));
        instance.put("port", Integer.parseInt(p.get("port")));
        instance.put("weight", Double.parseDouble(firstNonNull(p.get("weight"), "1.0")));
        instance.put("healthy", !"false".equals(p.get("healthy")));
        instance.put("enabled", !"false".equals(firstNonNull(p.get("enable"), p.get("enabled"))));
        instance.put("ephemeral", !"false".equals(p.get("ephemeral")));
        instance.put("clusterName", cluster);
        instance.put("serviceName", service);
        instance.put("metadata", p.get("metadata") == null || p.get("metadata").isEmpty()
                ? new HashMap<String, String>() : json.readValue(p.get("metadata"), Map.class));
        instance.put("lastBeat", System.currentTimeMillis());
        services.computeIfAbsent(namespace + "|" + service, k -> new ConcurrentHashMap<String, Map<String, Object>>())
                .put(key(p.get("ip"), p.get("port"), cluster), instance);
    }

    private List<Map<String, Object>> hosts(String namespace, String service, String clusters, boolean healthyOnly) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Map<String, Map<String, Object>> hosts = services.get(namespace + "|" + service);
        if (hosts == null) {
            return result;
        }
        List<String> wanted = clusters.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(clusters.split(","));
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Map<String, Object>> entry : hosts.entrySet()) {
            Map<String, Object> instance = new LinkedHashMap<String, Object>(entry.getValue());
            long silent = now - (Long) instance.remove("lastBeat");
            boolean ephemeral = (Boolean) instance.get("ephemeral");
            if (ephemeral && silent > EXPIRE_MS) {
                hosts.remove(entry.getKey());
                continue;
            }
            if (ephemeral && silent > UNHEALTHY_MS) {
                instance.put("healthy", false);
            }
            boolean usable = (Boolean) instance.get("healthy") && (Boolean) instance.get("enabled");
            if ((wanted.isEmpty() || wanted.contains(instance.get("clusterName"))) && (usable || !healthyOnly)) {
                result.add(instance);
            }
        }
        return result;
    }

    /** Answers the changed keys among dataId^2group^2md5[^2tenant]^1 lines, waiting up to waitMs for a change. */
    private synchronized String listen(String listening, long waitMs) throws Exception {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            StringBuilder changed = new StringBuilder();
            for (String line : listening.split("\u0001")) {
                String[] item = line.split("\u0002", -1);
                if (item.length < 3) {
                    continue;
                }
                String tenant = item.length > 3 ? item[3] : "";
                String content = configs.get(item[0] + "|" + item[1] + "|" + tenant);
                if (!md5(content).equals(item[2])) {
                    changed.append(item[0]).append('\u0002').append(item[1]);
                    changed.append(tenant.isEmpty() ? "" : "\u0002" + tenant).append('\u0001');
                }
            }
            long left = end - System.currentTimeMillis();
            if (changed.length() > 0 || left <= 0) {
                return URLEncoder.encode(changed.toString(), "UTF-8");
            }
            wait(left);
        }
    }

    private static String md5(String content) throws Exception {
        if (content == null) {
            return "";
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String grouped(String service, String group) {
        if (service.contains("@@")) {
            return service;
        }
        return (group == null || group.isEmpty() ? DEFAULT_GROUP : group) + "@@" + service;
    }

    private static String grouped(String service) {
        return grouped(service, null);
    }

    private static String key(String ip, String port, String cluster) {
        return ip + "#" + port + "#" + firstNonNull(cluster, "DEFAULT");
    }

    private static String firstNonNull(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                body.write(b, 0, n);
            }
        }
        parse(body.toString("UTF-8"), params);
        return params;
    }

    private static void parse(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void respond(HttpExchange exchange, Object[] answer) throws IOException {
        byte[] body = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders((Integer) answer[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
