package stub.athena.services;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the operation platform that 010_athena copies platform presets from (business
 * types, standard parameters, targets, product lines, templates). POST /system/{kind} stores the
 * body as a row of that kind; GET /system/{kind}/all and /system/{kind}/list?pageNum&pageSize
 * answer the stored rows as {"rows":[...],"total":n}.
 */
public class OperatePlatformServer extends JsonServer {

    private final Map<String, List<JSONObject>> rows = new ConcurrentHashMap<>();

    @Override
    protected void routes() {
        route("/system/", ex -> {
            String[] parts = ex.getRequestURI().getPath().substring("/system/".length()).split("/");
            List<JSONObject> kind = rows.computeIfAbsent(parts[0], k -> new CopyOnWriteArrayList<>());
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject row = body(ex);
                kind.add(row);
                send(ex, 200, obj("code", 200, "data", row));
                return;
            }
            Map<String, String> q = query(ex);
            int pageSize = Integer.parseInt(q.getOrDefault("pageSize", String.valueOf(Math.max(kind.size(), 1))));
            int pageNum = Integer.parseInt(q.getOrDefault("pageNum", "1"));
            int from = Math.min((pageNum - 1) * pageSize, kind.size());
            send(ex, 200, obj("code", 200, "rows", kind.subList(from, Math.min(from + pageSize, kind.size())), "total", kind.size()));
        });
    }
}
