/*
 * Checks that once an activity page uses a plugin's control type, the relation endpoints report
 * that use and the plugin is protected. While the type is in use, the plugin can neither drop it
 * nor be deleted. The test inserts an application through the primary repository and adds a plugin
 * with one control type. It creates a DATA_ENTRY activity from a pattern and upserts it with a
 * page body of that type. Then it queries the relation endpoints and tries to update and delete
 * the plugin.
 */
package com.drarenor.athena.controller.appCustomConfig;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

public class CustomConfigRelationTest extends AthenaTestBase {

    @Autowired
    private MongoPrimaryRepositoryDecorator primary;

    @Test
    public void reportUsingAControlIsListedAsItsRelation() {
        String app = "ccr" + RUN;
        String token = login(app, "9");
        grant(token, "u1", "tenant:super");
        // This application row supplies the applicationName "shop" that the relation lookup
        // reports.
        primary.insert(JSON.parseObject("{\"code\":\"" + app + "\",\"name\":\"shop\",\"tenantId\":\"" + app + "\"}", Application.class));
        String adpCode = call(HttpMethod.POST, "/customConfig/add", "{\"application\":\"" + app + "\",\"name\":\"rel" + RUN
                + "\",\"customControl\":[{\"type\":\"dial" + RUN + "\"}]}", token).getJSONObject("data").getString("adpCode");
        // The new activity's code is the targetCode expected from both relation lookups.
        String code = call(HttpMethod.POST, "/activityConfigs/addByPattern", "{\"pattern\":\"DATA_ENTRY\",\"application\":\"" + app
                + "\",\"name\":\"goods\",\"_pageModel\":\"dsl\"}", token).getJSONObject("data").getString("code");
        // Setting the page body's type to the plugin's control type is what makes the plugin
        // related.
        call(HttpMethod.POST, "/activityConfigs/upsertActivityConfigs", "{\"activityConfig\":{\"code\":\"" + code + "\",\"application\":\""
                + app + "\",\"name\":\"goods\",\"pages\":{\"body\":{\"type\":\"dial" + RUN + "\"}}}}", token);

        // The check returns the plugin's control types that are in use, here its only one.
        assertEquals("[\"dial" + RUN + "\"]", call(HttpMethod.GET, "/customConfig/checkCustomConfigIsRelated?adpCode=" + adpCode, null, token)
                .getJSONArray("data").toJSONString());
        JSONArray related = call(HttpMethod.GET, "/customConfig/getControlTypeRelatedInfo?customControlType=dial" + RUN, null, token).getJSONArray("data");
        assertEquals(1, related.size());
        assertEquals("shop", related.getJSONObject(0).getString("applicationName"));
        assertEquals(code, related.getJSONObject(0).getString("targetCode"));
        // The system-level lookup reports the same activity as target.
        assertEquals(code, call(HttpMethod.GET, "/customConfig/getSysControlTypeRelatedInfo?customControlType=dial" + RUN, null, token)
                .getJSONArray("data").getJSONObject(0).getString("targetCode"));

        // a control in use keeps its plugin: it is neither dropped from it nor deleted with it
        assertEquals(500, call(HttpMethod.POST, "/customConfig/update", "{\"adpCode\":\"" + adpCode + "\",\"application\":\"" + app
                + "\",\"name\":\"rel" + RUN + "\",\"customControl\":[{\"type\":\"vane" + RUN + "\"}]}", token).getIntValue("status"));
        // Deleting the plugin is refused with status 500, the same as the update above.
        JSONObject refused = call(HttpMethod.POST, "/customConfig/deleteCustomConfig", "{\"adpCode\":\"" + adpCode + "\",\"application\":\"" + app + "\"}", token);
        assertEquals(500, refused.getIntValue("status"));
    }
}
