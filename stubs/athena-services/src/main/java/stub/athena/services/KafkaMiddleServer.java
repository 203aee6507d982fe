package stub.athena.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the kafka-middle service and the AI behind it, as 010_athena calls them; answers are
 * worked out from the request ({"code":0,"data":"<text>"}):
 * POST /kafka-middle/ai/hdl, by AI method:
 * - ocrForm: reads each file URL as the text of a form: its first line is the table title, each
 *   "label: value" line a field, a line "# title" starts a sub-table; answers
 *   {"gptresult":[{"dataModel":{"mainTable":{..}, "subTables":[..]}}]}, tables as {tableName, description,
 *   fields:[{fieldName, fieldDesc, fieldType}]} (type from the value: number DECIMAL, date DATE, else VARCHAR);
 * - askingField, askingFieldTransaction: reads the "#(content)" placeholder "title: label, label, ..." as a table
 *   {tableName, name, description, tableFields};
 * - askingSql: reads the SQL and answers {statement, readOnly, tables}.
 * - a request with "messages" (a chat): method split cuts the last user message at "# title" lines into
 *   {title: text}, method "section:title" answers the text under "# title", any other method answers the last user
 *   message as it stands.
 * POST /kafka-middle/ai/hdl/prompt: cmd read answers the tenant's form definition, update stores it.
 * POST /api/ai/RequestHDL (the assistant model service): see assistantModel.
 * POST /airh (the assistant AI, rest-url.airh): method elementRule answers an extraction rule made of the element
 *   description, scene and earlier rule; systemPrompt a prompt naming the user and the given settings.
 * Names are the camel case of the ASCII words of a label, else "field" + its position.
 */
public class KafkaMiddleServer extends JsonServer {
    private final Map<String, String> formDefs = new ConcurrentHashMap<>();
    private final HttpClient http = HttpClient.newHttpClient();
    /** The assistant model service's projects, trained and deployed models ("kind|...") and index rows. */
    private final Set<String> rhItems = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> esRows = new CopyOnWriteArrayList<>();

    @Override
    protected void routes() {
        route("/kafka-middle/ai/hdl/prompt", ex -> {
            JSONObject data = body(ex).getJSONObject("data").getJSONObject("data");
            JSONObject cmd = data.getJSONObject("cmddata");
            String tenant = String.valueOf(cmd.getString("tenantId"));
            if ("update".equals(data.getString("cmd"))) {
                formDefs.put(tenant, String.valueOf(cmd.getString("form_def")));
            }
            send(ex, 200, obj("code", 0, "msg", "ok", "data", formDefs.getOrDefault(tenant, "")));
        });
        route("/airh", ex -> {
            JSONObject request = body(ex).getJSONObject("data");
            JSONObject data = request.getJSONObject("data");
            String answer;
            if ("elementRule".equals(request.getString("method"))) {
                answer = "Extract \"" + data.getString("description") + "\" in scene " + data.getString("scene")
                        + (data.getString("lastRule") == null ? "" : "; refines: " + data.getString("lastRule"));
            } else {
                String user = String.valueOf(data.remove("userName"));
                answer = "You assist " + user + (data.isEmpty() ? "." : " with " + data.toJSONString());
            }
            send(ex, 200, obj("code", 0, "msg", "ok", "data", answer));
        });
        route("/api/ai/RequestHDL", ex -> {
            JSONObject request = body(ex).getJSONObject("data");
            send(ex, 200, obj("code", 0, "data", assistantModel(request.getString("model"), request.getJSONObject("data"))));
        });
        route("/kafka-middle/ai/hdl", ex -> {
            JSONObject request = body(ex).getJSONObject("data");
            JSONObject data = request.getJSONObject("data");
            String method = request.getString("method");
            Object answer;
            if (data.containsKey("messages")) {
                answer = chat(method, data.getJSONArray("messages"));
            } else if ("ocrForm".equals(method)) {
                List<JSONObject> tables = new ArrayList<>();
                for (Object f : data.getJSONArray("files")) {
                    tables.addAll(readForm(fetch(((JSONObject) f).getString("url"))));
                }
                JSONObject model = new JSONObject();
                if (!tables.isEmpty()) {
                    model.put("mainTable", tables.get(0));
                    model.put("subTables", tables.subList(1, tables.size()));
                }
                JSONArray result = new JSONArray();
                result.add(obj("dataModel", model));
                answer = obj("gptresult", result);
            } else if ("askingSql".equals(method)) {
                String sql = placeholder(data).trim();
                List<String> tables = new ArrayList<>();
                Matcher m = Pattern.compile("(?i)\\b(?:from|join|into|update)\\s+([\\w.]+)").matcher(sql);
                while (m.find()) {
                    tables.add(m.group(1));
                }
                String statement = sql.split("\\s+")[0].toUpperCase();
                answer = obj("statement", statement, "readOnly", "SELECT".equals(statement), "tables", tables);
            } else if (method != null && method.startsWith("askingField")) {
                String[] parts = placeholder(data).split("[:：]", 2);
                JSONObject table = table(parts[0].trim());
                table.put("name", parts[0].trim());
                JSONArray fields = new JSONArray();
                if (parts.length > 1) {
                    for (String label : parts[1].split("[,，;；]")) {
                        if (!label.isBlank()) {
                            fields.add(field(label.trim(), "", fields.size() + 1));
                        }
                    }
                }
                table.put("tableFields", fields);
                answer = table;
            } else {
                send(ex, 200, obj("code", 1, "msg", "unknown method " + method));
                return;
            }
            send(ex, 200, obj("code", 0, "msg", "ok", "data", answer instanceof String ? answer : JSON.toJSONString(answer)));
        });
    }

