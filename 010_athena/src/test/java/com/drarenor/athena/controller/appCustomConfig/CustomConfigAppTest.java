/*
 * Covers the custom-config endpoints for plugins that declare custom control types, and the lookup
 * of custom components in an application's pages. The first test takes a plugin through add, list,
 * update, detail and delete. It checks the assigned adpCode and the refusal of a control type that
 * another plugin already has. The other two tests insert raw application and page documents into
 * Mongo and read the components the endpoint derives from them.
 */
package com.drarenor.athena.controller.appCustomConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpMethod;

public class CustomConfigAppTest extends AthenaTestBase {

    @Autowired
    private MongoTemplate mongoTemplate;

    private static String config(String adpCode, String app, String name, String type) {
        // Omits adpCode when null, as for add, and includes it for update; the config always
        // declares one control of the given type titled T.
        return "{" + (adpCode == null ? "" : "\"adpCode\":\"" + adpCode + "\",") + "\"application\":\"" + app + "\",\"name\":\"" + name
                + "\",\"path\":\"/p\",\"customControl\":[{\"type\":\"" + type + "\",\"title\":\"T\"}]}";
    }

    @Test
    public void appConfigIsAddedListedUpdatedAndDeleted() {
        String token = login("cc" + RUN, "9");
        grant(token, "u1", "tenant:super");
        // App, plugin names and control types carry RUN, so configs left by earlier runs cannot
        // share them.
        String app = "ccapp" + RUN;
        JSONObject added = call(HttpMethod.POST, "/customConfig/add", config(null, app, "plug" + RUN, "star" + RUN), token);
        String adpCode = added.getJSONObject("data").getString("adpCode");
        // The adpCode is assigned by the server and is expected to start with "CS".
        assertTrue(added.toJSONString(), adpCode.startsWith("CS"));

        JSONArray list = call(HttpMethod.GET, "/customConfig/queryCustomConfig/" + app, null, token).getJSONArray("data");
        assertEquals(1, list.size());
        assertEquals("star" + RUN, list.getJSONObject(0).getJSONArray("customControl").getJSONObject(0).getString("type"));

        // The update sends a new name and a different control type, and the detail query must show
        // both.
        call(HttpMethod.POST, "/customConfig/update", config(adpCode, app, "plug2" + RUN, "moon" + RUN), token);
        JSONObject detail = call(HttpMethod.GET, "/customConfig/queryCustomConfigDetail?adpCode=" + adpCode, null, token).getJSONObject("data");
        assertEquals("plug2" + RUN, detail.getString("name"));
        assertEquals("moon" + RUN, detail.getJSONArray("customControl").getJSONObject(0).getString("type"));

        // a second plugin may not offer a control type another one already has
        assertEquals(500, call(HttpMethod.POST, "/customConfig/add", config(null, app, "plug3" + RUN, "moon" + RUN), token).getIntValue("status"));

        // Deleting takes both adpCode and application; afterwards the list for the app is empty.
        call(HttpMethod.POST, "/customConfig/deleteCustomConfig", "{\"adpCode\":\"" + adpCode + "\",\"application\":\"" + app + "\"}", token);
        assertEquals(0, call(HttpMethod.GET, "/customConfig/queryCustomConfig/" + app, null, token).getJSONArray("data").size());
    }

    @Test
    public void customComponentsOfAPageAreThoseOfNoStandardType() {
        String app = "ccc" + RUN;
        mongoTemplate.getCollection("application").insertOne(new Document("code", app).append("name", app));
        // The layout nests a group inside FORM_LIST, so the lookup must search nested groups as
        // well.
        mongoTemplate.getCollection("pageDesign").insertOne(Document.parse("{code:'" + app + "_P',application:'" + app + "',name:'orders',"
                + "pageUIElement:[{elements:{layout:[{type:'INPUT',headerName:'no'},{type:'FORM_LIST',headerName:'lines',"
                + "group:[{type:'DATEPICKER',headerName:'date'},{type:'SIGNATURE_PAD',headerName:'signed'}]}]}}]}"));

        JSONArray components = call(HttpMethod.GET, "/customConfig/queryCustomComponents/" + app, null, login("ccc" + RUN, "9")).getJSONArray("data");
        // Of the four element types only SIGNATURE_PAD, inside the nested group, is expected as a
        // custom component.
        assertEquals(1, components.size());
        assertEquals("signed", components.getJSONObject(0).getString("name"));
    }

    @Test
    public void customizedPageStaysACustomComponentOnLaterQueries() {
        String app = "cccz" + RUN;
        mongoTemplate.getCollection("application").insertOne(new Document("code", app).append("name", app));
        // Only isCustomize flags are given: one on the page design's DSL and one on a page of the
        // page view, with no elements.
        mongoTemplate.getCollection("pageDesign").insertOne(Document.parse("{code:'" + app + "_P',application:'" + app + "',name:'orders',"
                + "pageDsl:{isCustomize:true}}"));
        mongoTemplate.getCollection("pageView").insertOne(Document.parse("{code:'" + app + "_V',application:'" + app + "',"
                + "pages:{'task-detail':{isCustomize:true}}}"));

        String token = login("cccz" + RUN, "9");
        // Querying twice checks that the first query does not change what the second returns.
        for (int i = 0; i < 2; i++) {
            JSONArray components = call(HttpMethod.GET, "/customConfig/queryCustomComponents/" + app, null, token).getJSONArray("data");
            // Two entries are expected, both with the same fixed name checked below.
            assertEquals(components.toJSONString(), 2, components.size());
            assertEquals("定制界面组件", components.getJSONObject(0).getString("name"));
            assertEquals("定制界面组件", components.getJSONObject(1).getString("name"));
        }
    }
}
