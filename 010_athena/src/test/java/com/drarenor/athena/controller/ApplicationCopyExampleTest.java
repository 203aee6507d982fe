/*
 * Drives the application copy endpoints over HTTP and checks the results both in MongoDB and
 * through the listing endpoint. The first test seeds an example application owned by the SYSTEM
 * tenant in the MySQL table and in the Mongo application collection, and links it in
 * applicationExample. A freshly logged-in tenant then lists that example and installs it. The
 * other three tests create a source application through /application/add, add design data (a
 * business directory model, a page design, an assistant scene and skill) through the multi
 * repository, copy the application with /application/copy, and check what the copy holds. Each
 * test builds its codes from its own prefix plus RUN, so no two tests work on the same codes.
 */
package com.drarenor.athena.controller;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.asa.domain.skill.AssistantSkill;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.repository.ApplicationMapper;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;

public class ApplicationCopyExampleTest extends AthenaTestBase {

    /**
     * Reads and writes raw documents by collection name, for seeding the example application and
     * reading copies back.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private ApplicationMapper applicationMapper;

    /**
     * Inserts and queries typed design documents (BusinessDirModel, PageDesign, AssistantScene,
     * AssistantSkill). The assertions read them back through the same decorator, so they see the
     * same collection it maps each type to.
     */
    @Autowired
    private MongoMultiRepositoryDecorator multi;

    @Test
    public void exampleAppIsListedAndInstalledForTheCallersTenant() {
        String source = "ex" + RUN;
        // The example gets the same code, SYSTEM tenant, abandon 0 and appType 1 in both stores.
        ApplicationPO example = new ApplicationPO();
        example.setCode(source);
        example.setTenantId("SYSTEM");
        example.setAbandon(0);
        example.setAppType(1);
        applicationMapper.insert(example);
        // The lang block holds the name in three locales, and the listing assertion reads name
        // back as 'Example shop'.
        mongoTemplate.getCollection("application").insertOne(new Document("code", source).append("name", "Example shop")
                .append("tenantId", "SYSTEM").append("abandon", 0).append("appType", 1)
                .append("lang", Document.parse("{name:{zh_CN:'Example shop',zh_TW:'Example shop',en_US:'Example shop'}}")));
        // Links the source code into applicationExample, next to the two application records
        // written above.
        mongoTemplate.getCollection("applicationExample").insertOne(new Document("application", source));
        String tenant = "c" + RUN;
        String token = login(tenant, "9");

        // appType=1 matches the seeded example. The assertion reads entry 0, so the example must
        // be first in data.
        JSONArray examples = call(HttpMethod.GET, "/application/getExampleApp?appType=1", null, token).getJSONArray("data");
        assertEquals("Example shop", examples.getJSONObject(0).getString("name"));

        String code = "inst" + RUN;
        JSONObject installed = call(HttpMethod.POST, "/application/installExampleApp",
                "{\"code\":\"" + code + "\",\"sourceCode\":\"" + source + "\",\"name\":\"My shop\"}", token);
        // The whole response is the assertion message, so a failed install prints what the server
        // returned. Success means data.deployUuid equals SUCCESS.
        assertEquals(installed.toJSONString(), "SUCCESS", installed.getJSONObject("data").getString("deployUuid"));
        Document copy = mongoTemplate.getCollection("application").find(new Document("code", code)).first();
        assertEquals("My shop", copy.getString("name"));
        // The installed copy carries the name from the request and belongs to the caller's tenant,
        // not SYSTEM.
        assertEquals(tenant, copy.getString("tenantId"));
    }

    @Test
    public void copiedApplicationIsListedInTheCallersTenant() {
        String tenant = "cc" + RUN;
        String token = login(tenant, "9");
        String source = "cs" + RUN;
        // The lang fragment is spliced in after appType, in both the add body and the copy's
        // application body.
        String lang = ",\"lang\":{\"name\":{\"zh_CN\":\"Shop\",\"zh_TW\":\"Shop\",\"en_US\":\"Shop\"}}";
        call(HttpMethod.POST, "/application/add", "{\"code\":\"" + source + "\",\"name\":\"Shop\",\"appType\":1" + lang + "}", token);

        String code = "cp" + RUN;
        // targetApplication names the source being copied, and application holds the fields of the
        // new record.
        JSONObject copied = call(HttpMethod.POST, "/application/copy", "{\"targetApplication\":\"" + source + "\",\"application\":{\"code\":\""
                + code + "\",\"name\":\"Shop copy\",\"appType\":1,\"abandon\":0" + lang + "}}", token);
        assertEquals(copied.toJSONString(), 0, copied.getIntValue("code"));
        // condition=copy matches only 'Shop copy' among this tenant's applications, so exactly one
        // row is expected. The page's rows sit under data.data.
        JSONArray listed = call(HttpMethod.GET, "/application/get?condition=copy", null, token).getJSONObject("data").getJSONArray("data");
        assertEquals(1, listed.size());
        assertEquals(code, listed.getJSONObject(0).getString("code"));
        assertEquals(tenant, listed.getJSONObject(0).getString("tenantId"));
    }

