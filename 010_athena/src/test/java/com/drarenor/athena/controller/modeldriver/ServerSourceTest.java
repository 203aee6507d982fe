/*
 * Integration tests for the service-source endpoints under BASE. Each test logs in as its own
 * tenant, posts JSON bodies built by string concatenation, and checks fields of the JSON replies.
 * createService calls PLATFORM.register before posting the code. The refusal test posts a code
 * that was never passed to register and expects status 500. Because every tenant id differs, each
 * listing read back holds only the services created in that test.
 */
package com.drarenor.athena.controller.modeldriver;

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

public class ServerSourceTest extends AthenaTestBase {
    private static final String BASE = "/modelDriverTarget/serverSource/";
    /**
     * Tenant id shared by the tests; all but the first append their own suffix (-u, -m, -q) and so
     * start with no services.
     */
    private final String tenant = "scs-" + RUN;

    /**
     * Used only to insert an application document directly, which servicecode/add then binds to a
     * service.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Posts one service with one area holding a single RDS resource whose sid is dbId, and returns
     * the serviceCode read from data. The listing test passes a seeded database id here, so that
     * database belongs to the service.
     */
    private String createService(String token, String code, String dbId) {
        PLATFORM.register(code, "");
        String body = "{\"serviceCode\":\"" + code + "\",\"cloud\":\"HUAWEI\",\"areas\":[{\"area\":\"cn-east\",\"domain\":\"http://127.0.0.1\","
                + "\"resources\":[{\"type\":\"RDS\",\"sid\":\"" + dbId + "\",\"name\":\"db\"}]}]}";
        return call(HttpMethod.POST, BASE + "createServiceCode", body, token).getJSONObject("data").getString("serviceCode");
    }

    @Test
    public void keepsRegisteredCustomServicesOfTheTenant() {
        String token = login(tenant, "9");
        String code = createService(token, "svc-" + RUN, "db-" + RUN);

        // Exactly one custom backend is expected for this fresh tenant: the one just created.
        JSONArray custom = call(HttpMethod.GET, BASE + "getCustomBackendInfoList", null, token).getJSONArray("data");
        assertEquals(1, custom.size());
        assertEquals("HUAWEI", custom.getJSONObject(0).getString("cloud"));
        assertTrue(call(HttpMethod.GET, BASE + "getServiceCodeList", null, token).getJSONArray("data").contains(code));

        // Deletion takes both the objectId from the listing and the code; afterwards the listing
        // must be empty.
        String delete = "{\"objectId\":\"" + custom.getJSONObject(0).getString("objectId") + "\",\"serviceCode\":\"" + code + "\"}";
        assertTrue(call(HttpMethod.POST, BASE + "deleteServiceCode", delete, token).getBooleanValue("data"));
        assertTrue(call(HttpMethod.GET, BASE + "getCustomBackendInfoList", null, token).getJSONArray("data").isEmpty());
    }

    @Test
    public void refusesAServiceTheRegistryDoesNotKnow() {
        String token = login(tenant + "-u", "9");
        String body = "{\"serviceCode\":\"unknown-" + RUN + "\",\"cloud\":\"HUAWEI\"}";
        // A rejection shows as status 500 in the reply, and nothing may be stored for the tenant.
        assertEquals(500, call(HttpMethod.POST, BASE + "createServiceCode", body, token).getIntValue("status"));
        assertTrue(call(HttpMethod.GET, BASE + "getCustomBackendInfoList", null, token).getJSONArray("data").isEmpty());
    }

    @Test
    public void addsANewCloudToAServiceButNoCloudTwice() {
        String token = login(tenant + "-m", "9");
        String code = createService(token, "svcm-" + RUN, "dbm-" + RUN);
        String ali = "{\"serviceCode\":\"" + code + "\",\"cloud\":\"ALI\"}";
        // Adding a second cloud to an existing code succeeds with code 0. The identical request
        // then fails with status 500, which leaves two entries: the first cloud and this one.
        assertEquals(0, call(HttpMethod.POST, BASE + "createServiceCode", ali, token).getIntValue("code"));
        assertEquals(500, call(HttpMethod.POST, BASE + "createServiceCode", ali, token).getIntValue("status"));
        assertEquals(2, call(HttpMethod.GET, BASE + "getCustomBackendInfoList", null, token).getJSONArray("data").size());
    }

    @Test
    public void listsFreeDatabasesBeforeUsedOnes() {
        String tenantId = tenant + "-q";
        String token = login(tenantId, "9");
        // Two databases for the tenant in the same region; only the used one is given to the
        // service below.
        DEV_OM.platform().source(tenantId, "RDS", "used-" + RUN, "used", "HUAWEI", "cn-east");
        DEV_OM.platform().source(tenantId, "RDS", "free-" + RUN, "free", "HUAWEI", "cn-east");
        String code = createService(token, "svcq-" + RUN, "used-" + RUN);
        // The application must exist before servicecode/add binds it to the service that holds the
        // used database.
        mongoTemplate.getCollection("application").insertOne(new Document("code", "scsApp" + RUN).append("name", "scs app"));
        call(HttpMethod.POST, "/modelDriverTarget/servicecode/add", "{\"application\":\"scsApp" + RUN + "\",\"serviceCode\":\"" + code + "\"}", token);

        JSONObject resp = call(HttpMethod.GET, BASE + "query", null, token).getJSONObject("data");
        assertEquals(200, resp.getIntValue("code"));
        JSONArray dbs = resp.getJSONArray("data").getJSONObject(0).getJSONArray("rdsList");
        // The free database must come first in rdsList even though it was seeded second. The used
        // one follows and lists the bound application.
        assertEquals("free-" + RUN, dbs.getJSONObject(0).getString("sid"));
        assertEquals("scsApp" + RUN, dbs.getJSONObject(1).getJSONArray("applications").getJSONObject(0).getString("applicationCode"));
    }
}
