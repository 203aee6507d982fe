/*
 * Stand-in: a small local replacement of an Elasticsearch server (no registry serves the server itself). It keeps
 * documents in memory and answers the REST calls the low-level client tests make: PUT|POST /{index}/_doc/{id}
 * (index a document) and GET|POST /{indices}/_search with no query or a wildcard query ('*' and '?') on one field.
 * Start: java -cp <jar and jackson> stub.elasticsearch.ElasticsearchStubServer [port]   (127.0.0.1, default 9200)
 */
package stub.elasticsearch;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class ElasticsearchStubServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Map<String, JsonNode>> indices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ElasticsearchStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        JsonNode body;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            body = bytes.length == 0 ? null : MAPPER.readTree(bytes);
        }
        ObjectNode answer = MAPPER.createObjectNode();
        int status = 200;
        // A document POSTed without an id gets 400 here, where Elasticsearch generates one; the
        // answer also lacks Elasticsearch's _version and _shards.
        if (path.length == 3 && path[1].equals("_doc") && (method.equals("PUT") || method.equals("POST")) && body != null) {
            boolean created = indices.computeIfAbsent(path[0], k -> new ConcurrentHashMap<>()).put(path[2], body) == null;
            answer.put("_index", path[0]).put("_id", path[2]).put("result", created ? "created" : "updated");
            status = created ? 201 : 200;
        } else if (path.length == 2 && path[1].equals("_search")) {
            // Every matching document goes into the hits, with no size limit, _score or sort,
            // unlike Elasticsearch, which returns 10 hits by default.
            List<ObjectNode> hits = new ArrayList<>();
            for (String index : path[0].split(",")) {
                Map<String, JsonNode> docs = indices.get(index);
                if (docs == null) {
                    status = 404;
                    answer.putObject("error").put("type", "index_not_found_exception").put("index", index);
                    break;
                }
                for (Map.Entry<String, JsonNode> doc : docs.entrySet()) {
                    if (matches(body == null ? null : body.get("query"), doc.getValue())) {
                        ObjectNode hit = MAPPER.createObjectNode().put("_index", index).put("_id", doc.getKey());
                        hit.set("_source", doc.getValue());
                        hits.add(hit);
                    }
                }
            }
            if (status == 200) {
                ObjectNode outer = answer.putObject("hits");
                outer.putObject("total").put("value", hits.size()).put("relation", "eq");
                ArrayNode array = outer.putArray("hits");
                hits.forEach(array::add);
            }
        } else {
            status = 400;
            answer.putObject("error").put("type", "illegal_argument_exception").put("reason", method + " " + exchange.getRequestURI());
        }
        if (status >= 400) {
            answer.put("status", status);
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** no query, or a wildcard on one field; the pattern as a string or {"value": ...} */
    private static boolean matches(JsonNode query, JsonNode doc) {
        if (query == null) {
            return true;
        }
        JsonNode clause = query.get("wildcard");
        if (clause == null || !clause.fieldNames().hasNext()) {
            // Any query other than a wildcard matches nothing here, whereas Elasticsearch runs
            // other query types or rejects unknown ones.
            return false;
        }
        String field = clause.fieldNames().next();
        JsonNode pattern = clause.get(field).isObject() ? clause.get(field).get("value") : clause.get(field);
        JsonNode value = doc.get(field);
        if (pattern == null || value == null) {
            return false;
        }
        // The pattern must match the whole stored value as text, while Elasticsearch matches a
        // text field's analysed terms.
        return Pattern.matches(globToRegex(pattern.asText()), value.asText());
    }

    private static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchStubServer server = new ElasticsearchStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
