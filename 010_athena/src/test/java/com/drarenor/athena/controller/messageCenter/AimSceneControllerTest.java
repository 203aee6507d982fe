package com.drarenor.athena.controller.messageCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.junit.Test;

public class AimSceneControllerTest extends AthenaTestBase {

    @Test
    public void applicationScenesListTheirTriggerEventAndChannels() {
        post("/aimEvent/insert", "{\"eventId\":\"EV_S1\",\"eventName\":\"shipped\",\"application\":\"scapp\",\"lang\":{\"eventName\":{\"en_US\":\"shipped\"}}}");
        JSONObject scene = post("/aimScene/insert", "{\"application\":\"scapp\",\"type\":{\"name\":\"notify\",\"eventLevel\":2,"
                + "\"triggerId\":\"EV_S1\",\"triggerLevel\":2,\"disabled\":false,\"lang\":{}},\"settings\":[{\"type\":\"mail\"},{\"type\":\"sms\"},{\"type\":\"mail\"}]}")
                .getJSONObject("data");
        assertTrue(scene.getJSONObject("type").getString("id").startsWith("SC_"));

        JSONObject row = JSON.parseObject(rest.getForObject("/aimScene/application/queryByCondition?application=scapp&condition=NOT&pageNum=1&pageSize=10", String.class))
                .getJSONObject("data").getJSONArray("data").getJSONObject(0);
        assertEquals("shipped", row.getString("eventName"));
        assertEquals("邮件、短信", row.getString("channels"));
        assertEquals(scene.getJSONObject("type").getString("sid"), row.getString("id"));
    }

    @Test
    public void disablingAPlatformSceneIsKeptPerApplication() throws Exception {
        post(String.format("http://127.0.0.1:%d/restful/service/emc/scene/platform", EMC.getPort()),
                "{\"type\":{\"id\":\"PSC_1\",\"sid\":\"1\",\"name\":\"platform scene\",\"eventLevel\":1,\"disabled\":false},\"settings\":[{\"type\":\"sms\"}]}");

        post("/aimScene/status/update", "{\"sceneId\":\"PSC_1\",\"disabled\":true,\"eventLevel\":1,\"application\":\"scapp2\"}");
        JSONObject row = platformRow("scapp2");
        assertTrue(row.getBoolean("disabled"));
        assertEquals("短信", row.getString("channels"));
        assertFalse(platformRow("otherapp").getBoolean("disabled"));

        post("/aimScene/status/update", "{\"sceneId\":\"PSC_1\",\"disabled\":false,\"eventLevel\":1,\"application\":\"scapp2\"}");
        assertFalse(platformRow("scapp2").getBoolean("disabled"));
    }

    @Test
    public void aCopiedSceneLocksItsTriggerTiming() {
        String sid = post("/aimScene/insert", "{\"application\":\"scapp3\",\"type\":{\"name\":\"orig\",\"eventLevel\":2,\"triggerId\":\"EV_X\",\"lang\":{}}}")
                .getJSONObject("data").getJSONObject("type").getString("sid");
        JSONObject copy = post("/aimScene/copy", "{\"sceneId\":\"" + sid + "\",\"eventLevel\":2,\"application\":\"scapp3\",\"name\":\"copy\"}")
                .getJSONObject("data");
        assertEquals("orig", JSON.parseObject(rest.getForObject("/aimScene/detail/" + sid + "?eventLevel=2&application=scapp3", String.class))
                .getJSONObject("data").getJSONObject("type").getString("name"));
        JSONObject detail = JSON.parseObject(rest.getForObject("/aimScene/detail/" + copy.getJSONObject("type").getString("sid")
                + "?eventLevel=2&application=scapp3", String.class)).getJSONObject("data");
        assertFalse(detail.getBoolean("triggerTimingIsEdit"));
        assertEquals(copy.getJSONObject("type").getString("sourceId"), "SC_" + sid);
    }

    private JSONObject platformRow(String application) {
        return JSON.parseObject(rest.getForObject("/aimScene/platform/queryByCondition?application=" + application, String.class))
                .getJSONObject("data").getJSONArray("data").getJSONObject(0);
    }
}
