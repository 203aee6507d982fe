package stub.athena.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Stand-in for the deploy service (athena-deployer-service) as 010_athena calls it: the users of a
 * tenant (those signed in to the IAM stand-in, paged) and a tenant's integration token (a token of
 * the IAM stand-in for the tenant's integration user), and the latest compiled version of the
 * applications asked for (athenadeployer, as recorded with compiled()), and publishes and version
 * switches of applications (deploy/v3) with their state and whether an application is published, the deletion of an application's
 * models, deploy logs, KM data and action metadata, and the delivery of a page design to the
 * knowledge base and of an ABI report to tenants (publishes()).
 */
public class DeployServer extends JsonServer {
    private static final String BASE = "/athena-deployer-service";

    private final IamServer iam;
    /** The latest compiled version of each application, as publishing records it. */
    private final Map<String, String> latestVersions = new ConcurrentHashMap<>();
    /** Publishes and switches by number: done for the applications they named, unknown numbers failed. */
    private final Map<String, JSONObject> deployments = new ConcurrentHashMap<>();
    private final AtomicInteger deploymentNo = new AtomicInteger();
    /** The knowledge base and ABI report deliveries asked for, in order (kind and request). */
    private final List<JSONObject> publishes = new CopyOnWriteArrayList<>();
    /** What deleting applications asked for. */
    private final List<JSONObject> deletions = new CopyOnWriteArrayList<>();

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
        route("/athenadeployer/application/queryApplicationLatestVersion", ex -> {
            JSONArray apps = JSON.parseArray(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray data = new JSONArray();
            apps.stream().map(String::valueOf).filter(latestVersions::containsKey).forEach(app -> data.add(obj("application", app,
                    "latestCompileVersion", latestVersions.get(app), "version", latestVersions.get(app))));
            send(ex, 200, obj("code", 0, "data", data));
        });
        // an application may publish single models once a publish or switch of it is recorded
        route("/athenadeployer/application/queryAllowCustomPublishApplication", ex -> {
            JSONArray apps = body(ex).getJSONArray("appCodeList");
            JSONObject data = new JSONObject();
            if (apps != null) {
                apps.stream().map(String::valueOf).forEach(app -> data.put(app, deployments.values().stream().anyMatch(d -> names(d, app))));
            }
            send(ex, 200, obj("code", 0, "data", data));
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
        for (String action : new String[]{"deployApplication", "switchApplication"}) {
            route(BASE + "/deploy/v3/" + action, ex -> deploy(ex, action, false));
        }
        // the designer's deploy and switch plans: recorded alike; a switch plan answers the plan with its number
        route("/athenadeployer/deploy/v3/addDeployPlan", ex -> deploy(ex, "deployApplication", false));
        route("/athenadeployer/deploy/v3/addSwitchPlan", ex -> deploy(ex, "switchApplication", true));
        // An application's deletion: the models, action metadata and KM data it asks to drop are
        // recorded under the application (deletions()); its deploy logs are the publishes and
        // switches that named it, which are removed.
        route("/athenadeployer/delete/app/deleteModel", ex -> {
            JSONObject param = body(ex);
            JSONArray models = param.getJSONArray("modelInfoList");
            deletions.add(obj("application", param.getString("application"), "kind", "model", "request", param));
            send(ex, 200, obj("code", 0, "data", models == null ? 0 : models.size()));
        });
        route("/athenadeployer/delete/app/deleteDeployLogByApplication", ex -> {
            String application = query(ex).get("application");
            int before = deployments.size();
            deployments.values().removeIf(d -> names(d, application));
            deletions.add(obj("application", application, "kind", "deployLog", "removed", before - deployments.size()));
            send(ex, 200, obj("code", 0, "data", before - deployments.size()));
        });
        route("/athenadeployer/delete/app/queryDeployLogByAppDeleteKm", ex -> {
            JSONObject param = body(ex);
            String application = param.getString("application");
            long logs = deployments.values().stream().filter(d -> names(d, application)).count();
            deletions.add(obj("application", application, "kind", "km", "deployLogs", logs));
            send(ex, 200, obj("code", 0, "data", logs));
        });
        route(BASE + "/pageDesign/deleteActionMetaData", ex -> {
            JSONObject param = body(ex);
            JSONObject info = param.getJSONObject("deleteActionMetaDataInfo");
            JSONArray apis = info == null ? null : info.getJSONArray("apiList");
            deletions.add(obj("tenantId", param.getString("tenantId"), "kind", "actionMetaData", "request", param));
            send(ex, 200, obj("code", 0, "data", apis == null ? 0 : apis.size()));
        });
        // a page design's delivery to the knowledge base of the target tenants: kept, and answered with the data delivered
        route(BASE + "/pageDesign/kmPublish", ex -> {
            JSONObject param = body(ex);
            publishes.add(obj("kind", "km", "request", param));
            send(ex, 200, obj("code", 0, "data", param.getJSONArray("pageDesignDataList")));
        });
        route(BASE + "/deploy/abiStatementPublish", ex -> {
            JSONObject param = body(ex);
            param.remove("token");
            publishes.add(obj("kind", "abi", "request", param));
            send(ex, 200, obj("code", 0, "data", param));
        });
        // an application counts as published once a publish or switch of it is recorded (and its deploy logs not deleted)
        route(BASE + "/deploy/appPublishStatus/", ex -> {
            String application = ex.getRequestURI().getPath().substring((BASE + "/deploy/appPublishStatus/").length());
            send(ex, 200, obj("code", 0, "data", deployments.values().stream().anyMatch(d -> names(d, application))));
        });
        for (String status : new String[]{"deployStatus", "switchStatus"}) {
            route(BASE + "/deploy/v3/" + status, ex -> {
                Map<String, String> q = query(ex);
                JSONObject deployment = deployments.get(String.valueOf(q.get("no")));
                boolean done = deployment != null && deployment.getJSONArray("applicationDataList").stream()
                        .anyMatch(a -> String.valueOf(q.get("application")).equals(((JSONObject) a).getString("application")));
                send(ex, 200, obj("code", 0, "data", done ? 1 : -1));
            });
        }
    }

    private void deploy(HttpExchange ex, String action, boolean answerPlan) throws IOException {
        JSONObject param = body(ex);
        JSONArray apps = param.getJSONArray("applicationDataList");
        if (apps == null || apps.isEmpty()) {
            send(ex, 200, obj("code", -1, "msg", "nothing to deploy"));
            return;
        }
        String no = (action.startsWith("deploy") ? "D" : "S") + deploymentNo.incrementAndGet();
        param.put("no", no);
        param.put("action", action);
        deployments.put(no, param);
        send(ex, 200, obj("code", 0, "data", answerPlan ? param : no));
    }

    private static boolean names(JSONObject deployment, String application) {
        JSONArray apps = deployment.getJSONArray("applicationDataList");
        return apps != null && apps.stream().anyMatch(a -> a instanceof JSONObject o && String.valueOf(application).equals(o.getString("application")));
    }

    /** The deliveries asked for, in order. */
    public List<JSONObject> publishes() {
        return publishes;
    }

    /** The deletions asked for, in order: application (or tenantId), kind and what was asked. */
    public List<JSONObject> deletions() {
        return deletions;
    }

    /** The publishes and switches asked for, by number (each the request with its no and action). */
    public Map<String, JSONObject> deployments() {
        return deployments;
    }

    /** Records the latest compiled version of an application. */
    public void compiled(String application, String version) {
        latestVersions.put(application, version);
    }
}
