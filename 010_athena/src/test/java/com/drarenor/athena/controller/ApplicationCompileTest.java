/*
 * Exercises POST /application/compile end to end. Each test builds an application for its tenant
 * with AppDesignTestBase, compiles it as an admin, and finds the compiledData document by the code
 * the call returns. It then unzips the design and compiled packages that the DMC server stores and
 * checks their JSON. Other tests cover the compile log queries, refusal for users without rights,
 * and how task field rights and model events reach the compiled output.
 */
package com.drarenor.athena.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.Test;
import org.springframework.http.HttpMethod;

public class ApplicationCompileTest extends AppDesignTestBase {

    /**
     * Request body that compiles the develop branch as version 1.0 with the description "first";
     * tests look up files by that version, for example datamap/task/1.0.json.
     */
    private static String compile(String code) {
        return "{\"application\":\"" + code + "\",\"branch\":\"develop\",\"version\":\"1.0\",\"description\":\"first\"}";
    }

    @Test
    public void compileStoresDesignAndCompiledPackagesAndLogsIt() throws IOException {
        String code = "cmp" + RUN;
        String token = admin();
        application(code);

        JSONObject compiled = call(HttpMethod.POST, "/application/compile", compile(code), token);
        // The response's data field is the code of the stored compiledData document.
        Document data = develop().getCollection("compiledData").find(Filters.eq("code", compiled.getString("data"))).first();
        // The response JSON serves as the assertion message, so a failed compile shows why.
        assertEquals(compiled.toJSONString(), "first", data.getString("description"));
        assertEquals("develop", data.getString("branch"));
        // The design package holds the Mongo documents by collection and code, here the task under
        // mongo/datamap/task.
        assertTrue(entries(DMC.file(data.getString("designDataFileId"))).containsKey("mongo/datamap/task/" + code + "_TK.json"));
        Map<String, String> output = entries(DMC.file(data.getString("compiledDataFileId")));
        // Compiled files are named by version, and the task carries its code and compileVersion
        // 1.0.
        JSONObject task = JSON.parseObject(output.get("datamap/task/1.0.json"));
        assertEquals(code + "_TK", task.getString("code"));
        assertEquals("1.0", task.getString("compileVersion"));
        // A knowledge-graph relation file and a cypher script starting with a create statement are
        // produced as well.
        assertEquals(code + "_TK", JSON.parseObject(output.get("knowledgegraphSystem/applicationRelation/1.0.json")).getString("code"));
        assertTrue(output.get("cypher/1.0.json").startsWith("create (node:RelatedObject"));

        // One compile gives exactly one log entry, attributed to the admin user.
        JSONArray logs = call(HttpMethod.GET, "/application/queryCompileLog?application=" + code, null, token).getJSONArray("data");
        assertEquals(1, logs.size());
        assertEquals("admin@" + tenant, logs.getJSONObject(0).getString("user"));
        JSONObject latest = call(HttpMethod.GET, "/application/queryApplicationLatestCompileInfo?application=" + code, null, token).getJSONObject("data");
        assertEquals("1.0", latest.getString("latestCompileVersion"));
    }

    @Test
    public void signDocumentTaskViewLeavesTheChargeViewDisabled() throws IOException {
        String code = "cms" + RUN;
        String token = admin();
        application(code);
        // Two performer field rights: f1 is editable and shown, while f2 is disabled and hidden;
        // the charge list is empty.
        List<Document> performer = List.of(
                new Document("field", new Document("fieldId", "f1")).append("disabled", false).append("editable", true).append("hide", false),
                new Document("field", new Document("fieldId", "f2")).append("disabled", true).append("editable", false).append("hide", true));
        develop().getCollection("task").updateOne(Filters.eq("code", code + "_TK"), new Document("$set", new Document("executeType", "manual")
                .append("category", "DATA_ENTRY").append("pattern", "BUSINESS").append("relaDataEntryCode", code + "_pd")
                .append("fieldConfig", new Document("charge", new ArrayList<>()).append("performer", performer))));
        // A sign-document page design with one FORM_LIST layout holding both fields, linked to the
        // task through relaDataEntryCode.
        develop().getCollection("pageDesign").insertOne(new Document("code", code + "_pd").append("application", code).append("type", "DESIGNER-SIGN-DOCUMENT")
                .append("form", new Document("formSchema", new Document("userTableName", "t1")))
                .append("pageDsl", new Document("dataSources", new Document("ds", new Document()))
                        .append("layout", List.of(new Document("type", "FORM_LIST").append("group", List.of(new Document("schema", "f1"), new Document("schema", "f2")))))));

        JSONObject compiled = call(HttpMethod.POST, "/application/compile", compile(code), token);
        Document data = develop().getCollection("compiledData").find(Filters.eq("code", compiled.getString("data"))).first();
        JSONObject pages = JSON.parseObject(entries(DMC.file(data.getString("compiledDataFileId"))).get("datamap/pageView/1.0.json")).getJSONObject("pages");
        // The project-detail page is the charge view: with no charge rights its field is disabled
        // and no hideFields is set.
        JSONObject charge = pages.getJSONObject("project-detail").getJSONArray("layout").getJSONObject(0);
        assertEquals(true, charge.getJSONArray("group").getJSONObject(0).getBoolean("disabled"));
        assertNull(charge.get("hideFields"));
        // The task-detail page follows the performer rights, with f1 enabled and f2 listed in
        // hideFields.
        JSONObject task = pages.getJSONObject("task-detail").getJSONArray("layout").getJSONObject(0);
        assertEquals(false, task.getJSONArray("group").getJSONObject(0).getBoolean("disabled"));
        assertEquals("[\"f2\"]", task.getJSONArray("hideFields").toJSONString());
    }

