/*
 * Tests the solution features that read applicationConfig documents and the
 * SolutionPermissionVerification preset. Cards from querySolutionCards follow the sort field,
 * querySolutionDesigner returns designer settings keyed by appType, and queryNavigationBar returns
 * the bar of an application's appType. The last two tests place appType 93 under solution SOL93 in
 * the preset. verifySolutionPermission then fails until PLATFORM grants SOL93 to the tenant, and a
 * deploy plan for an appType 93 application from an ungranted tenant is refused.
 */
package com.drarenor.athena.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpMethod;

public class ApplicationSolutionTest extends AthenaTestBase {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Test
    public void solutionCardsDesignersAndNavigationBarComeFromTheTypeConfigs() {
        // appType 91 is inserted first but has sort 2, against sort 1 for 92. So 'early' is
        // expected ahead of 'late'.
        mongoTemplate.getCollection("applicationConfig").insertOne(Document.parse("{appType:91,name:'late',popular:1,sort:2,"
                + "designer:{route:'/designer/91'},navigationBar:[{id:'model'},{id:'publish'}]}"));
        mongoTemplate.getCollection("applicationConfig").insertOne(Document.parse("{appType:92,name:'early',popular:1,sort:1}"));
        mongoTemplate.getCollection("application").insertOne(new Document("code", "sa" + RUN).append("appType", 91).append("abandon", 0));
        String token = login("s" + RUN, "9");

        JSONArray cards = call(HttpMethod.GET, "/application/querySolutionCards?popular=1", null, token).getJSONArray("data");
        assertEquals("early", cards.getJSONObject(0).getString("name"));
        assertEquals("late", cards.getJSONObject(1).getString("name"));
        // The designer map is keyed by the appType as the string 91.
        assertEquals("/designer/91", call(HttpMethod.GET, "/application/querySolutionDesigner", null, token)
                .getJSONObject("data").getJSONObject("91").getString("route"));
        // Entry 1 of the application's bar is publish, taken from appType 91's navigationBar.
        assertEquals("publish", call(HttpMethod.GET, "/application/queryNavigationBar?appCode=sa" + RUN, null, token)
                .getJSONArray("data").getJSONObject(1).getString("id"));
    }

    /** A solution whose applications the tenant must be authorised for (the shipped preset lists none). */
    private void plannerSolution() {
        // updateOne without upsert changes only an existing presetData entry. Its value is JSON
        // held as a string.
        mongoTemplate.getCollection("presetData").updateOne(new Document("key", "SolutionPermissionVerification"), new Document("$set",
                new Document("value", "{\"solution\":[{\"solutionCode\":\"SOL93\",\"solutionType\":93,\"solutionName\":\"Planner\"}]}")));
    }

    @Test
    public void solutionTypeNeedsTheTenantsAuthorization() {
        plannerSolution();
        String tenant = "v" + RUN;
        String token = login(tenant, "9");
        JSONObject refused = call(HttpMethod.GET, "/application/verifySolutionPermission?appType=93", null, token);
        assertEquals(500, refused.getIntValue("status"));

        // Once SOL93 is granted to the tenant until 2099, the same check returns code 0.
        PLATFORM.grant(tenant, "SOL93", null, "2099-01-01 00:00:00");
        assertEquals(Integer.valueOf(0), call(HttpMethod.GET, "/application/verifySolutionPermission?appType=93", null, token).getInteger("code"));
    }

    @Test
    public void unauthorizedSolutionAppIsNotPublished() {
        plannerSolution();
        String code = "pl" + RUN;
        mongoTemplate.getCollection("application").insertOne(new Document("code", code).append("appType", 93).append("abandon", 0));
        String plan = "{\"application\":\"" + code + "\",\"applicationDataList\":[{\"application\":\"" + code + "\"}]}";
        // The refusal is status 500, and no recorded deployment mentions the code.
        assertEquals(500, call(HttpMethod.POST, "/application/addDeployPlan", plan, login("w" + RUN, "9")).getIntValue("status"));
        assertFalse(DEPLOY.deployments().values().stream().anyMatch(d -> d.toJSONString().contains(code)));
    }
}
