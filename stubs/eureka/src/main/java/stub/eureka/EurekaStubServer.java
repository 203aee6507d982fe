/*
 * Stand-in: a small local replacement of a Eureka server, answering the REST calls eureka-client 1.10 makes (JSON), on
 * 127.0.0.1, keeping its registry in memory:
 * POST apps/{app} (register), PUT apps/{app}/{id} (renew; 404 when unknown or when the client's lastDirtyTimestamp is newer
 * than the registered one, so the client registers again),
 * DELETE apps/{app}/{id} (cancel), PUT/DELETE apps/{app}/{id}/status (overridden status), GET apps/ (full registry),
 * GET apps/delta (an empty delta with the registry's hash code: a client out of step fetches the full registry),
 * GET apps/{app}. A lease not renewed within its duration (leaseInfo.durationInSecs, 90 s) is dropped.
 */
package stub.eureka;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class EurekaStubServer {

    private final ObjectMapper json = new ObjectMapper();
    /** APP -> instance id -> instance */
    private final Map<String, Map<String, ObjectNode>> apps = new ConcurrentHashMap<String, Map<String, ObjectNode>>();
    private final Map<String, Long> renewed = new ConcurrentHashMap<String, Long>();
    private HttpServer server;

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public EurekaStubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/eureka/", exchange -> {
            Object[] answer;
            try {
                answer = handle(exchange);
            } catch (Exception e) {
                answer = new Object[]{500, String.valueOf(e)};
            }
            byte[] body = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return this;
    }

    /** the service URL clients use: http://127.0.0.1:port/eureka/ */
    public String getServiceUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/eureka/";
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** "ipAddr:port" of the UP instances of an application */
    public List<String> instances(String app) {
        List<String> result = new ArrayList<String>();
        Map<String, ObjectNode> instances = live(app.toUpperCase());
        for (ObjectNode instance : instances.values()) {
            if ("UP".equals(instance.path("status").asText())) {
                result.add(instance.path("ipAddr").asText() + ":" + instance.path("port").path("$").asText());
            }
        }
        return result;
    }

    private Object[] handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/eureka/".length()).split("/");
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getQuery();
        if (!"apps".equals(path[0])) {
            return new Object[]{404, ""};
        }
        if (path.length == 1 && "GET".equals(method)) {
            // The registry is built afresh on every GET, so changes show at once, unlike Eureka's
            // server, which serves it from a cache refreshed every 30 seconds by default.
            return new Object[]{200, json.writeValueAsString(registry(false))};
        }
        if (path.length == 2 && "delta".equals(path[1])) {
            return new Object[]{200, json.writeValueAsString(registry(true))};
        }
        String app = path[1].toUpperCase();
        if (path.length == 2 && "POST".equals(method)) {
            ObjectNode instance = (ObjectNode) json.readTree(read(exchange)).path("instance");
            String id = instance.hasNonNull("instanceId") ? instance.get("instanceId").asText() : instance.path("hostName").asText();
            instance.put("lastUpdatedTimestamp", String.valueOf(System.currentTimeMillis()));
            instance.put("actionType", "ADDED");
            apps.computeIfAbsent(app, a -> new ConcurrentHashMap<String, ObjectNode>()).put(id, instance);
            renewed.put(app + "/" + id, System.currentTimeMillis());
            return new Object[]{204, ""};
        }
        // An unknown application gets 200 with an empty instance list here, where Eureka's server
        // answers 404.
        if (path.length == 2) {
            ObjectNode application = json.createObjectNode();
            application.set("application", application(app, live(app)));
            return new Object[]{200, json.writeValueAsString(application)};
        }
        ObjectNode instance = live(app).get(path[2]);
        if (instance == null) {
            return new Object[]{404, ""};
        }
        if (path.length == 3 && "PUT".equals(method)) {
            // a client whose instance changed after what it registered (a newer lastDirtyTimestamp) registers again
            String dirty = parameter(query, "lastDirtyTimestamp");
            if (dirty != null && Long.parseLong(dirty) > instance.path("lastDirtyTimestamp").asLong()) {
                return new Object[]{404, ""};
            }
            renewed.put(app + "/" + path[2], System.currentTimeMillis());
        } else if (path.length == 3 && "DELETE".equals(method)) {
            apps.get(app).remove(path[2]);
        } else if (path.length == 4 && "status".equals(path[3])) {
            // DELETE ignores any value parameter and leaves the status as it was, while Eureka's
            // server sets the status to that value, or UNKNOWN when it is absent.
            String value = "PUT".equals(method) ? parameter(query, "value") : "UNKNOWN";
            instance.put("overriddenStatus", value);
            if (!"UNKNOWN".equals(value)) {
                instance.put("status", value);
            }
            instance.put("lastUpdatedTimestamp", String.valueOf(System.currentTimeMillis()));
        } else if (path.length == 3 && "GET".equals(method)) {
            ObjectNode answer = json.createObjectNode();
            answer.set("instance", instance);
            return new Object[]{200, json.writeValueAsString(answer)};
        }
        return new Object[]{200, ""};
    }

    private ObjectNode registry(boolean delta) {
        ObjectNode applications = json.createObjectNode();
        Map<String, Integer> statuses = new TreeMap<String, Integer>();
        ArrayNode list = applications.putArray("application");
        for (String app : apps.keySet()) {
            Map<String, ObjectNode> instances = live(app);
            for (ObjectNode instance : instances.values()) {
                statuses.merge(instance.path("status").asText(), 1, Integer::sum);
            }
            if (!delta && !instances.isEmpty()) {
                list.add(application(app, instances));
            }
        }
        StringBuilder hash = new StringBuilder();
        for (Map.Entry<String, Integer> status : statuses.entrySet()) {
            hash.append(status.getKey()).append('_').append(status.getValue()).append('_');
        }
        applications.put("versions__delta", "1");
        applications.put("apps__hashcode", hash.toString());
        ObjectNode root = json.createObjectNode();
        root.set("applications", applications);
        return root;
    }

    private ObjectNode application(String app, Map<String, ObjectNode> instances) {
        ObjectNode application = json.createObjectNode();
        application.put("name", app);
        application.putArray("instance").addAll(new ArrayList<JsonNode>(instances.values()));
        return application;
    }

    /** the instances of an application whose lease has not run out (expired ones are dropped) */
    private Map<String, ObjectNode> live(String app) {
        // Expired leases are dropped only when an application is read, with no timer and no
        // self-preservation, unlike Eureka's server, which evicts on a periodic task and can pause
        // eviction in self-preservation mode.
        Map<String, ObjectNode> instances = apps.getOrDefault(app, new ConcurrentHashMap<String, ObjectNode>());
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, ObjectNode>> i = instances.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, ObjectNode> entry = i.next();
            long duration = entry.getValue().path("leaseInfo").path("durationInSecs").asLong(90) * 1000;
            if (now - renewed.getOrDefault(app + "/" + entry.getKey(), now) > duration) {
                i.remove();
            }
        }
        return instances;
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