    @Test
    public void userWithoutRightsOnTheApplicationMayNotCompile() {
        String code = "cmq" + RUN;
        application(code);
        // Logs in a user of another tenant who was never granted a role.
        String stranger = IAM.login(JSONObject.parseObject("{\"tenantId\":\"x" + RUN + "\",\"userId\":\"eve\",\"name\":\"eve\"}"));

        // The API answers with code -1, and nothing is stored for the application.
        assertEquals(-1, call(HttpMethod.POST, "/application/compile", compile(code), stranger).getIntValue("code"));
        assertEquals(0, develop().getCollection("compiledData").countDocuments(Filters.eq("application", code)));
    }

    @Test
    public void compileLogPagesHoldTheTenantsApplicationsOnly() {
        String code = "cml" + RUN;
        String token = admin();
        application(code);
        call(HttpMethod.POST, "/application/compile", compile(code), token);
        call(HttpMethod.POST, "/application/compile", compile(code), token);
        // An application and compile log of another tenant, which the page must leave out.
        develop().getCollection("application").insertOne(new Document("code", "foreign" + RUN).append("tenantId", "other" + RUN).append("abandon", 0));
        develop().getCollection("compileLog").insertOne(new Document("application", "foreign" + RUN).append("time", new Date()));

        // With a page size of 1, totalPageNum equals the total count.
        JSONObject page = call(HttpMethod.POST, "/application/compileLog", "{\"pageNum\":1,\"pageSize\":1}", token).getJSONObject("data");
        // The expected total comes from Mongo: logs of every application of this tenant. Other
        // tests of the same tenant may add logs, hence the check of at least 2.
        List<String> own = develop().getCollection("application").distinct("code", Filters.eq("tenantId", tenant), String.class).into(new ArrayList<>());
        long logs = develop().getCollection("compileLog").countDocuments(Filters.in("application", own));
        assertTrue(logs >= 2);
        assertEquals(logs, page.getLongValue("total"));
        assertEquals(logs, page.getLongValue("totalPageNum"));
        // The first entry is the newest, this test's own compile, with the application's name
        // filled in (equal to its code here).
        JSONObject newest = page.getJSONArray("data").getJSONObject(0);
        assertEquals(code, newest.getString("application"));
        assertEquals(code, newest.getString("applicationName"));
    }

    @Test
    public void compileTakesAModelEventWithoutAnEnableFlag() throws IOException {
        String code = "cmv" + RUN;
        String token = admin();
        application(code);
        // A basic model whose events use the target ids /code/md/service/model/create and
        // .../update.
        develop().getCollection("pageDesignModel").insertOne(new Document("code", code + "_m").append("application", code).append("serviceCode", code + "_s")
                .append("name", "model").append("modelType", "basic").append("needCreateApi", false)
                .append("model", new Document("name", code + "_m").append("fields", new ArrayList<>())));
        String target = "/" + code + "/md/" + code + "_s/" + code + "_m/";
        Document event = new Document("application", code).append("modelId", code + "_m").append("serviceCode", code + "_s").append("eventType", "standard");
        // The create event has no eventEnable, while the update event is explicitly N.
        develop().getCollection("eventTemplate").insertOne(new Document(event).append("eventId", target + "create"));
        develop().getCollection("eventTemplate").insertOne(new Document(event).append("eventId", target + "update").append("eventEnable", "N"));

        JSONObject compiled = call(HttpMethod.POST, "/application/compile", compile(code), token);
        Document data = develop().getCollection("compiledData").find(Filters.eq("code", compiled.getString("data"))).first();
        JSONArray mappings = JSON.parseObject(entries(DMC.file(data.getString("compiledDataFileId"))).get("designer/modelDriven/1.0.json"))
                .getJSONObject("publishModelDrivenInfo").getJSONArray("publishModels").getJSONObject(0).getJSONObject("schema").getJSONArray("eventMappings");
        // A missing flag is compiled as Y, and an explicit N is kept.
        assertEquals("Y", mappings.getJSONObject(0).getString("eventEnable"));
        assertEquals("N", mappings.getJSONObject(1).getString("eventEnable"));
    }
}
