package stub.athena.services;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the document centre (DMC) as 010_athena calls it: files kept in memory under
 * /api/dmc/v2/file/{bucket}/upload?name= (body = the bytes; answers {"id"}), download/{id},
 * preview/{id}, cover/{id} (replaces the bytes), delete/{id}, share/{id} (answers {"url"}).
 * Previews are links anyone may open; any other call without a digi-middleware-auth-user header is refused.
 */
public class DmcServer extends JsonServer {
    private static final String BASE = "/api/dmc/v2/file/";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    @Override
    protected void routes() {
        route(BASE, ex -> {
            // {bucket}/{action}[/{id}]
            String[] parts = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
            String action = parts.length > 1 ? parts[1] : "";
            if (!"preview".equals(action) && ex.getRequestHeaders().getFirst("digi-middleware-auth-user") == null) {
                send(ex, 401, obj("errorMessage", "no user token"));
                return;
            }
            String id = parts.length > 2 ? parts[2] : null;
            switch (action) {
                case "upload" -> {
                    String newId = UUID.randomUUID().toString();
                    put(newId, ex);
                    send(ex, 200, obj("id", newId));
                }
                case "cover" -> {
                    put(id, ex);
                    send(ex, 200, obj("id", id));
                }
                case "download", "preview" -> {
                    byte[] bytes = files.get(String.valueOf(id));
                    if (bytes == null) {
                        send(ex, 404, obj("errorMessage", "no file " + id));
                        return;
                    }
                    ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, bytes.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(bytes);
                    }
                }
                case "delete" -> send(ex, 200, obj("deleted", files.remove(String.valueOf(id)) != null));
                case "share" -> send(ex, files.containsKey(String.valueOf(id)) ? 200 : 404,
                        obj("url", "http://127.0.0.1:" + getPort() + BASE + parts[0] + "/preview/" + id));
                default -> send(ex, 404, obj("errorMessage", "unknown action " + action));
            }
        });
    }

    private void put(String id, HttpExchange ex) throws IOException {
        files.put(id, ex.getRequestBody().readAllBytes());
        String name = query(ex).get("name");
        if (name != null) {
            names.put(id, name);
        }
    }

    /** Stores a file directly, as upload does; answers its id. */
    public String upload(String name, byte[] bytes) {
        String id = UUID.randomUUID().toString();
        files.put(id, bytes);
        names.put(id, name);
        return id;
    }

    public byte[] file(String id) {
        return files.get(id);
    }
}
