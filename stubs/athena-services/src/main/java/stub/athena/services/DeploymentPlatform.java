package stub.athena.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Stand-in for the developer platform's deployment API (/restful/service/DWDeveloper/DeploymentDevPlatform/,
 * served by the dev-ops stand-in): a tenant's server sources (added with POST ServerSource or source()),
 * and the opening of server sources for a backend service as tasks: an area opens when the database
 * (dbId) asked for is a server source of the tenant, and a task is done ("success") when all its areas
 * opened, "fail" otherwise. Answers are {"response": {...}}.
 */
public class DeploymentPlatform {
    private static final String BASE = "/restful/service/DWDeveloper/DeploymentDevPlatform/";

    /** Server sources: {tenantId, type, sid, name, cloud, area}. */
    private final List<JSONObject> sources = new CopyOnWriteArrayList<>();
    /** Opening tasks by id: {taskId, appId, tenantId, taskStatus, areas: [{cloud, area, dbId, hostId, execStatus}]}. */
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger taskNo = new AtomicInteger();

    void routes(JsonServer server) {
        server.route(BASE + "ServerSource", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject source = JsonServer.body(ex);
                sources.add(source);
                JsonServer.send(ex, 200, response(true, source));
                return;
            }
            Map<String, String> q = JsonServer.query(ex);
            JsonServer.send(ex, 200, response(true, sources.stream().filter(s -> s.getString("tenantId").equals(q.get("tenantId"))
                    && (q.get("type") == null || q.get("type").equalsIgnoreCase(s.getString("type")))).collect(Collectors.toList())));
        });
        server.route(BASE + "OpenServerSource", ex -> {
            JSONObject req = JsonServer.body(ex);
            JSONObject task = open(req, List.of(req));
            JsonServer.send(ex, 200, response(true, JsonServer.obj("taskId", task.getString("taskId"), "taskStatus", task.getString("taskStatus"))));
        });
        server.route(BASE + "OpenServerResourceWithManyCloudArea", ex -> {
            JSONObject req = JsonServer.body(ex);
            JSONArray areas = req.getJSONArray("cloudResources");
            JSONObject task = open(req, areas == null ? List.of() : areas.toJavaList(JSONObject.class));
            JSONObject response = JsonServer.obj("code", areas == null || areas.isEmpty() ? "400" : "200", "msg", "", "taskId", task.getString("taskId"), "taskStatus", "pending");
            JsonServer.send(ex, 200, JsonServer.obj("response", response));
        });
        server.route(BASE + "TaskList", ex -> {
            JSONObject task = tasks.get(JsonServer.query(ex).get("taskId"));
            List<JSONObject> list = task == null ? List.of() : List.of(JsonServer.obj("taskId", task.getString("taskId"), "appId", task.getString("appId"),
                    "taskStatus", task.getString("taskStatus"), "execStatus", task.getString("taskStatus")));
            JsonServer.send(ex, 200, response(true, JsonServer.obj("deploy_auto_open_source_task", list)));
        });
        server.route(BASE + "CloudAreaResult", ex -> {
            Map<String, String> q = JsonServer.query(ex);
            JSONObject task = tasks.get(q.get("taskId"));
            List<JSONObject> results = new ArrayList<>();
            if (task != null) {
                for (JSONObject area : task.getJSONArray("areas").toJavaList(JSONObject.class)) {
                    if ((q.get("cloud") == null || q.get("cloud").equals(area.getString("cloud"))) && (q.get("area") == null || q.get("area").equals(area.getString("area")))) {
                        results.add(JsonServer.obj("taskId", task.getString("taskId"), "type", "a", "cloud", area.getString("cloud"), "area", area.getString("area"),
                                "envCode", area.getString("cloud") + "_" + area.getString("area"), "execStatus", area.getString("execStatus")));
                    }
                }
            }
            JsonServer.send(ex, 200, response(true, JsonServer.obj("deploy_auto_open_cloud_area_result", results)));
        });
        server.route(BASE + "TaskInfoList", ex -> {
            JSONObject task = tasks.get(JsonServer.query(ex).get("taskId"));
            List<JSONObject> steps = new ArrayList<>();
            if (task != null) {
                int id = 0;
                for (JSONObject area : task.getJSONArray("areas").toJavaList(JSONObject.class)) {
                    boolean opened = "success".equals(area.getString("execStatus"));
                    steps.add(JsonServer.obj("id", String.valueOf(++id), "type", "open", "envCode", area.getString("cloud") + "_" + area.getString("area"),
                            "taskId", task.getString("taskId"), "taskExecStatus", opened ? 200 : 999,
                            "taskStatusDesc", opened ? "opened" : "database " + area.getString("dbId") + " is no server source of the tenant", "req", area));
                }
            }
            JsonServer.send(ex, 200, response(true, JsonServer.obj("deploy_auto_open_source_task_excute_info", steps)));
        });
        server.route(BASE + "ProjectAndCloudArea", ex -> JsonServer.send(ex, 200, response(true, JsonServer.obj("deploy_project", new JSONArray()))));
    }

    /** Adds a server source of a tenant. */
    public void source(String tenantId, String type, String sid, String name, String cloud, String area) {
        sources.add(JsonServer.obj("tenantId", tenantId, "type", type, "sid", sid, "name", name, "cloud", cloud, "area", area));
    }

    private JSONObject open(JSONObject req, List<JSONObject> areas) {
        String tenantId = req.getString("tenantId");
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject area : areas) {
            boolean known = sources.stream().anyMatch(s -> s.getString("tenantId").equals(tenantId) && s.getString("sid").equals(area.getString("dbId")));
            results.add(JsonServer.obj("cloud", area.getString("cloud"), "area", area.getString("area"), "dbId", area.getString("dbId"),
                    "hostId", area.getString("hostId"), "execStatus", known ? "success" : "fail"));
        }
        boolean allOpened = !results.isEmpty() && results.stream().allMatch(r -> "success".equals(r.getString("execStatus")));
        String taskId = "T" + taskNo.incrementAndGet();
        JSONObject task = JsonServer.obj("taskId", taskId, "appId", req.getString("appId"), "tenantId", tenantId,
                "taskStatus", allOpened ? "success" : "fail", "areas", results);
        tasks.put(taskId, task);
        return task;
    }

    private static JSONObject response(boolean success, Object data) {
        return JsonServer.obj("response", JsonServer.obj("success", success, "message", "", "data", data));
    }
}
