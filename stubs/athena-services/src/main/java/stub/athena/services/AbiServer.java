package stub.athena.services;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for the report services 010_athena calls (ABI, and the TBB inner token it is called
 * with): it keeps the ABI reports created per tenant (@routerKey) and application (@ReportKey), each
 * with a new resid, clones, renames and deletes them by resid,
 * lists them by tenant, ISV and application group, and deletes an application's reports. The
 * inner token is the base64 of the tenant, user and branch asked for.
 */
public class AbiServer extends JsonServer {

    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    @Override
    protected void routes() {
        route("/tbb-system/permission/getInnerToken", ex -> {
            JSONObject param = body(ex);
            String token = Base64.getEncoder().encodeToString((param.getString("tenantId") + ":" + param.getString("userId") + ":"
                    + param.getString("branch")).getBytes(StandardCharsets.UTF_8));
            send(ex, 200, obj("status", 200, "response", obj("success", true, "data", token)));
        });
        route("/abi/lcdp.rpt.create", ex -> {
            Map<String, String> q = query(ex);
            JSONObject report = body(ex);
            report.put("tenantId", q.get("@routerKey"));
            report.put("application", q.get("@ReportKey"));
            report.put("resid", UUID.randomUUID().toString());
            reports.add(report);
            send(ex, 200, obj("status", 200, "data", report));
        });
        // a clone is a new report (new resid) of the source resid's content under the request's code, name and locale
        route("/abi/lcdp.rpt.clone", ex -> {
            Map<String, String> q = query(ex);
            JSONObject param = body(ex);
            JSONObject source = reports.stream().filter(r -> String.valueOf(param.getString("resid")).equals(r.getString("resid"))).findFirst().orElse(null);
            if (source == null) {
                send(ex, 200, obj("status", 404, "message", "no report " + param.getString("resid")));
                return;
            }
            JSONObject copy = new JSONObject(source);
            copy.putAll(param);
            copy.put("tenantId", q.get("@routerKey"));
            copy.put("application", q.get("@ReportKey"));
            copy.put("resid", UUID.randomUUID().toString());
            reports.add(copy);
            send(ex, 200, obj("status", 200, "data", copy));
        });
        route("/abi/lcdp.rpt.update.caption", ex -> {
            JSONObject param = body(ex);
            List<Object> resids = param.getJSONArray("resids");
            reports.stream().filter(r -> resids != null && resids.contains(r.getString("resid"))).forEach(r -> r.put("rptcaption", param.getString("caption")));
            send(ex, 200, obj("status", 200, "data", resids == null ? 0 : resids.size()));
        });
        route("/abi/lcdp.rpt.delete", ex -> {
            JSONObject param = body(ex);
            List<Object> resids = param.getJSONArray("resids");
            int before = reports.size();
            reports.removeIf(r -> resids != null && resids.contains(r.getString("resid")));
            send(ex, 200, obj("status", 200, "data", before - reports.size()));
        });
        route("/abi/lcdp.rpt.deleteApp", ex -> {
            Map<String, String> q = query(ex);
            int before = reports.size();
            reports.removeIf(r -> String.valueOf(q.get("@routerKey")).equals(r.getString("tenantId"))
                    && String.valueOf(q.get("@ReportKey")).equals(r.getString("application")));
            send(ex, 200, obj("status", 200, "data", before - reports.size()));
        });
        route("/abi/analyse/attribute.do", ex -> {
            Map<String, String> q = query(ex);
            String group = String.valueOf(q.get("group"));
            send(ex, 200, obj("status", 200, "data", reports.stream()
                    .filter(r -> String.valueOf(q.get("subjectset")).equals(r.getString("tenantId"))
                            && ("ISV_" + r.getString("isvcode")).equals(q.get("project"))
                            && group.equals("/" + r.getString("application")))
                    .collect(Collectors.toList())));
        });
    }

    /** The reports ABI holds now. */
    public List<JSONObject> reports() {
        return reports;
    }
}
