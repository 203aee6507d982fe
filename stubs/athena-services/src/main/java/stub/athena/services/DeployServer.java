package stub.athena.services;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the deploy service (athena-deployer-service) as 010_athena calls it: the users of a
 * tenant (those signed in to the IAM stand-in, paged) and a tenant's integration token (a token of
 * the IAM stand-in for the tenant's integration user).
 */
public class DeployServer extends JsonServer {
    private static final String BASE = "/athena-deployer-service";

    private final IamServer iam;

    public DeployServer(IamServer iam) {
        this.iam = iam;
    }

    @Override
    protected void routes() {
        route(BASE + "/tenant/allUserInTenant", ex -> {
            Map<String, String> q = query(ex);
            int pageSize = Integer.parseInt(q.getOrDefault("pageSize", "10"));
            int pageNum = Math.max(1, Integer.parseInt(q.getOrDefault("pageNum", "1")));
            List<JSONObject> users = iam.users(q.get("tenantId"));
            JSONObject out = new JSONObject();
            out.put("total", users.size());
            out.put("userList", users.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize).collect(Collectors.toList()));
            send(ex, 200, out);
        });
        route(BASE + "/tenant/getIntegrationToken", ex -> {
            String tenantId = query(ex).get("tenantId");
            JSONObject user = new JSONObject();
            user.put("tenantId", tenantId);
            user.put("tenantSid", tenantId + "-sid");
            user.put("tenantName", tenantId);
            user.put("userId", "integration@" + tenantId);
            user.put("name", "integration");
            JSONObject out = new JSONObject();
            out.put("code", 0);
            out.put("data", iam.login(user));
            send(ex, 200, out);
        });
    }
}
