/*
 * Checks how the application listing endpoints filter by tenant: /application/get with a name
 * condition and an optional auth role, /application/query by code, and getApplicationByGitlab.
 * Most applications are written straight into Mongo by insertApplication. One is added through
 * /application/add, and that is the only one the auth=application:mgr listing returns.
 */
package com.drarenor.athena.controller;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpMethod;

public class ApplicationQueryTest extends AthenaTestBase {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Test
    public void tenantSeesItsOwnApplicationsMatchingTheCondition() {
        String tenant = "q" + RUN;
        insertApplication("qa1" + RUN, "Sales orders", tenant);
        insertApplication("qa2" + RUN, "Stock", tenant);
        insertApplication("qa3" + RUN, "Sales elsewhere", "other" + RUN);
        String token = login(tenant, "9");

        // The condition sALES matches 'Sales orders' regardless of case. 'Sales elsewhere' belongs
        // to another tenant, so the total is 1.
        JSONObject page = call(HttpMethod.GET, "/application/get?condition=sALES&pageNum=1&pageSize=10", null, token).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        assertEquals("qa1" + RUN, page.getJSONArray("data").getJSONObject(0).getString("code"));

        assertEquals("Stock", call(HttpMethod.GET, "/application/query?code=qa2" + RUN, null, token).getJSONObject("data").getString("name"));
    }

    @Test
    public void askingForARoleListsOnlyTheApplicationsTheUserHoldsItOn() {
        String tenant = "r" + RUN;
        String token = login(tenant, "9");
        call(HttpMethod.POST, "/application/add", "{\"code\":\"ra1" + RUN + "\",\"name\":\"Mine\",\"appType\":1,"
                + "\"lang\":{\"name\":{\"zh_CN\":\"Mine\",\"zh_TW\":\"Mine\",\"en_US\":\"Mine\"}}}", token);
        insertApplication("ra2" + RUN, "Theirs", tenant);

        // With auth=application:mgr only ra1, the application created through add, is listed.
        // Without auth, both of the tenant's applications count.
        JSONObject page = call(HttpMethod.GET, "/application/get?condition=&auth=application:mgr", null, token).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        assertEquals("ra1" + RUN, page.getJSONArray("data").getJSONObject(0).getString("code"));
        assertEquals(2, call(HttpMethod.GET, "/application/get?condition=", null, token).getJSONObject("data").getIntValue("total"));
    }

    @Test
    public void gitlabListHoldsOnlyTheTenantsApplications() {
        String tenant = "g" + RUN;
        insertApplication("ga1" + RUN, "Own", tenant);
        insertApplication("ga2" + RUN, "Foreign", "other" + RUN);

        // ga2 belongs to another tenant and is left out of the list.
        JSONArray apps = call(HttpMethod.GET, "/application/getApplicationByGitlab", null, login(tenant, "9")).getJSONArray("data");
        assertEquals(1, apps.size());
        assertEquals("ga1" + RUN, apps.getJSONObject(0).getString("code"));
    }

    /**
     * Writes a minimal application document (abandon 0, appType 1) for the given tenant, without
     * going through the add endpoint.
     */
    private void insertApplication(String code, String name, String tenantId) {
        mongoTemplate.getCollection("application").insertOne(new Document("code", code).append("name", name)
                .append("tenantId", tenantId).append("abandon", 0).append("appType", 1));
    }
}
