/*
 * Covers adding, updating and querying applications through the controller, reading the stored
 * Mongo document back. The tests check the stored tenant and appToken, the modules registered on
 * PLATFORM, the rejection of a duplicate add, and the asset flags of a model-driven appType 5
 * application. The last test covers taking over an application IAM already knows, which succeeds
 * only with its appToken.
 */
package com.drarenor.athena.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpMethod;

public class ApplicationEditTest extends AthenaTestBase {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Test
    public void addedApplicationIsRegisteredOwnedAndEditable() {
        String tenant = "e" + RUN;
        String code = "ea" + RUN;
        String token = login(tenant, "9");
        JSONObject added = call(HttpMethod.POST, "/application/add", "{\"code\":\"" + code + "\",\"name\":\"Orders\",\"appType\":1,"
                + "\"lang\":{\"name\":{\"zh_CN\":\"Orders\",\"zh_TW\":\"Orders\",\"en_US\":\"Orders\"}}}", token);
        // Success is the literal data 'Save successfully'. The whole response serves as the
        // failure message.
        assertEquals(added.toJSONString(), "Save successfully", added.getString("data"));

        Document stored = mongoTemplate.getCollection("application").find(new Document("code", code)).first();
        assertEquals(tenant, stored.getString("tenantId"));
        assertNotNull(stored.getString("appToken"));
        // The new code is registered on PLATFORM with five entries under modules.modules.
        assertEquals(5, PLATFORM.good(code).getJSONObject("modules").getJSONArray("modules").size());

        // The update body carries no lang. The following query must return the new name.
        call(HttpMethod.POST, "/application/update", "{\"code\":\"" + code + "\",\"name\":\"Purchase orders\",\"appType\":1}", token);
        assertEquals("Purchase orders", call(HttpMethod.GET, "/application/query?code=" + code, null, token).getJSONObject("data").getString("name"));
        // Adding the same code again answers with status 500 in the body rather than a code field.
        assertEquals(500, call(HttpMethod.POST, "/application/add", "{\"code\":\"" + code + "\",\"name\":\"again\",\"appType\":1}", token).getIntValue("status"));
    }

    @Test
    public void modelDrivenApplicationIsAddedWithItsAssetsMarkedInitialised() {
        String code = "md" + RUN;
        String token = login("e5" + RUN, "9");
        JSONObject added = call(HttpMethod.POST, "/application/add", "{\"code\":\"" + code + "\",\"name\":\"Models\",\"appType\":5,"
                + "\"lang\":{\"name\":{\"zh_CN\":\"Models\",\"zh_TW\":\"Models\",\"en_US\":\"Models\"}}}", token);
        assertEquals(added.toJSONString(), "Save successfully", added.getString("data"));
        // appType 5 stores assetInitFlag with both DTD and all set to true.
        Document flags = mongoTemplate.getCollection("application").find(new Document("code", code)).first().get("assetInitFlag", Document.class);
        assertEquals(true, flags.getBoolean("DTD"));
        assertEquals(true, flags.getBoolean("all"));
    }

    @Test
    public void applicationAlreadyInIamIsTakenOverOnlyWithItsToken() {
        String code = "iam" + RUN;
        // IAM.app registers the code first and returns the appToken that the add must then
        // present.
        String appToken = IAM.app(code, "Legacy").getString("appToken");
        String token = login("e2" + RUN, "9");
        // %s is filled with nothing, a wrong appToken, or the right one. The first gives code -1,
        // the second status 500, and only the third stores the application with IAM's token.
        String add = "{\"code\":\"" + code + "\",\"name\":\"Legacy\",\"appType\":1%s}";
        assertEquals(-1, call(HttpMethod.POST, "/application/add", String.format(add, ""), token).getIntValue("code"));
        assertEquals(500, call(HttpMethod.POST, "/application/add", String.format(add, ",\"appToken\":\"wrong\""), token).getIntValue("status"));

        call(HttpMethod.POST, "/application/add", String.format(add, ",\"appToken\":\"" + appToken + "\""), token);
        assertEquals(appToken, mongoTemplate.getCollection("application").find(new Document("code", code)).first().getString("appToken"));
    }
}
