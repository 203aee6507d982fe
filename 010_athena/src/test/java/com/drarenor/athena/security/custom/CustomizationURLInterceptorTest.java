/*
 * Checks that requests under /iamApi and /echoApi are passed on. The identity analyze call returns
 * the logged-in tenant, and the echo endpoint reports back the path, token, body and query it
 * received, so the test can compare them with what was sent.
 */
package com.drarenor.athena.security.custom;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class CustomizationURLInterceptorTest extends AthenaTestBase {

    @Test
    public void forwardsIamAndConfiguredPrefixes() {
        String token = login("fwd-" + RUN, "9");
        JSONObject identity = call(HttpMethod.POST, "/iamApi/api/iam/v2/identity/token/analyze", "{}", token);
        assertEquals("fwd-" + RUN, identity.getString("tenantId"));

        JSONObject echoed = call(HttpMethod.POST, "/echoApi/orders?x=1", "{\"item\":\"a\"}", token);
        JSONObject request = echoed.getJSONObject("data");
        // /echoApi/orders arrives as /echo/orders, with the token and body unchanged. The reply
        // also carries the tenant.
        assertEquals("/echo/orders", request.getString("path"));
        assertEquals("fwd-" + RUN, request.getString("token"));
        assertEquals("a", request.getJSONObject("body").getString("item"));
        assertEquals("fwd-" + RUN, echoed.getString("tenant"));
    }

    @Test
    public void forwardsPutBodiesAndQueryValuesAsSent() {
        String token = login("fwd-" + RUN, "9");
        assertEquals("b", call(HttpMethod.PUT, "/echoApi/orders", "{\"item\":\"b\"}", token).getJSONObject("data").getJSONObject("body").getString("item"));
        // A query value holding a space and a percent sign must read back exactly as written in
        // the URL.
        assertEquals("a b%", call(HttpMethod.GET, "/echoApi/orders?q=a b%", null, token).getJSONObject("data").getJSONObject("query").getString("q"));
    }
}
