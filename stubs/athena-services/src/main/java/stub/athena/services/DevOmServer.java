package stub.athena.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a service 010_athena forwards to (the dev-ops platform behind /devOmApi/, or a
 * configured customization prefix): every call is answered with what arrived, so a caller sees
 * the forwarded request: {"code":0,"data":{"method","path","query","token","userToken","body"}}.
 */
public class DevOmServer extends JsonServer {

    @Override
    protected void routes() {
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
