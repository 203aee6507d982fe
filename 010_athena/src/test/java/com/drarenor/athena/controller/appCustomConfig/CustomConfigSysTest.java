package com.drarenor.athena.controller.appCustomConfig;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class CustomConfigSysTest extends AthenaTestBase {

    private static String config(String name, String type, String shareTenant) {
        return "{\"name\":\"" + name + "\",\"customControl\":[{\"type\":\"" + type + "\"}],\"shareTenantIdList\":[{\"shareTenantId\":\"" + shareTenant + "\"}]}";
    }

    @Test
    public void sysConfigIsSharedToAnotherTenant() {
        String owner = login("cso" + RUN, "9");
        grant(owner, "u1", "tenant:super");
        String other = login("csx" + RUN, "9");
        JSONObject added = call(HttpMethod.POST, "/customConfig/addSysCustomConfig", config("sys" + RUN, "gauge" + RUN, "csx" + RUN), owner).getJSONObject("data");
        String adpCode = added.getString("adpCode");
        assertEquals("cso" + RUN, added.getString("adpTenantId"));

        JSONArray own = call(HttpMethod.GET, "/customConfig/querySysCustomConfig", null, owner).getJSONArray("data");
        assertEquals(adpCode, own.getJSONObject(0).getString("adpCode"));
        JSONArray shared = call(HttpMethod.GET, "/customConfig/querySysCustomConfigShare", null, other).getJSONArray("data");
        assertEquals(adpCode, shared.getJSONObject(0).getString("adpCode"));
        JSONObject detail = call(HttpMethod.GET, "/customConfig/querySysCustomConfigDetail?adpCode=" + adpCode, null, owner).getJSONObject("data");
        assertEquals("csx" + RUN, detail.getJSONArray("shareTenantIdList").getJSONObject(0).getString("shareTenantId"));

        // a shared plugin is not deleted
        assertEquals(500, call(HttpMethod.POST, "/customConfig/deleteSysCustomConfig", "{\"adpCode\":\"" + adpCode + "\"}", owner).getIntValue("status"));
    }

    @Test
    public void updatedSysConfigIsTheSameConfigRenamed() {
        String owner = login("csr" + RUN, "9");
        grant(owner, "u1", "tenant:super");
        String controls = "\"customControl\":[{\"type\":\"gear" + RUN + "\"}],\"shareTenantIdList\":[]}";
        String adpCode = call(HttpMethod.POST, "/customConfig/addSysCustomConfig", "{\"name\":\"sysr" + RUN + "\"," + controls, owner)
                .getJSONObject("data").getString("adpCode");
        String renamed = "{\"adpCode\":\"" + adpCode + "\",\"name\":\"sysr2" + RUN + "\"," + controls;
        assertEquals("sysr2" + RUN, call(HttpMethod.POST, "/customConfig/updateSysCustomConfig", renamed, owner).getJSONObject("data").getString("name"));

        assertEquals("sysr2" + RUN, call(HttpMethod.GET, "/customConfig/querySysCustomConfigDetail?adpCode=" + adpCode, null, owner).getJSONObject("data").getString("name"));
        JSONArray own = call(HttpMethod.GET, "/customConfig/querySysCustomConfig", null, owner).getJSONArray("data");
        assertEquals(1, own.size());
        assertEquals("sysr2" + RUN, own.getJSONObject(0).getString("name"));
    }

    @Test
    public void sharingToATenantUnknownToIamIsRefused() {
        String owner = login("csu" + RUN, "9");
        grant(owner, "u1", "tenant:super");
        JSONObject refused = call(HttpMethod.POST, "/customConfig/addSysCustomConfig", config("sysu" + RUN, "knob" + RUN, "nobody" + RUN), owner);
        assertEquals(500, refused.getIntValue("status"));
        assertEquals(0, call(HttpMethod.GET, "/customConfig/querySysCustomConfig", null, owner).getJSONArray("data").size());
    }
}
