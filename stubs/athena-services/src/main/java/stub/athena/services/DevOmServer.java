package stub.athena.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a service 010_athena forwards to (the dev-ops platform behind /devOmApi/, or a
 * configured customization prefix): every call is answered with what arrived, so a caller sees
 * the forwarded request: {"code":0,"data":{"method","path","query","token","userToken","body"}}.
 * The deletion of an application's deploy projects (DeploymentDevPlatform) is answered for real.
 */
public class DevOmServer extends JsonServer {

    private static final String DEPLOYMENT = "/restful/service/DWDeveloper/DeploymentDevPlatform";

    /** The deletions of applications' deploy projects, by appId and tenantId. */
    private final Map<String, JSONObject> projectDeletions = new ConcurrentHashMap<>();

    /** Server sources and their opening (DeploymentDevPlatform). */
    private final DeploymentPlatform platform = new DeploymentPlatform();

    public DeploymentPlatform platform() {
        return platform;
    }

    @Override
    protected void routes() {
        // Deleting an application's deploy projects is accepted (code 200) and done at once; the
        // query then lists it as a "success" remove record.
        route(DEPLOYMENT + "/ProjectAndOpsInfo", ex -> {
            JSONObject param = body(ex);
            String appId = param.getString("appId");
            String tenantId = param.getString("tenantId");
            projectDeletions.put(appId + "|" + tenantId, obj("appId", appId, "tenantId", tenantId, "execStatus", "success"));
            send(ex, 200, obj("response", obj("code", 200, "appId", appId)));
        });
        route(DEPLOYMENT + "/ProjectAndOpsDelInfo", ex -> {
            Map<String, String> q = query(ex);
            JSONObject record = projectDeletions.get(q.get("appId") + "|" + q.get("tenantId"));
            send(ex, 200, obj("response", obj("data", obj("deploy_project_info_remove_record", record == null ? List.of() : List.of(record)))));
        });
        platform.routes(this);
        route("/", ex -> {
            JSONObject data = new JSONObject();
            data.put("method", ex.getRequestMethod());
            data.put("path", ex.getRequestURI().getPath());
            data.put("query", query(ex));
            data.put("token", ex.getRequestHeaders().getFirst("token"));
            data.put("userToken", ex.getRequestHeaders().getFirst("digi-middleware-auth-user"));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            data.put("body", body.isEmpty() ? null : JSON.parse(body));
            JSONObject out = new JSONObject();
            out.put("code", 0);
            out.put("data", data);
            send(ex, 200, out);
        });
    }
}
