package com.drarenor.athena.controller.dictionary;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpMethod;

public class DictionaryV1Test extends AthenaTestBase {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Test
    public void addedDictionaryIsReadInTheRequestLocaleAndRecorded() {
        String dict = "{\"key\":\"color" + RUN + "\",\"description\":\"颜色\",\"lang\":{\"description\":{\"en_US\":\"Colour\"}},"
                + "\"values\":[{\"code\":\"R\",\"value\":\"红\"}]}";
        assertEquals(0, post("/dictionary/add", dict).getIntValue("code"));
        assertEquals(500, post("/dictionary/add", dict).getIntValue("status"));

        JSONObject read = call(HttpMethod.GET, "/dictionary/queryDictionaryByKey?key=color" + RUN, null, null).getJSONArray("data").getJSONObject(0);
        assertEquals("Colour", read.getString("description"));
        assertEquals(1, mongoTemplate.getCollection("operationRecord")
                .countDocuments(new Document("collection", "dictionary").append("operation", "create").append("data.key", "color" + RUN)));
    }

    @Test
    public void pagedQueryReadsTheDataCentreUnlessPrivatized() {
        String tenant = "dc" + RUN;
        post(String.format("http://127.0.0.1:%d/api/datacenter/dict/management", DATA_CENTER.getPort()),
                "{\"systemId\":5,\"name\":\"unit\",\"enName\":\"unit" + RUN + "\",\"udid\":\"u-" + RUN + "\",\"state\":2,\"invisible\":1,"
                        + "\"tenantId\":\"" + tenant + "-sid\",\"dictValues\":[{\"code\":\"kg\",\"value\":\"kilogram\"}]}");

        JSONObject page = call(HttpMethod.POST, "/dictionary/queryDictionaryPageable",
                "{\"pageIndex\":1,\"pageSize\":10,\"searchFieldName\":\"key\",\"condition\":\"unit" + RUN + "\"}", login(tenant, "9"))
                .getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        JSONObject record = page.getJSONArray("records").getJSONObject(0);
        assertEquals("unit" + RUN, record.getString("key"));
        assertEquals(5, record.getIntValue("systemId"));
        JSONArray values = record.getJSONArray("values");
        assertEquals("kilogram", values.getJSONObject(0).getString("value"));
    }
}
