package stub.athena.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform services 010_athena's serversource area asks, all answering
 * {"code":0,"data":...} from what was recorded here (POSTs or the methods below):
 * the EAI service registry (/api/eai/v1/register), the authorization centre CAC (grants of goods to
 * tenants and users, /api/cac/v4), the goods centre GMC (goods of applications and their modules,
 * /api/cloudgoods, answering success/code 200), the organisation centre EOC (employees and their departments,
 * /api/eoc/v2), the UIBot page reform and preview (/api/uibot/page) and the developer platform's AI
 * hooks (/dptai/api/ai/hooks/generate: hooks named after the words of the question).
 */
public class PlatformServer extends JsonServer {
    /** Registered products: {name, version}. */
    private final List<JSONObject> registry = new CopyOnWriteArrayList<>();
    /** Grants: {tenantId, goodsCode, userId (null = every user), name, appType, expiredTime}. */
    private final List<JSONObject> grants = new CopyOnWriteArrayList<>();
    /** Employees by user id: {id, userId, deptId, deptName}. */
    private final Map<String, JSONObject> employees = new ConcurrentHashMap<>();
    /** GMC goods by sysId (the application code): the creation request and its "modules". */
    private final Map<String, JSONObject> goods = new ConcurrentHashMap<>();
    /** Reformed pages by key. */
    private final Map<String, JSONObject> pages = new ConcurrentHashMap<>();

    @Override
    protected void routes() {
        route("/api/eai/v1/register/query", ex -> {
            Map<String, String> q = query(ex);
            String version = q.getOrDefault("version", "");
            ok(ex, registry.stream().filter(r -> q.get("prodName") == null || q.get("prodName").equals(r.getString("name")))
                    .filter(r -> version.isEmpty() || version.equals(r.getString("version"))).collect(Collectors.toList()));
        });
        route("/api/eai/v1/register", ex -> {
            JSONObject entry = body(ex);
            ok(ex, register(entry.getString("name"), entry.getString("version")));
        });
        route("/api/cac/v4/authorizations/user/goods/check", ex -> {
            Map<String, String> q = query(ex);
            ok(ex, grants.stream().anyMatch(g -> g.getString("goodsCode").equals(q.get("goodsCode")) && g.getString("tenantId").equals(q.get("tenantId"))
                    && (g.getString("userId") == null || g.getString("userId").equals(q.get("userId")))));
        });
        route("/api/cac/v4/authorizations/tenant/goods", ex -> {
            Map<String, String> q = query(ex);
            ok(ex, grants.stream().filter(g -> g.getString("goodsCode").equals(q.get("goodsCode")) && g.getString("tenantId").equals(q.get("tenantId")))
                    .findFirst().orElse(null));
        });
        route("/api/cac/v4/authorizations/current/tenant/goods", ex -> {
            String tenantId = query(ex).get("tenantId");
            ok(ex, grants.stream().filter(g -> tenantId == null || tenantId.equals(g.getString("tenantId")))
                    .map(g -> obj("code", g.getString("goodsCode"), "name", g.getString("name"), "appType", g.getInteger("appType"), "expiredTime", g.getString("expiredTime")))
                    .distinct().collect(Collectors.toList()));
        });
        route("/api/cac/v4/goods/tenants", ex -> {
            String goodsCode = query(ex).get("goodsCode");
            ok(ex, grants.stream().filter(g -> g.getString("goodsCode").equals(goodsCode)).map(g -> g.getString("tenantId")).distinct()
                    .map(t -> obj("tenantId", t, "tenantName", t)).collect(Collectors.toList()));
        });
        route("/api/cac/v4/authorizations", ex -> {
            JSONObject grant = body(ex);
            grants.add(grant);
            ok(ex, grant);
        });
        // the goods centre GMC: the good made for an application (by sysId) and its modules
        route("/api/cloudgoods/auto/deploy", ex -> {
            JSONObject good = body(ex);
            goods.put(good.getString("sysId"), good);
            send(ex, 200, obj("success", true, "data", good.getString("sysId")));
        });
        route("/api/cloudgoods/modules", ex -> {
            JSONObject param = body(ex);
            JSONObject good = goods.get(param.getString("code"));
            if (good == null) {
                send(ex, 200, obj("code", 404, "message", "no good " + param.getString("code")));
                return;
            }
            good.put("modules", param.getJSONObject("modules"));
            send(ex, 200, obj("code", 200, "data", good));
        });
        route("/api/eoc/v2/emp/user", ex -> ok(ex, employees.get(query(ex).get("userId"))));
        route("/api/eoc/v2/emp/dept", ex -> {
            JSONObject employee = employees.get(query(ex).get("userId"));
            ok(ex, employee == null ? null : obj("id", employee.getString("deptId"), "name", employee.getString("deptName")));
        });
        route("/api/eoc/v2/emp", ex -> {
            JSONObject employee = body(ex);
            employees.put(employee.getString("userId"), employee);
            ok(ex, employee);
        });
        route("/api/uibot/page/reform", ex -> {
            String key = UUID.randomUUID().toString();
            pages.put(key, body(ex));
            ok(ex, key);
        });
        route("/api/uibot/page/preview", ex -> {
            Map<String, String> q = query(ex);
            JSONObject page = pages.get(q.get("key"));
            ok(ex, page == null ? null : obj("dataStateCode", q.get("dataStateCode"), "methods", page));
        });
        route("/dptai/api/ai/hooks/generate", ex -> {
            String question = body(ex).getString("question");
            JSONArray hooks = new JSONArray();
            for (String word : question.trim().split("\\s+")) {
                hooks.add(obj("name", "on" + Character.toUpperCase(word.charAt(0)) + word.substring(1), "script", "// " + word));
            }
            ok(ex, obj("question", question, "answer", hooks.size() + " hooks for: " + question, "hooks", hooks));
        });
    }

    /** The GMC good made for an application, with its modules, or null. */
    public JSONObject good(String sysId) {
        return goods.get(sysId);
    }

    /** Registers a product in the EAI registry. */
    public JSONObject register(String name, String version) {
        JSONObject entry = obj("name", name, "version", version == null ? "" : version);
        registry.add(entry);
        return entry;
    }

    /** Grants a good to a tenant (userId null: to all its users), until expiredTime ("yyyy-MM-dd HH:mm:ss"). */
    public void grant(String tenantId, String goodsCode, String userId, String expiredTime) {
        grants.add(obj("tenantId", tenantId, "goodsCode", goodsCode, "userId", userId, "name", goodsCode, "expiredTime", expiredTime));
    }

    private static void ok(com.sun.net.httpserver.HttpExchange ex, Object data) throws java.io.IOException {
        send(ex, 200, obj("code", 0, "data", data));
    }
}
