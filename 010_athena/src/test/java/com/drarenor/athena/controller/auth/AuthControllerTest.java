package com.drarenor.athena.controller.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

public class AuthControllerTest extends AthenaTestBase {
    private final String tenant = "auth-" + RUN;

    @Autowired
    private AuthController authController;

    private String user(String userId) {
        return IAM.login(JSONObject.parseObject(String.format("{\"tenantId\":\"%s\",\"tenantName\":\"%s\",\"userId\":\"%s\",\"name\":\"%s\"}",
                tenant, tenant, userId, userId)));
    }

    @Test
    public void onlyAManagerGrantsApplicationRoles() {
        String admin = user("admin@" + tenant);
        String bob = user("bob@" + tenant);
        grant(admin, "admin@" + tenant, "tenant:super");

        String grantBob = "{\"userId\":\"bob@" + tenant + "\",\"role\":\"application:actor\",\"application\":\"app1\"}";
        assertEquals(0, call(HttpMethod.POST, "/auth/grantAuth", grantBob, admin).getIntValue("code"));
        String grantCarol = "{\"userId\":\"carol@" + tenant + "\",\"role\":\"application:actor\",\"application\":\"app1\"}";
        assertEquals(500, call(HttpMethod.POST, "/auth/grantAuth", grantCarol, bob).getIntValue("status"));

        JSONObject roles = call(HttpMethod.GET, "/auth/queryResourceRoleUser?resourceType=tenant", null, admin);
        assertEquals("admin@" + tenant, roles.getJSONArray("data").getJSONObject(0).getString("userId"));
    }

    @Test
    public void permissionsFollowTheGrantedRole() {
        String admin = user("admin@" + tenant);
        String dave = user("dave@" + tenant);
        grant(admin, "admin@" + tenant, "tenant:super");
        call(HttpMethod.POST, "/auth/grantAuth", "{\"userId\":\"dave@" + tenant + "\",\"role\":\"application:actor\",\"application\":\"app2\"}", admin);

        String query = "{\"authSingleQueryList\":[{\"resourceType\":\"application\",\"resourceId\":\"app2\",\"requiredActions\":[\"%s\"]}]}";
        assertTrue(call(HttpMethod.POST, "/auth/funcAuth", String.format(query, ":*"), dave).getBooleanValue("data"));
        assertFalse(call(HttpMethod.POST, "/auth/funcAuth", String.format(query, ":mgr"), dave).getBooleanValue("data"));
        assertTrue(call(HttpMethod.POST, "/auth/funcAuth", String.format(query, ":mgr"), admin).getBooleanValue("data"));

        JSONObject batch = call(HttpMethod.POST, "/auth/funcAuthBatch",
                "{\"resourceType\":\"application\",\"resourceIds\":[\"app2\",\"app3\"],\"requiredActions\":[\":*\"]}", dave).getJSONObject("data");
        assertTrue(batch.getBooleanValue("app2"));
        assertFalse(batch.getBooleanValue("app3"));
    }

    @Test
    public void aBatchGrantNeedsTheRightsOnEveryApplication() {
        String admin = user("admin@" + tenant);
        String erin = user("erin@" + tenant);
        grant(admin, "admin@" + tenant, "tenant:super");
        call(HttpMethod.POST, "/auth/grantAuth", "{\"userId\":\"erin@" + tenant + "\",\"role\":\"application:mgr\",\"application\":\"app4\"}", admin);

        String batch = "[{\"userId\":\"frank@%1$s\",\"role\":\"application:actor\",\"application\":\"app4\"},"
                + "{\"userId\":\"frank@%1$s\",\"role\":\"application:mgr\",\"application\":\"app5\"}]";
        assertEquals(500, call(HttpMethod.POST, "/auth/batchGrantAuth", String.format(batch, tenant), erin).getIntValue("status"));
        String query = "{\"authSingleQueryList\":[{\"resourceType\":\"application\",\"resourceId\":\"app5\",\"requiredActions\":[\":*\"]}]}";
        assertFalse(call(HttpMethod.POST, "/auth/funcAuth", query, user("frank@" + tenant)).getBooleanValue("data"));
    }

    @Test
    public void aUserGetsNoRoleOfAnotherUserWhoseIdHoldsHis() {
        String admin = user("admin@" + tenant);
        String ed = user("ed@" + tenant);
        user("fred@" + tenant);
        grant(admin, "admin@" + tenant, "tenant:super");
        call(HttpMethod.POST, "/auth/grantAuth", "{\"userId\":\"fred@" + tenant + "\",\"role\":\"application:actor\",\"application\":\"app4\"}", admin);

        String query = "{\"userId\":\"ed@" + tenant + "\",\"resourceType\":\"application\",\"resourceId\":\"app4\",\"authType\":\"funcAuth\"}";
        assertFalse(call(HttpMethod.POST, "/auth/queryAuthPolicy", query, ed).getString("data").contains("app4"));
    }

    @Test
    public void aPrivateGrantNeedsTheConfiguredCallerKey() {
        String gail = user("gail@" + tenant);
        Object key = ReflectionTestUtils.getField(authController, "callForPrivateKey");
        ReflectionTestUtils.setField(authController, "callForPrivateKey", "key-" + RUN);
        try {
            grant(gail, "gail@" + tenant, "tenant:super");
        } finally {
            ReflectionTestUtils.setField(authController, "callForPrivateKey", key);
        }
        String query = "{\"authSingleQueryList\":[{\"resourceType\":\"application\",\"resourceId\":\"app6\",\"requiredActions\":[\":mgr\"]}]}";
        assertFalse(call(HttpMethod.POST, "/auth/funcAuth", query, gail).getBooleanValue("data"));
    }

    @Test
    public void presetGrantsNeedTheRightsOfTheCaller() {
        String hal = "hal." + RUN + "@company.example";
        String halTenant = "preset-" + RUN;
        String token = IAM.login(JSONObject.parseObject(String.format("{\"tenantId\":\"%s\",\"tenantName\":\"%1$s\",\"userId\":\"%s\",\"name\":\"%2$s\"}",
                halTenant, hal)));
        File book = new File("C:/Users/user01/Downloads/预置数据-数据驱动模型驱动.xlsx");
        try {
            ExcelWriter writer = ExcelUtil.getWriter(book, "readme");
            writer.setSheet(halTenant);
            for (int row = 0; row <= 10; row++) {
                writer.writeRow(Arrays.asList("", "", "", row == 2 ? hal : "-"));
            }
            writer.close();
            call(HttpMethod.GET, "/auth/prepareAuthData", null, token);
        } finally {
            FileUtil.del(new File("C:"));
        }
        String query = "{\"authSingleQueryList\":[{\"resourceType\":\"application\",\"resourceId\":\"app7\",\"requiredActions\":[\":mgr\"]}]}";
        assertFalse(call(HttpMethod.POST, "/auth/funcAuth", query, token).getBooleanValue("data"));
    }
}
