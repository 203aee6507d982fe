package stub.athena.services;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for IAM as 010_athena uses it: login registers a user of a tenant and answers a new
 * token; token analysis (token in the digi-middleware-auth-user header) answers what was
 * registered for it: id, tenantId, tenantSid, tenantName, teamId, isvCode, userId, name. It also keeps
 * applications (registered, looked up, deleted), what tenants bought, and answers per token: the
 * tenant's record, custom id, image repository, users in a role (roles of the login), an
 * integration user's token, a cross-cloud token and the tenants the user is signed in to.
 */
public class IamServer extends JsonServer {
    private static final String V2 = "/api/iam/v2";
    private static final String BASE = V2 + "/identity";

    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** Applications by code: {code, name, appToken, sid, onSale}. */
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    /** tenantId -> application code -> {effectiveTime, expiredTime} of what the tenant bought. */
    private final Map<String, Map<String, JSONObject>> purchases = new ConcurrentHashMap<>();

    @Override
    protected void routes() {
        route(V2 + "/app/register", ex -> {
            JSONObject app = body(ex);
            app.putIfAbsent("appToken", "app-" + UUID.randomUUID());
            app.putIfAbsent("sid", String.valueOf(Math.abs(app.getString("code").hashCode())));
            app.putIfAbsent("onSale", true);
            apps.put(app.getString("code"), app);
            send(ex, 200, obj("data", app));
        });
        // the designer's creation of an application: registered under its id, answering the sid
        route(V2 + "/dev/app", ex -> {
            JSONObject param = body(ex);
            send(ex, 200, obj("success", true, "data", app(param.getString("id"), param.getString("nameCN")).getString("sid")));
        });
        route(V2 + "/app/exist", ex -> send(ex, 200, obj("data", apps.containsKey(query(ex).get("code")))));
        route(V2 + "/app/detail", ex -> send(ex, 200, obj("data", apps.get(query(ex).get("code")))));
        route(V2 + "/app/relation/delete", ex -> send(ex, 200, obj("data", apps.remove(query(ex).get("code")) != null)));
        route(V2 + "/app/cascade/delete", ex -> {
            String code = query(ex).get("code");
            purchases.values().forEach(p -> p.remove(code));
            send(ex, 200, obj("data", apps.remove(code) != null));
        });
        route(V2 + "/app/devOm/list", ex -> {
            JSONObject params = body(ex).getJSONObject("params");
            List<Object> ids = params == null || params.getJSONArray("ids") == null ? List.of() : params.getJSONArray("ids");
            send(ex, 200, obj("data", ids.stream().map(String::valueOf).filter(apps::containsKey).map(apps::get).collect(Collectors.toList())));
        });
        route(V2 + "/tenant/exist", ex -> send(ex, 200, obj("data", sessions.values().stream().anyMatch(u -> String.valueOf(query(ex).get("tenantId")).equals(u.getString("tenantId"))))));
        route(V2 + "/tenant/goods/delete", ex -> {
            Map<String, String> q = query(ex);
            send(ex, 200, obj("data", purchases.getOrDefault(q.get("tenantId"), Map.of()).remove(q.get("code")) != null));
        });
        route(V2 + "/tenant/applications", ex -> withUser(ex, u -> obj("data", purchases.getOrDefault(u.getString("tenantId"), Map.of()))));
        route(V2 + "/tenant/simple", ex -> withUser(ex, u -> obj("data", obj("tenantId", u.getString("tenantId"), "tenantName", u.getString("tenantName"),
                "creator", users(u.getString("tenantId")).get(0).getString("id"), "experience", u.getBooleanValue("experience")))));
        route(V2 + "/user/tenants", ex -> withUser(ex, u -> {
            Map<String, JSONObject> tenants = new LinkedHashMap<>();
            sessions.values().stream().filter(s -> String.valueOf(u.getString("userId")).equals(s.getString("userId"))).forEach(s ->
                    tenants.putIfAbsent(s.getString("tenantId"), obj("id", s.getString("tenantId"), "name", s.getString("tenantName"),
                            "sid", s.getString("tenantSid"), "teamId", s.getString("teamId"))));
            return obj("data", new ArrayList<>(tenants.values()));
        }));
        // the tenant's customer id (its sid), read as data.tenant.customerId next to data.tenant.id
        route(V2 + "/tenant/customId", ex -> withUser(ex, u -> obj("data", obj("tenant", obj("id", u.getString("tenantId"), "customerId", u.getString("tenantSid"))))));
        route(V2 + "/tenant/imageRepository", ex -> withUser(ex, u -> obj("data", "tenant-" + u.getString("tenantId"))));
        route(V2 + "/role/users", ex -> withUser(ex, u -> {
            String role = query(ex).get("roleId");
            return obj("data", sessions.values().stream().filter(s -> u.getString("tenantId").equals(s.getString("tenantId"))
                    && s.getJSONArray("roles") != null && s.getJSONArray("roles").contains(role))
                    .map(s -> obj("id", s.getString("userId"), "name", s.getString("name"), "email", s.getString("email"))).distinct().collect(Collectors.toList()));
        }));
        route(BASE + "/integration/login", ex -> {
            String tenantId = query(ex).get("tenantId");
            send(ex, 200, obj("data", login(obj("tenantId", tenantId, "tenantSid", tenantId + "-sid", "tenantName", tenantId,
                    "userId", "integration@" + tenantId, "name", "integration"))));
        });
        route(BASE + "/crossCloud/token", ex -> withUser(ex, u -> obj("data", login(u))));
        route(BASE + "/login", ex -> {
            String token = UUID.randomUUID().toString();
            sessions.put(token, body(ex));
            JSONObject out = new JSONObject();
            out.put("token", token);
            send(ex, 200, out);
        });
        route(BASE + "/token/analyze", ex -> {
            JSONObject session = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("digi-middleware-auth-user")));
            if (session == null) {
                JSONObject out = new JSONObject();
                out.put("errorMessage", "invalid token");
                send(ex, 401, out);
            } else {
                send(ex, 200, session);
            }
        });
    }

    /**
     * The distinct users signed in to a tenant: {id: userId, name, tenantId}.
     */
    public List<JSONObject> users(String tenantId) {
        Map<String, JSONObject> users = new LinkedHashMap<>();
        sessions.values().stream().filter(s -> tenantId != null && tenantId.equals(s.getString("tenantId"))).forEach(s -> {
            JSONObject user = new JSONObject();
            user.put("id", s.getString("userId"));
            user.put("name", s.getString("name"));
            user.put("tenantId", tenantId);
            users.putIfAbsent(s.getString("userId"), user);
        });
        return new ArrayList<>(users.values());
    }

    /**
     * Logs a user in directly, as POST /api/iam/v2/identity/login does.
     */
    public String login(JSONObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    /** Registers an application, as creating it in IAM does. */
    public JSONObject app(String code, String name) {
        JSONObject app = obj("code", code, "name", name, "appToken", "app-" + UUID.randomUUID(), "sid", String.valueOf(Math.abs(code.hashCode())), "onSale", true);
        apps.put(code, app);
        return app;
    }

    /** Records that a tenant bought an application, valid between the two times. */
    public void purchase(String tenantId, String code, String effectiveTime, String expiredTime) {
        purchases.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>()).put(code, obj("effectiveTime", effectiveTime, "expiredTime", expiredTime));
    }

    private interface UserAnswer {
        JSONObject answer(JSONObject user);
    }

    /** Answers for the user of the request's token, 401 without a known one. */
    private void withUser(com.sun.net.httpserver.HttpExchange ex, UserAnswer answer) throws java.io.IOException {
        JSONObject user = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("digi-middleware-auth-user")));
        if (user == null) {
            send(ex, 401, obj("errorMessage", "invalid token"));
        } else {
            send(ex, 200, answer.answer(user));
        }
    }
}
