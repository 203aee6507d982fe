package com.drarenor.athena.controller.dictionary;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.service.dictionary.DictionaryService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

public class DictionaryV2Test extends AthenaTestBase {

    @Autowired
    private DictionaryService dictionaryService;

    private static String addition(String key, String standard) {
        return "{\"dictionaryAddList\":[{\"key\":\" " + key + " \",\"description\":\"d\",\"standard\":\"" + standard + "\","
                + "\"values\":[{\"code\":\"2\",\"value\":\"two\",\"lang\":{\"value\":{\"en_US\":\"Two\"}}},{\"code\":\"1\",\"value\":\"one\"}]}]}";
    }

    @Test
    public void addedDictionaryIsServedByKeyOnceOnly() {
        String token = login("t2" + RUN, "9");
        JSONArray added = call(HttpMethod.POST, "/dictionary/V2/add", addition("size", "N"), token).getJSONArray("data");
        assertEquals("t2" + RUN + "-size", added.getJSONObject(0).getString("enumKey"));
        assertEquals("1", added.getJSONObject(0).getString("auditStatus"));

        JSONArray options = call(HttpMethod.GET, "/dictionary/V2/getDictByEnumKey?enumKey=t2" + RUN + "-size", null, token).getJSONArray("data");
        assertEquals("1", options.getJSONObject(0).getString("code"));
        assertEquals("Two", options.getJSONObject(1).getString("value"));
        assertEquals(500, call(HttpMethod.POST, "/dictionary/V2/add", addition("size", "N"), token).getIntValue("status"));
    }

    @Test
    public void otherTenantsSeePlatformStandardsOnlyOnceApproved() {
        String platform = login("p" + RUN, "3");
        String other = login("o" + RUN, "9");
        String enumKey = call(HttpMethod.POST, "/dictionary/V2/add", addition("level" + RUN, "Y"), platform)
                .getJSONArray("data").getJSONObject(0).getString("enumKey");
        String query = "{\"pageIndex\":1,\"pageSize\":10,\"condition\":\"level" + RUN + "\"}";
        assertEquals(0, call(HttpMethod.POST, "/dictionary/V2/queryDictionaryPageable", query, other).getJSONObject("data").getIntValue("total"));

        grant(platform, "u1", "dataStandard:mgr");
        call(HttpMethod.POST, "/dictionary/audit?type=pass", "[\"" + enumKey + "\"]", platform);
        JSONObject page = call(HttpMethod.POST, "/dictionary/V2/queryDictionaryPageable", query, other).getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        assertEquals("3", page.getJSONArray("records").getJSONObject(0).getString("auditStatus"));

        assertEquals(500, call(HttpMethod.POST, "/dictionary/V2/batchDelete", "{\"keys\":[\"" + enumKey + "\"]}", platform).getIntValue("status"));
    }

    @Test
    public void batchDeleteLeavesOtherTenantsDictionaries() {
        String owner = login("d" + RUN, "9");
        String other = login("e" + RUN, "9");
        String enumKey = call(HttpMethod.POST, "/dictionary/V2/add", addition("colour", "N"), owner)
                .getJSONArray("data").getJSONObject(0).getString("enumKey");
        call(HttpMethod.POST, "/dictionary/V2/batchDelete", "{\"keys\":[\"" + enumKey + "\"]}", other);
        assertEquals(2, call(HttpMethod.GET, "/dictionary/V2/getDictByEnumKey?enumKey=" + enumKey, null, owner).getJSONArray("data").size());
    }

    @Test
    public void unknownKeyGivesNoOptions() {
        JSONObject answer = call(HttpMethod.GET, "/dictionary/V2/getDictByKey?key=none" + RUN, null, login("k" + RUN, "9"));
        assertEquals(0, answer.getJSONArray("data").size());
    }

    @Test
    public void keyLookupReadsTheSignedInTenantsDictionary() {
        String owner = login("f" + RUN, "9");
        call(HttpMethod.POST, "/dictionary/V2/add", addition("shape" + RUN, "N"), owner);
        call(HttpMethod.POST, "/dictionary/V2/add", addition("shape" + RUN, "N"), login("g" + RUN, "9"));
        CurThreadInfoUtils.setIamToken(owner);
        try {
            assertEquals("f" + RUN, dictionaryService.getStandardDictionaryPOByKey("shape" + RUN).getTenantId());
        } finally {
            CurThreadInfoUtils.removeIamToken();
        }
    }
}
