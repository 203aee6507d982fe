package com.drarenor.athena.controller.modeldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class ModelDriverTargetTest extends AthenaTestBase {
    private final String tenant = "sct-" + RUN;

    @Test
    public void bindsServiceCodesToAnApplication() {
        String token = login(tenant, "9");
        JSONObject added = call(HttpMethod.POST, "/modelDriverTarget/servicecode/add",
                "{\"application\":\"sctApp\",\"serviceCode\":\"svc-a\"}", token).getJSONObject("data");
        assertEquals(tenant, added.getString("adpTenantId"));
        call(HttpMethod.POST, "/modelDriverTarget/servicecode/batchAdd",
                "{\"application\":\"sctApp\",\"serviceCodes\":[\"svc-a\",\"svc-b\"]}", token);
        call(HttpMethod.POST, "/modelDriverTarget/servicecode/update", "{\"objectId\":\"" + added.getString("objectId")
                + "\",\"application\":\"sctApp\",\"serviceCode\":\"svc-c\"}", token);

        JSONArray list = call(HttpMethod.POST, "/modelDriverTarget/servicecode/queryList", "{\"application\":\"sctApp\"}", token).getJSONArray("data");
        assertEquals(2, list.size());
        assertTrue(list.toJSONString().contains("svc-c"));

        call(HttpMethod.POST, "/modelDriverTarget/servicecode/delete", "{\"objectIds\":[\"" + added.getString("objectId") + "\"]}", token);
        list = call(HttpMethod.POST, "/modelDriverTarget/servicecode/queryList", "{\"application\":\"sctApp\"}", token).getJSONArray("data");
        assertEquals("svc-b", list.getJSONObject(0).getString("serviceCode"));
    }

    @Test
    public void refusesAServiceCodeTheApplicationHasAlready() {
        String token = login(tenant, "9");
        String body = "{\"application\":\"sctApp2\",\"serviceCode\":\"svc-x\"}";
        call(HttpMethod.POST, "/modelDriverTarget/servicecode/add", body, token);
        assertEquals(500, call(HttpMethod.POST, "/modelDriverTarget/servicecode/add", body, token).getIntValue("status"));
    }
}
