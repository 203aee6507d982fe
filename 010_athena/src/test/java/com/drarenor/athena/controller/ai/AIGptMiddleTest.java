/*
 * Exercises the AI field and hook generation endpoints and their per-user daily call counts.
 * Before each test a local HTTP server on a free port serves a fixed form text, and the OCR
 * requests point at its URL. A fresh user is logged in before each test so its counters start
 * empty, and the server is stopped afterwards. The tests compare the generated tables and fields
 * with the left counts reported after each call. One test presets the Redis counter so that the
 * next call reaches the limit.
 */
package com.drarenor.athena.controller.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.service.RedisService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

public class AIGptMiddleTest extends AthenaTestBase {
    /**
     * A title line, label: value lines, and a "# Order Line" heading whose lines become a sub
     * table.
     */
    private static final String FORM = "Purchase Order\nOrder No: PO-1\nAmount: 12.5\n# Order Line\nItem Name: pen\n";

    @Autowired
    private RedisService redisService;

    private HttpServer files;
    /**
     * System.nanoTime() is appended because JUnit builds a new instance per test, so each test
     * gets a user no earlier call has counted against.
     */
    private final String user = "ai-" + RUN + "-" + System.nanoTime();
    private String token;

    @Before
    public void serveForm() throws Exception {
        // Port 0 lets the system pick a free port; ocr() reads it back through getAddress().
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/form.txt", ex -> {
            byte[] body = FORM.getBytes(StandardCharsets.UTF_8);
            // The length sent is that of the UTF-8 bytes, the exact body written next.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        files.start();
        token = IAM.login(JSONObject.parseObject(String.format("{\"tenantId\":\"ai-%s\",\"tenantName\":\"ai\",\"userId\":\"%s\",\"name\":\"%s\"}", RUN, user, user)));
    }

    @After
    public void stopFiles() {
        files.stop(0);
    }

    /**
     * Builds the OCR request body pointing at the form served by this test's local server.
     */
    private String ocr() {
        return "{\"fileURL\":\"http://127.0.0.1:" + files.getAddress().getPort() + "/form.txt\"}";
    }

    @Test
    public void ocrFormGivesTheModelFieldsAndUsesOneCallOfTheDay() {
        JSONObject data = call(HttpMethod.POST, "/ai/gptGenerateFieldsByOCR", ocr(), token).getJSONObject("data");
        assertEquals("purchase_order", data.getString("tableName"));
        JSONArray fields = data.getJSONArray("dataList");
        assertEquals("order_no", fields.getJSONObject(0).getString("fieldName"));
        // "Amount: 12.5" is the second field and is expected as DECIMAL.
        assertEquals("DECIMAL", fields.getJSONObject(1).getString("fieldType"));
        JSONObject line = fields.getJSONObject(2);
        assertEquals("COLLECTION", line.getString("fieldType"));
        // the sub table's key comes first, from the preset system fields (modelDrivenFieldsConfig)
        assertEquals("order_line_id", line.getJSONArray("tableFields").getJSONObject(0).getString("fieldName"));
        assertEquals("item_name", line.getJSONArray("tableFields").getJSONObject(1).getString("fieldName"));
        // One call of 20 used leaves 19, and the ocr left-count query reports the same number.
        assertEquals(19, data.getIntValue("leftCount"));
        assertEquals(19, call(HttpMethod.GET, "/ai/calculateAILeftCount?generationType=ocr", null, token).getIntValue("data"));
    }

    @Test
    public void theCallAfterTheDailyLimitIsRefused() {
        // Presets this user's counter to 19 with an expiry of 60, so the next call is the
        // twentieth and leaves 0, and the one after is refused with status 500 and a message
        // naming 20.
        redisService.set("GPT_MODEL_FIELD_CALL_NUMBER" + user, 19, 60);
        assertEquals(0, call(HttpMethod.POST, "/ai/gptGenerateFieldsByOCR", ocr(), token).getJSONObject("data").getIntValue("leftCount"));
        JSONObject refused = call(HttpMethod.POST, "/ai/gptGenerateFieldsByOCR", ocr(), token);
        assertEquals(500, refused.getIntValue("status"));
        assertTrue(refused.getString("message"), refused.getString("message").contains("20"));
    }

    @Test
    public void aWordPromptIsAnsweredAsATableOfFields() {
        JSONObject data = call(HttpMethod.POST, "/ai/gptGenerateFieldName",
                "{\"content\":\"Purchase Order: Order No, Amount\",\"historyPrompts\":[{\"role\":\"user\",\"content\":\"orders\"}]}", token).getJSONObject("data");
        // The word prompt gives camelCase names, where the OCR form gave snake_case.
        assertEquals("purchaseOrder", data.getString("tableName"));
        assertEquals("amount", data.getJSONArray("dataList").getJSONObject(1).getString("fieldName"));
        assertEquals(20, data.getIntValue("leftCount"));
    }

    @Test
    public void theGenericGenerationAnswersAFieldTemplateWithItsTable() {
        // The "#(content)" placeholder is filled with the prompt text for the template named by
        // type.
        JSONObject data = call(HttpMethod.POST, "/ai/intelligentGeneration", "{\"type\":\"askingFieldDefault\","
                + "\"placeholders\":[{\"name\":\"#(content)\",\"value\":\"Purchase Order: Order No, Amount\"}]}", token).getJSONObject("data");
        assertEquals("askingFieldDefault", data.getString("type"));
        assertEquals("purchaseOrder", data.getString("tableName"));
        assertEquals("amount", data.getJSONArray("tableFields").getJSONObject(1).getString("fieldName"));
        assertTrue(data.getString("result"), data.getString("result").contains("orderNo"));
    }

    @Test
    public void hooksAreCountedOnTheirOwnDailyQuota() {
        JSONObject data = call(HttpMethod.POST, "/ai/gptGenerateHook", "{\"question\":\"save submit\"}", token).getJSONObject("data");
        assertEquals("onSubmit", data.getJSONArray("hooks").getJSONObject(1).getString("name"));
        // The hook call lowers only the hook count to 19, while the field count stays at 20.
        assertEquals(19, call(HttpMethod.GET, "/ai/calculateAILeftCount?generationType=hook", null, token).getIntValue("data"));
        assertEquals(20, call(HttpMethod.GET, "/ai/calculateAILeftCount?generationType=field", null, token).getIntValue("data"));
    }
}
