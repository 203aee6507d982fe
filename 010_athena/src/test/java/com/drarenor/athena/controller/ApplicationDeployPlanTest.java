/*
 * Checks that deploy and switch plans posted to the application controller reach DEPLOY under the
 * returned plan number, and that an empty plan is answered with code -1.
 */
package com.drarenor.athena.controller;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class ApplicationDeployPlanTest extends AthenaTestBase {

    @Test
    public void deployAndSwitchPlansReachTheDeployer() {
        String token = login("d" + RUN, "9");
        String plan = "{\"applicationDataList\":[{\"application\":\"dp" + RUN + "\",\"version\":\"1.0\"}]}";
        // addDeployPlan returns the plan number directly in data, while addSwitchPlan returns an
        // object whose no field is the key into deployments().
        String no = call(HttpMethod.POST, "/application/addDeployPlan", plan, token).getString("data");
        assertEquals("deployApplication", DEPLOY.deployments().get(no).getString("action"));

        JSONObject switched = call(HttpMethod.POST, "/application/addSwitchPlan", plan, token).getJSONObject("data");
        assertEquals("dp" + RUN, DEPLOY.deployments().get(switched.getString("no")).getJSONArray("applicationDataList")
                .getJSONObject(0).getString("application"));
        assertEquals(-1, call(HttpMethod.POST, "/application/addDeployPlan", "{}", token).getIntValue("code"));
    }
}
