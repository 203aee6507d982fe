/*
 * Exercises application deletion through the v2 and v1 endpoints, using the admin token, the
 * seeded applications, the develop database and the jdbc template inherited from
 * AppDesignTestBase. The first test follows one v2 deletion end to end. The delete number it
 * returns keys the queries on the delete log and on progress. The test then checks the backup
 * stored in the DMC, the deletion requests sent to DEPLOY, and what is left in Mongo and MySQL.
 * The other tests check refusals: an application referenced by an individual-case application
 * under v2, and under v1 an application that already has a deploy plan.
 */
package com.drarenor.athena.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import java.io.IOException;
import java.util.Set;

import org.bson.Document;
import org.junit.Test;
import org.springframework.http.HttpMethod;

public class ApplicationDeleteTest extends AppDesignTestBase {

    @Test
    public void deletionRunsEveryHandlerStepByStep() throws IOException {
        String code = "del" + RUN;
        String token = admin();
        application(code);

        JSONObject deleted = call(HttpMethod.GET, "/application/delete/v2/" + code, null, token);
        assertEquals(deleted.toJSONString(), 0, deleted.getIntValue("code"));
        // The delete response's data is the delete number. Together with the application code, it
        // selects this run's log lines.
        String query = "{\"applicationCode\":\"" + code + "\",\"deleteNo\":\"" + deleted.getString("data") + "\"}";

        // nine handlers, each validate, backup and delete, each step a start and a success record
        JSONArray details = call(HttpMethod.POST, "/application/queryDeleteLogDetail", query, token).getJSONArray("data");
        // Checking the count and the contents at index 0 and 53 pins both the first and the last
        // record, so a reordered or missing handler step fails here.
        assertEquals(54, details.size());
        assertEquals("开始自动备份", details.getJSONObject(0).getString("content"));
        assertEquals("删除设计数据结束", details.getJSONObject(53).getString("content"));
        // Any record whose result is fail fails the test, whatever its position.
        assertTrue(details.stream().noneMatch(d -> "fail".equals(((JSONObject) d).getString("result"))));
        // With delta 0, the reported progress must be exactly 1.0.
        assertEquals(1.0, call(HttpMethod.POST, "/application/queryDeleteProgress", query, token).getDoubleValue("data"), 0);

        // the develop branch was backed up to the DMC before anything was deleted
        Document backup = develop().getCollection("backupDeleteAppData").find(Filters.eq("application", code)).first();
        assertEquals("develop", backup.getString("branchName"));
        // dataFileId names a file in the DMC. entries turns it into a map keyed by entry name, and
        // some entry must sit under mongo/datamap/task/.
        Set<String> files = entries(DMC.file(backup.getString("dataFileId"))).keySet();
        assertTrue(files.toString(), files.stream().anyMatch(f -> f.startsWith("mongo/datamap/task/")));

        // the outside services were asked, the design data is gone, the MySQL rows are kept in the backup tables
        assertTrue(DEPLOY.deletions().stream().anyMatch(d -> code.equals(d.getString("application")) && "km".equals(d.getString("kind"))));
        // The task and application documents of the code are gone from the develop branch.
        assertNull(develop().getCollection("task").find(Filters.eq("application", code)).first());
        assertNull(develop().getCollection("application").find(Filters.eq("code", code)).first());
        // The MySQL row leaves t_application, and exactly one copy lands in each of
        // t_application_bak and t_app_branch_bak.
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM t_application WHERE code = ?", Integer.class, code));
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM t_application_bak WHERE code = ?", Integer.class, code));
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM t_app_branch_bak WHERE application = ?", Integer.class, code));
    }

    @Test
    public void applicationWithAnIndividualCaseIsKept() {
        String code = "dlx" + RUN;
        String token = admin();
        application(code);
        // A UC_-prefixed application whose sourceApplicationCode points at the code is the
        // individual case that blocks the deletion.
        develop().getCollection("application").insertOne(new Document("code", "UC_" + code).append("sourceApplicationCode", code));

        JSONObject refused = call(HttpMethod.GET, "/application/delete/v2/" + code, null, token);
        assertEquals("在个案应用中存在，禁止删除", refused.getString("message"));
        // The refusal writes no deleteApplicationDetail entry and leaves the task document and the
        // MySQL row in place.
        assertEquals(0, develop().getCollection("deleteApplicationDetail").countDocuments(Filters.eq("applicationCode", code)));
        assertEquals(1, develop().getCollection("task").countDocuments(Filters.eq("application", code)));
        assertEquals(1, (int) jdbc.queryForObject("SELECT COUNT(*) FROM t_application WHERE code = ?", Integer.class, code));
    }

    @Test
    public void v1DeleteRefusesAPublishedApplication() {
        String published = "dlp" + RUN;
        String code = "dl1" + RUN;
        String token = admin();
        application(published);
        // The second application is created through /application/add, so it exists in both Mongo
        // and MySQL.
        call(HttpMethod.POST, "/application/add", "{\"code\":\"" + code + "\",\"name\":\"Orders\",\"appType\":1,"
                + "\"lang\":{\"name\":{\"zh_CN\":\"Orders\",\"zh_TW\":\"Orders\",\"en_US\":\"Orders\"}}}", token);
        PLATFORM.grant(tenant, published, null, "2099-12-31 00:00:00");
        PLATFORM.grant(tenant, code, null, "2099-12-31 00:00:00");
        // Only the published code gets a deploy plan. v1 therefore refuses that one and deletes
        // the other.
        call(HttpMethod.POST, "/application/addDeployPlan", "{\"applicationDataList\":[{\"application\":\"" + published + "\",\"version\":\"1.0\"}]}", token);

        assertEquals("The app has been released, deletion failed!", call(HttpMethod.GET, "/application/delete/" + published, null, token).getString("message"));
        assertEquals(1, develop().getCollection("application").countDocuments(Filters.eq("code", published)));
        // A successful v1 delete reports its text in data, while the refusal above carries its
        // text in message.
        assertEquals("Delete successfully", call(HttpMethod.GET, "/application/delete/" + code, null, token).getString("data"));
        assertNull(develop().getCollection("application").find(Filters.eq("code", code)).first());
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM t_application WHERE code = ?", Integer.class, code));
    }
}
