package stub.athena.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for the message centre (EMC) that 010_athena calls: it keeps the platform's events and
 * scenes in memory, takes new ones by POST, records the mails of events it is asked to send
 * (mails()), drops an application's events and scenes when the application is deleted, and
 * answers the queries athena makes, wrapped as
 * {"status":200,"response":...}.
 */
public class EmcServer extends JsonServer {
    private static final String BASE = "/restful/service/emc";

    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<JSONObject> scenes = new CopyOnWriteArrayList<>();
    private final List<JSONObject> mails = new CopyOnWriteArrayList<>();

    @Override
    protected void routes() {
        route(BASE + "/event/platform", ex -> {
            events.add(body(ex));
            reply(ex, null);
        });
        route(BASE + "/scene/platform", ex -> {
            scenes.add(body(ex));
            reply(ex, null);
        });
        route(BASE + "/event/platform/list", ex -> reply(ex, events));
        route(BASE + "/event/scene/list", ex -> {
            String eventId = query(ex).get("eventId");
            reply(ex, scenes.stream().filter(s -> eventId != null && eventId.equals(type(s).getString("triggerId"))).collect(Collectors.toList()));
        });
        route(BASE + "/scene/detail", ex -> {
            String sceneId = query(ex).get("sceneId");
            reply(ex, scenes.stream().filter(s -> sceneId != null && (sceneId.equals(type(s).getString("id")) || sceneId.equals(type(s).getString("sid"))))
                    .findFirst().orElse(null));
        });
        route(BASE + "/email/send", ex -> {
            mails.add(body(ex));
            reply(ex, null);
        });
        route(BASE + "/application/delete", ex -> {
            String application = query(ex).get("application");
            int before = events.size() + scenes.size();
            events.removeIf(e -> application != null && application.equals(e.getString("application")));
            scenes.removeIf(s -> application != null && application.equals(type(s).getString("application")));
            reply(ex, before - events.size() - scenes.size());
        });
        route(BASE + "/scene/platform/list", ex -> reply(ex, scenes.stream().map(EmcServer::sceneVo).collect(Collectors.toList())));
    }

    private static JSONObject type(JSONObject scene) {
        JSONObject type = scene.getJSONObject("type");
        return type == null ? new JSONObject() : type;
    }

    /**
     * The list row of a scene: its channels are the distinct types of its settings, joined by ",".
     */
    private static JSONObject sceneVo(JSONObject scene) {
        JSONObject type = type(scene);
        JSONObject vo = new JSONObject();
        vo.put("id", type.getString("id"));
        vo.put("sid", type.getString("sid"));
        vo.put("name", type.getString("name"));
        vo.put("description", type.getString("description"));
        vo.put("disabled", type.getBoolean("disabled"));
        vo.put("lang", type.getJSONObject("lang"));
        JSONArray settings = scene.getJSONArray("settings");
        if (settings != null && !settings.isEmpty()) {
            vo.put("channels", settings.stream().map(o -> ((JSONObject) o).getString("type")).distinct().collect(Collectors.joining(",")));
        }
        return vo;
    }

    /** The mails asked for: eventId, contacts and message. */
    public List<JSONObject> mails() {
        return mails;
    }
}
