/*
 * Drives the activity configuration endpoints end to end: adding by pattern, listing, saving,
 * renaming, ABI report resids per locale, publishing, copying and deleting statements, layout
 * generation from a data source model, tree data entries in a business, and tag bindings saved
 * with a configuration. Each test starts with tenantWithApplication. It logs in a new tenant,
 * grants the application:mgr role through the private auth endpoint, and inserts an application
 * whose code equals the tenant id. The returned token and code feed every later call. Models and
 * action metadata that the endpoints read are inserted through the multi repository, and outside
 * effects are checked on ABI and DEPLOY.
 */
package com.drarenor.athena.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class ActivityConfigsControllerTest extends AthenaTestBase {

    /**
     * Writes the Application document that each new tenant owns.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator primary;

    /**
     * Inserts the PageDesignModel and ActionMetaData records the endpoints read, and queries the
     * TaskRelation records they write.
     */
    @Autowired
    private MongoMultiRepositoryDecorator multi;

    /** A token of a new tenant whose user manages its applications, and the application it owns. */
    private String[] tenantWithApplication(String prefix) {
        // The tenant id doubles as the application code, so t[1] fills both roles in every test.
        String tenant = prefix + RUN;
        String token = login(tenant, "9");
        // The grant is sent with rest.exchange so the callForPrivate and digi-middleware-auth-user
        // headers can be set, with the token in the latter. Its response is not checked.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("callForPrivate", "athena-designer");
        headers.add("digi-middleware-auth-user", token);
        rest.exchange("/auth/grantAuthForPrivate", HttpMethod.POST, new HttpEntity<>("{\"userId\":\"u1\",\"role\":\"application:mgr\","
                + "\"application\":\"" + tenant + "\"}", headers), String.class);
        // The Application document is owned by the same tenant whose id is its code.
        primary.insert(JSON.parseObject("{\"code\":\"" + tenant + "\",\"name\":\"shop\",\"tenantId\":\"" + tenant + "\"}", Application.class));
        // Index 0 holds the token, and index 1 holds the tenant and application code.
        return new String[]{token, tenant};
    }

    /**
     * Every activity in these tests is created through addByPattern, and the whole response is
     * returned so callers can pick data fields.
     */
    private JSONObject add(String token, String json) {
        return call(HttpMethod.POST, "/activityConfigs/addByPattern", json, token);
    }

    @Test
    public void addedDataEntryIsListedUnderItsApplication() {
        String[] t = tenantWithApplication("aq");
        // The server assigns the activity code, which is read from data.code.
        String code = add(t[0], "{\"pattern\":\"DATA_ENTRY\",\"application\":\"" + t[1] + "\",\"name\":\"goods\"}")
                .getJSONObject("data").getString("code");

        JSONArray list = call(HttpMethod.GET, "/activityConfigs/getActivityListByPatternAndApplication?pattern=DATA_ENTRY&application="
                + t[1], null, t[0]).getJSONArray("data");
        assertEquals(1, list.size());
        assertEquals(code, list.getJSONObject(0).getString("code"));
        // The listed activity carries tenantId SYSTEM even though a tenant created it, and
        // validateExist reports the application as nameSpace.
        assertEquals("SYSTEM", list.getJSONObject(0).getString("tenantId"));
        assertEquals(t[1], call(HttpMethod.GET, "/activityConfigs/validateExist?code=" + code, null, t[0])
                .getJSONObject("data").getString("nameSpace"));
    }

    @Test
    public void savedConfigIsServedByCode() {
        String[] t = tenantWithApplication("ae");
        String code = add(t[0], "{\"pattern\":\"DATA_ENTRY\",\"application\":\"" + t[1] + "\",\"name\":\"goods\"}")
                .getJSONObject("data").getString("code");

        // pages is nested under pages, so the read back finds the title at pages.pages.title.
        call(HttpMethod.POST, "/activityConfigs/saveByCode", "{\"code\":\"" + code + "\",\"application\":\"" + t[1] + "\","
                + "\"pages\":{\"name\":\"stock\",\"pages\":{\"title\":\"Goods\"}}}", t[0]);
        JSONObject config = call(HttpMethod.GET, "/activityConfigs/getActivityConfigByCode/" + code, null, t[0]).getJSONObject("data");
        assertEquals(t[1], config.getString("application"));
        assertEquals("Goods", config.getJSONObject("pages").getJSONObject("pages").getString("title"));
        // Saving under a code that was never added gives status 500.
        assertEquals(500, call(HttpMethod.POST, "/activityConfigs/saveByCode", "{\"code\":\"none-" + RUN + "\",\"pages\":{\"a\":1}}", t[0])
                .getIntValue("status"));
    }

    @Test
    public void renamedActivityIsServedUnderItsNewName() {
        String[] t = tenantWithApplication("am");
        String code = add(t[0], "{\"pattern\":\"DATA_ENTRY\",\"application\":\"" + t[1] + "\",\"name\":\"goods\"}")
                .getJSONObject("data").getString("code");

        // modifyBaseInfo needs the pattern, the application and tenantId SYSTEM besides the new
        // name. Both validateExist and the by-code read then show stock.
        assertEquals(0, call(HttpMethod.POST, "/activityConfigs/modifyBaseInfo", "{\"code\":\"" + code + "\",\"pattern\":\"DATA_ENTRY\","
                + "\"application\":\"" + t[1] + "\",\"tenantId\":\"SYSTEM\",\"name\":\"stock\"}", t[0]).getIntValue("code"));
        assertEquals("stock", call(HttpMethod.GET, "/activityConfigs/validateExist?code=" + code, null, t[0]).getJSONObject("data").getString("name"));
        assertEquals("stock", call(HttpMethod.GET, "/activityConfigs/" + code, null, t[0]).getJSONObject("data")
                .getJSONObject("activityConfig").getString("name"));
    }

    @Test
    public void abiReportKeepsOneResidPerLocale() {
        String[] t = tenantWithApplication("ar");
        JSONObject added = add(t[0], "{\"pattern\":\"STATEMENT\",\"category\":\"ABI-STATEMENT\",\"application\":\"" + t[1]
                + "\",\"name\":\"sales\"}").getJSONObject("data");
        String code = added.getString("code");
        // isvCode is the application code followed by -sid.
        assertEquals(t[1] + "-sid", added.getString("isvCode"));

        // The locale goes last, so the same prefix serves en_US and zh_CN.
        String query = "/activityConfigs/getResidByCodeAndLocale?application=" + t[1] + "&code=" + code + "&locale=";
        assertEquals(added.getString("resid"), call(HttpMethod.GET, query + "en_US", null, t[0]).getJSONObject("data").getString("resid"));
        // zh_CN gets a resid different from the one add returned, and a repeated request gives the
        // same value.
        String zh = call(HttpMethod.GET, query + "zh_CN", null, t[0]).getJSONObject("data").getString("resid");
        assertNotEquals(added.getString("resid"), zh);
        assertEquals(zh, call(HttpMethod.GET, query + "zh_CN", null, t[0]).getJSONObject("data").getString("resid"));
        // ABI holds a report with that resid, the activity code as program_code, zh_CN as
        // rptlocale, and the tenant id.
        assertTrue(ABI.reports().stream().anyMatch(r -> zh.equals(r.getString("resid")) && code.equals(r.getString("program_code"))
                && "zh_CN".equals(r.getString("rptlocale")) && t[1].equals(r.getString("tenantId"))));

        // Publishing for zh_CN returns that locale's resid and sends DEPLOY a km publish whose
        // tenantIds include c plus RUN.
        JSONObject published = call(HttpMethod.POST, "/activityConfigs/publish", "{\"code\":\"" + code + "\",\"appCode\":\"" + t[1]
                + "\",\"isvCode\":\"" + t[1] + "-sid\",\"locale\":\"zh_CN\",\"tenants\":[{\"tenantId\":\"c" + RUN + "\"}]}", t[0]);
        assertEquals(zh, published.getJSONObject("data").getString("resid"));
        assertTrue(DEPLOY.publishes().stream().anyMatch(p -> "km".equals(p.getString("kind")) && p.toJSONString().contains(code)
                && p.getJSONObject("request").getJSONArray("tenantIds").contains("c" + RUN)));

        // Deleting with pattern STATEMENT removes every ABI report of the code, and validateExist
        // then returns null data.
        call(HttpMethod.DELETE, "/activityConfigs/deleteByCode?code=" + code + "&pattern=STATEMENT", null, t[0]);
        assertTrue(ABI.reports().stream().noneMatch(r -> code.equals(r.getString("program_code"))));
        assertEquals(null, call(HttpMethod.GET, "/activityConfigs/validateExist?code=" + code, null, t[0]).get("data"));
    }

    @Test
    public void copiedAbiReportIsANewActivityWithItsOwnResid() {
        String[] t = tenantWithApplication("ac");
        JSONObject added = add(t[0], "{\"pattern\":\"STATEMENT\",\"category\":\"ABI-STATEMENT\",\"application\":\"" + t[1]
                + "\",\"name\":\"sales\"}").getJSONObject("data");
        // The caller chooses the copy's code, ER_cp plus RUN.
        String copy = "ER_cp" + RUN;

        // copyStatement gives the copy its own name sales2, while the original keeps sales. The
        // copy's en_US resid differs from the original's.
        assertEquals(0, call(HttpMethod.POST, "/activityConfigs/copyStatement", "{\"code\":\"" + added.getString("code")
                + "\",\"category\":\"ABI-STATEMENT\",\"application\":\"" + t[1] + "\",\"newCode\":\"" + copy
                + "\",\"newName\":\"sales2\"}", t[0]).getIntValue("code"));
        assertEquals("sales2", call(HttpMethod.GET, "/activityConfigs/validateExist?code=" + copy, null, t[0]).getJSONObject("data").getString("name"));
        assertEquals("sales", call(HttpMethod.GET, "/activityConfigs/validateExist?code=" + added.getString("code"), null, t[0])
                .getJSONObject("data").getString("name"));
        String query = "/activityConfigs/getResidByCodeAndLocale?application=" + t[1] + "&locale=en_US&code=";
        assertNotEquals(added.getString("resid"), call(HttpMethod.GET, query + copy, null, t[0]).getJSONObject("data").getString("resid"));
    }

    @Test
    public void layoutOfADataSourceShowsTheModelsFields() {
        String[] t = tenantWithApplication("al");
        // The model is found by code order and serviceCode svc plus RUN. Its name sale_order is
        // the data source name asked for below.
        multi.insert(JSON.parseObject("{\"code\":\"order\",\"serviceCode\":\"svc-" + RUN + "\",\"application\":\"" + t[1] + "\","
                + "\"model\":{\"code\":\"order\",\"name\":\"sale_order\",\"fields\":[{\"fieldId\":\"qty\",\"fieldName\":\"Qty\","
                + "\"fieldType\":\"NUMERIC\",\"type\":\"SIMPLE\"}]}}", PageDesignModel.class));

        JSONArray layouts = call(HttpMethod.POST, "/activityConfigs/generateLayoutByDataSource", "{\"modelCode\":\"order\",\"serviceCode\":\"svc-"
                + RUN + "\",\"category\":\"SIGN-DOCUMENT\",\"dataSourceNames\":[\"sale_order\"]}", t[0]).getJSONArray("data");
        assertEquals("sale_order", layouts.getJSONObject(0).getString("dataSourceName"));
        // The first layout item is an ATHENA_TABLE whose allFields lists qty from the model's
        // fields.
        JSONObject table = layouts.getJSONObject(0).getJSONArray("layout").getJSONObject(0);
        assertEquals("ATHENA_TABLE", table.getString("type"));
        assertEquals("qty", table.getJSONArray("allFields").getJSONObject(0).getString("name"));
    }

    @Test
    public void treeDataEntryAddedInABusinessOpensInTheDesigner() {
        String[] t = tenantWithApplication("ad");
        // The add body refers to this model through simpleModelCode stock and
        // simpleModelServiceCode sve plus RUN.
        multi.insert(JSON.parseObject("{\"code\":\"stock\",\"serviceCode\":\"sve-" + RUN + "\",\"application\":\"" + t[1] + "\","
                + "\"lang\":{\"name\":{\"en_US\":\"Stock\"}},\"model\":{\"code\":\"stock\",\"name\":\"sale_order\",\"fields\":[{\"fieldId\":\"qty\",\"fieldName\":\"Qty\","
                + "\"fieldType\":\"NUMERIC\",\"type\":\"SIMPLE\"}]}}", PageDesignModel.class));

        JSONObject added = add(t[0], "{\"pattern\":\"DATA_ENTRY\",\"sourceType\":\"MODEL_DRIVEN\",\"category\":\"TREEDATA-SINGLE-DOCUMENT\","
                + "\"application\":\"" + t[1] + "\",\"name\":\"goods\",\"businessCode\":\"biz-" + RUN + "\",\"supportNavigateFlag\":false,"
                + "\"simpleModelCode\":\"stock\",\"simpleModelServiceCode\":\"sve-" + RUN + "\"}").getJSONObject("data");
        // pageDesignPath ends with the business code, the new activity code and design, for
        // example biz-7/<code>/design.
        String path = added.getJSONObject("businessAddResponse").getString("pageDesignPath");
        assertTrue(path, path.endsWith("biz-" + RUN + "/" + added.getString("code") + "/design"));
    }

    @Test
    public void savedTagBindingKeepsOneRelationOfTheActivity() {
        String[] t = tenantWithApplication("at");
        String code = add(t[0], "{\"pattern\":\"DATA_ENTRY\",\"application\":\"" + t[1] + "\",\"name\":\"goods\"}")
                .getJSONObject("data").getString("code");
        // Action metadata act plus RUN has a response object goods with field qty at fullPath
        // goods.qty, which the tagInfo targets with tag T1.
        multi.insert(JSON.parseObject("{\"actionId\":\"act-" + RUN + "\",\"label\":\"TM\",\"response_object\":{\"data_name\":\"goods\","
                + "\"data_type\":\"object\",\"fullPath\":\"goods\",\"field\":[{\"data_name\":\"qty\",\"data_type\":\"numeric\","
                + "\"fullPath\":\"goods.qty\"}]}}", ActionMetaData.class));
        String body = "{\"activityConfig\":{\"code\":\"" + code + "\",\"application\":\"" + t[1] + "\",\"pages\":{}},"
                + "\"fieldConfig\":{\"designFieldContainer\":[{\"tagInfo\":{\"actionId\":\"act-" + RUN + "\",\"target\":\"goods\","
                + "\"applyToField\":\"qty\",\"tags\":[{\"code\":\"T1\",\"tagName\":\"t1\",\"category\":\"c\"}]}}]}}";

        // each save reads the activity's relation back and saves it again
        call(HttpMethod.POST, "/activityConfigs/upsertActivityConfigs", body, t[0]);
        // The second save must succeed with code 0 and still leave a single TaskRelation for the
        // activity code.
        assertEquals(0, call(HttpMethod.POST, "/activityConfigs/upsertActivityConfigs", body, t[0]).getIntValue("code"));
        List<TaskRelation> relations = multi.find(new Query(Criteria.where("taskCode").is(code)), TaskRelation.class);
        assertEquals(1, relations.size());
        // The relation's attr is the full path goods.qty, and it carries only the one tag sent.
        assertEquals("goods.qty", relations.get(0).getActions().get(0).getResponse().get(0).getAttr());
        assertEquals(1, relations.get(0).getActions().get(0).getResponse().get(0).getTags().size());
    }
}
