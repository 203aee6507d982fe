package stub.athena.services;

import com.alibaba.fastjson.JSONObject;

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
     * Logs a user in directly, as POST /api/iam/v2/identity/login does.
     */
    public String login(JSONObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }
}