    /**
     * A chat: method "split" cuts the last user message at "# title" lines into {title: text}, method
     * "section:title" answers the text under "# title"; any other method answers with the last user message as it
     * stands (the prompts put what is to be answered there).
     */
    private static Object chat(String method, JSONArray messages) {
        String text = "";
        for (int i = 0; i < messages.size(); i++) {
            if ("user".equals(messages.getJSONObject(i).getString("role"))) {
                text = messages.getJSONObject(i).getString("content");
            }
        }
        if (method == null || !method.equals("split") && !method.startsWith("section:")) {
            return text;
        }
        JSONObject parts = new JSONObject(true);
        String title = null;
        for (String line : text.split("\\R")) {
            if (line.startsWith("# ")) {
                title = line.substring(2).trim();
                parts.put(title, "");
            } else if (title != null) {
                parts.put(title, (parts.getString(title) + "\n" + line).trim());
            }
        }
        return "split".equals(method) ? parts : String.valueOf(parts.getOrDefault(method.substring(8), ""));
    }

    private static String placeholder(JSONObject data) {
        JSONArray placeholders = data.getJSONArray("placeholders");
        for (int i = 0; placeholders != null && i < placeholders.size(); i++) {
            if ("#(content)".equals(placeholders.getJSONObject(i).getString("name"))) {
                return placeholders.getJSONObject(i).getString("value");
            }
        }
        return "";
    }

    private String fetch(String url) {
        try {
            return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
    }

    private static List<JSONObject> readForm(String text) {
        List<JSONObject> tables = new ArrayList<>();
        JSONObject current = null;
        for (String line : text.split("\\R")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (current == null || line.startsWith("#")) {
                current = table(line.replaceFirst("^#\\s*", ""));
                current.put("fields", new JSONArray());
                tables.add(current);
            } else {
                String[] lv = line.split("[:：]", 2);
                JSONArray fields = current.getJSONArray("fields");
                fields.add(field(lv[0].trim(), lv.length > 1 ? lv[1].trim() : "", fields.size() + 1));
            }
        }
        return tables;
    }

    /**
     * The assistant model service (POST /api/ai/RequestHDL, the model path in data.model): projects,
     * trained and deployed models (keyed create_mode|project|name) and search-index rows are kept;
     * a project delete removes all of the project; a deploy needs its training, a delete of a model
     * not kept answers code 1; other models (text generation, inference) answer code 1 naming the
     * model.
     */
    private Object assistantModel(String model, JSONObject data) {
        JSONObject basic = data.getJSONObject("basic_info");
        String project = basic != null ? basic.getString("project_name") : data.getString("project_name");
        String key = data.getString("create_mode") + "|" + project + "|";
        switch (model) {
            case "project/import":
                rhItems.add("project|" + project);
                return obj("code", 0, "msg", "ok", "data", obj("project_name", project));
            case "project/delete":
                int count = rhItems.size();
                rhItems.removeIf(i -> i.equals("project|" + project) || i.contains("|" + project + "|"));
                return obj("code", 0, "msg", "ok", "data", count - rhItems.size());
            case "model/delete_sql_data":
                return obj("code", 0, "msg", "ok", "data", project);
            case "model/train":
                rhItems.add("train|" + key + data.getString("train_model_name"));
                return obj("code", 0, "msg", "ok", "data", obj("train_model_name", data.getString("train_model_name")));
            case "model/deploy":
                if (!rhItems.contains("train|" + key + data.getString("train_model_name"))) {
                    return obj("code", 1, "msg", "no trained model " + data.getString("train_model_name"));
                }
                rhItems.add("deploy|" + key + data.getString("deploy_name"));
                return obj("code", 0, "msg", "ok");
            case "model/train/delete":
            case "model/deploy/delete":
                String item = model.startsWith("model/train") ? "train|" + key + data.getString("train_model_name") : "deploy|" + key + data.getString("deploy_name");
                return rhItems.remove(item) ? obj("code", 0, "msg", "ok") : obj("code", 1, "msg", "not found: " + item);
            case "es/metadata/upsert":
                JSONArray rows = data.getJSONArray("upsert_data");
                rows.forEach(r -> esRows.add(obj("index", data.getString("index_name"), "row", r)));
                return obj("code", 0, "msg", "ok", "data", rows.size());
            case "es/metadata/delete":
                int before = esRows.size();
                esRows.removeIf(r -> r.getString("index").equals(data.getString("index_name")) && data.getJSONArray("delete_data").stream()
                        .anyMatch(f -> ((Map<?, ?>) f).entrySet().stream().allMatch(e -> Objects.equals(r.getJSONObject("row").get(e.getKey()), e.getValue()))));
                return obj("code", 0, "msg", "ok", "data", before - esRows.size());
            default:
                return obj("code", 1, "msg", "model " + model + " is not served here");
        }
    }

    private static JSONObject table(String title) {
        return obj("tableName", name(title, "table"), "description", title);
    }

    private static JSONObject field(String label, String value, int position) {
        String type = value.matches("-?\\d+(\\.\\d+)?") ? "DECIMAL" : value.matches("\\d{4}-\\d{2}-\\d{2}.*") ? "DATE" : "VARCHAR";
        return obj("fieldName", name(label, "field" + position), "fieldDesc", label, "fieldType", type);
    }

    private static String name(String label, String fallback) {
        String[] words = label.replaceAll("[^A-Za-z0-9 ]", " ").trim().split("\\s+");
        if (words[0].isEmpty() || !Character.isLetter(words[0].charAt(0))) {
            return fallback;
        }
        StringBuilder b = new StringBuilder(words[0].toLowerCase());
        for (int i = 1; i < words.length; i++) {
            b.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1).toLowerCase());
        }
        return b.toString();
    }
}