    @Test
    public void copiedApplicationKeepsAPageDesignWithoutEmbeddedElements() {
        String token = login("cd" + RUN, "9");
        String source = "ds" + RUN;
        String lang = ",\"lang\":{\"name\":{\"zh_CN\":\"Shop\",\"zh_TW\":\"Shop\",\"en_US\":\"Shop\"}}";
        call(HttpMethod.POST, "/application/add", "{\"code\":\"" + source + "\",\"name\":\"Shop\",\"appType\":1" + lang + "}", token);
        // The directory model and the page design share businessCode bc plus RUN and point at the
        // source application.
        multi.insert(JSON.parseObject("{\"application\":\"" + source + "\",\"businessCode\":\"bc" + RUN + "\",\"modelId\":\"m1\",\"serviceCode\":\"s1\"}",
                BusinessDirModel.class));
        multi.insert(JSON.parseObject("{\"code\":\"pd_" + source + "\",\"application\":\"" + source + "\",\"businessCode\":\"bc" + RUN + "\"}",
                PageDesign.class));

        String code = "dc" + RUN;
        JSONObject copied = call(HttpMethod.POST, "/application/copy", "{\"targetApplication\":\"" + source + "\",\"application\":{\"code\":\""
                + code + "\",\"name\":\"Shop copy\",\"appType\":1,\"abandon\":0" + lang + "}}", token);
        assertEquals(copied.toJSONString(), 0, copied.getIntValue("code"));
        // The copied page design is found by pd_ plus the new code. For example, with RUN 42 the
        // source page pd_ds42 is copied as pd_dc42, and exactly one such page must exist.
        assertEquals(1, multi.find(new Query(Criteria.where("code").is("pd_" + code)), PageDesign.class).size());
    }

    @Test
    public void copiedAssistantTakesItsSkillsAndASceneWithoutItemStepsToTheNewApplication() {
        String token = login("ca" + RUN, "9");
        String source = "as" + RUN;
        String lang = ",\"lang\":{\"name\":{\"zh_CN\":\"Help\",\"zh_TW\":\"Help\",\"en_US\":\"Help\"}}";
        // appType 12 is used for the assistant application, whose scene (type 3) and skill are
        // inserted next.
        call(HttpMethod.POST, "/application/add", "{\"code\":\"" + source + "\",\"name\":\"Help\",\"appType\":12" + lang + "}", token);
        multi.insert(JSON.parseObject("{\"code\":\"sc" + RUN + "\",\"name\":\"Faq\",\"type\":3,\"application\":\"" + source + "\"}", AssistantScene.class));
        multi.insert(JSON.parseObject("{\"code\":\"sk" + RUN + "\",\"name\":\"Order\",\"application\":\"" + source + "\"}", AssistantSkill.class));

        String code = "asc" + RUN;
        JSONObject copied = call(HttpMethod.POST, "/application/copy", "{\"targetApplication\":\"" + source + "\",\"application\":{\"code\":\""
                + code + "\",\"name\":\"Help copy\",\"appType\":12,\"abandon\":0" + lang + "}}", token);
        assertEquals(copied.toJSONString(), 0, copied.getIntValue("code"));
        // The scene now belongs to the new code, and the skill exists twice: once under the source
        // and once under the copy.
        assertEquals(1, multi.find(new Query(Criteria.where("application").is(code)), AssistantScene.class).size());
        assertEquals(1, multi.find(new Query(Criteria.where("application").is(source)), AssistantSkill.class).size());
        assertEquals(1, multi.find(new Query(Criteria.where("application").is(code)), AssistantSkill.class).size());
    }
}
