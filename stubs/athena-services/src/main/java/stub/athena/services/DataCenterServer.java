/*
 * Keeps dictionaries and systems in memory for the server's life, with one id counter shared by
 * both stores.
 */
package stub.athena.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the data centre's standard dictionaries and systems: POST adds one (an id is given
 * where none is set), the list calls filter and page them as the request says and answer
 * {"status":200,"response":{"totalCount","pageNum","pageSize","lists"}}.
 */
public class DataCenterServer extends JsonServer {
    private static final String BASE = "/api/datacenter";

    private final List<JSONObject> dicts = new CopyOnWriteArrayList<>();
    private final List<JSONObject> systems = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();

    @Override
    protected void routes() {
        route(BASE + "/dict/management", ex -> reply(ex, add(dicts, body(ex))));
        route(BASE + "/system/info", ex -> reply(ex, add(systems, body(ex))));
        route(BASE + "/dict/management/list", ex -> {
            JSONObject req = body(ex);
            Predicate<JSONObject> match = d -> contains(req.getString("name"), d.getString("name"))
                    && equal(req.get("enName"), d.get("enName")) && equal(req.get("udid"), d.get("udid"))
                    && equal(req.get("state"), d.get("state")) && equal(req.get("invisible"), d.get("invisible"))
                    && equal(req.get("tenantId"), d.get("tenantId"))
                    && in(req.getJSONArray("idList"), d.get("id")) && in(req.getJSONArray("systemIdList"), d.get("systemId"));
            reply(ex, page(req, dicts.stream().filter(match).collect(Collectors.toList())));
        });
        route(BASE + "/system/info/list", ex -> {
            JSONObject req = body(ex);
            reply(ex, page(req, systems.stream().filter(s -> equal(req.get("tenantId"), s.get("tenantId"))).collect(Collectors.toList())));
        });
    }

    private JSONObject add(List<JSONObject> store, JSONObject item) {
        if (item.get("id") == null) {
            item.put("id", ids.incrementAndGet());
        }
        store.add(item);
        return item;
    }

    private static boolean contains(String wanted, String actual) {
        return wanted == null || wanted.isEmpty() || (actual != null && actual.contains(wanted));
    }

    /**
     * A filter left out (null or empty) matches everything; values compare as text.
     */
    private static boolean equal(Object wanted, Object actual) {
        return wanted == null || "".equals(wanted) || Objects.equals(String.valueOf(wanted), String.valueOf(actual));
    }

    private static boolean in(JSONArray wanted, Object actual) {
        if (wanted == null || wanted.isEmpty()) {
            return true;
        }
        Collection<String> texts = wanted.stream().map(String::valueOf).collect(Collectors.toList());
        return texts.contains(String.valueOf(actual));
    }

    /**
     * A pageNum below 1 becomes 1, and a missing or non-positive pageSize becomes 10; pageNum 3
     * with pageSize 10 skips 20 matches and returns at most 10, while totalCount counts every
     * match.
     */
    private static JSONObject page(JSONObject req, List<JSONObject> all) {
        long pageNum = Math.max(1, req.getLongValue("pageNum"));
        long pageSize = req.getLongValue("pageSize") > 0 ? req.getLongValue("pageSize") : 10;
        JSONObject out = new JSONObject();
        out.put("totalCount", all.size());
        out.put("pageNum", pageNum);
        out.put("pageSize", pageSize);
        out.put("lists", all.stream().skip((pageNum - 1) * pageSize).limit(pageSize).collect(Collectors.toList()));
        return out;
    }
}
