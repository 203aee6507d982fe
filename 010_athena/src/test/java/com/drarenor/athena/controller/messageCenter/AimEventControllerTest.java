package com.drarenor.athena.controller.messageCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.junit.Test;
import org.springframework.http.ResponseEntity;

public class AimEventControllerTest extends AthenaTestBase {

    @Test
    public void appEventsComeBeforePlatformEventsWithFullPaths() {
        String body = "{\"eventId\":\"EV_APP1\",\"eventName\":\"order created\",\"application\":\"evapp\","
                + "\"eventBodyExplain\":[{\"data_name\":\"order\",\"field\":[{\"data_name\":\"item\",\"field\":[{\"data_name\":\"sku\"}]}]}]}";
        assertEquals(0, post("/aimEvent/insert", body).getIntValue("code"));
        rest.postForEntity(String.format("http://127.0.0.1:%d/restful/service/emc/event/platform", EMC.getPort()),
                JSON.parseObject("{\"eventId\":\"EV_PLAT1\",\"eventName\":\"platform\"}"), String.class);

        JSONArray events = JSON.parseObject(rest.getForObject("/aimEvent/queryEventOfPlatFormAndApp?application=evapp", String.class))
                .getJSONArray("data");
        assertEquals("EV_APP1", events.getJSONObject(0).getString("eventId"));
        assertEquals("EV_PLAT1", events.getJSONObject(events.size() - 1).getString("eventId"));
        assertEquals(1, events.getJSONObject(events.size() - 1).getIntValue("eventLevel"));
        JSONObject item = events.getJSONObject(0).getJSONArray("eventBodyExplain").getJSONObject(0).getJSONArray("field").getJSONObject(0);
        assertEquals("order.item", item.getString("fullPath"));
        assertEquals("order.item.sku", item.getJSONArray("field").getJSONObject(0).getString("fullPath"));
    }

    @Test
    public void eventUsedByASceneIsNotDeleted() {
        post("/aimEvent/insert", "{\"eventId\":\"EV_USED\",\"application\":\"evapp2\"}");
        post("/aimScene/insert", "{\"application\":\"evapp2\",\"type\":{\"name\":\"s\",\"triggerId\":\"EV_USED\",\"eventLevel\":2}}");

        ResponseEntity<String> response = rest.getForEntity("/aimEvent/delete?eventId=EV_USED", String.class);
        assertTrue(response.getStatusCode().isError());
        assertEquals("EV_USED", JSON.parseObject(rest.getForObject("/aimEvent/detail?eventId=EV_USED", String.class))
                .getJSONObject("data").getString("eventId"));
    }

    @Test
    public void listPagesAndCountsByApplication() {
        for (int i = 0; i < 3; i++) {
            post("/aimEvent/insert", "{\"eventId\":\"EV_P" + i + "\",\"eventName\":\"paged\",\"application\":\"evapp3\"}");
        }
        JSONObject page = post("/aimEvent/queryList", "{\"application\":\"evapp3\",\"pageNum\":2,\"pageSize\":2}").getJSONObject("data");
        assertEquals(3, page.getIntValue("total"));
        assertEquals(2, page.getIntValue("totalPageNum"));
        assertEquals(1, page.getJSONArray("data").size());
    }
}
