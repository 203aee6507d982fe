package stub.athena.services;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for IAM as 010_athena uses it: login registers a user of a tenant and answers a new
 * token; token analysis (token in the digi-middleware-auth-user header) answers what was
 * registered for it: id, tenantId, tenantSid, tenantName, teamId, isvCode, userId, name.
 */
public class IamServer extends JsonServer {
    private static final String BASE = "/api/iam/v2/identity";

    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    @Override
    protected void routes() {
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
}
