package com.drarenor.athena.controller.modeldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.AthenaTestBase;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ModelMigrateTest extends AthenaTestBase {
    @Autowired
    private MongoTemplate mongoTemplate;

    @Test
    public void prefixesDetailOperationTargetsWithTheDataSource() {
        String app = "mig" + RUN;
        mongoTemplate.getCollection("pageDesign").insertOne(Document.parse("{code:'PD-" + RUN + "',application:'" + app + "',"
                + "category:'DOUBLE-DOCUMENT',detailDsl:{dataSourceName:'order',operations:[{target:'line'},{target:'order'},{target:'x.y'}]}}"));

        String result = post("/modelDriverMigrate/dealOperation", "[\"" + app + "\"]").getString("msg");
        assertTrue(result, result.contains("PD-" + RUN));
        Document stored = mongoTemplate.getCollection("pageDesign").find(new Document("code", "PD-" + RUN)).first();
        String operations = JSON.toJSONString(stored.get("detailDsl", Document.class).get("operations"));
        assertTrue(operations, operations.contains("order.line") && operations.contains("\"order\"") && operations.contains("x.y"));
    }

    @Test
    public void movesTheModelsOfABddApplicationIntoNewBusinessObjects() {
        String app = "bdd" + RUN;
        String tenantId = "mig-" + RUN;
        mongoTemplate.getCollection("application").insertOne(new Document("code", app).append("appType", 2).append("tenantId", tenantId));
        mongoTemplate.getCollection("pageDesignModel").insertOne(Document.parse("{code:'order',serviceCode:'svc" + RUN + "',application:'" + app
                + "',tenantId:'" + tenantId + "',name:'Order',lang:{name:{zh_CN:'订单',en_US:'Order'}}}"));
        mongoTemplate.getCollection("businessDir").insertOne(new Document("businessCode", "BN_old" + RUN).append("modelId", "order")
                .append("serviceCode", "svc" + RUN));

        rest.getForObject("/modelDriverMigrate/bddDataMigrate?applicationCode=" + app, String.class);
        Document model = mongoTemplate.getCollection("pageDesignModel").find(new Document("application", app)).first();
        assertEquals("basic", model.getString("modelType"));
        assertEquals("N", model.get("switchCfg", Document.class).getString("dataPermission"));
        Document business = mongoTemplate.getCollection("businessDir").find(new Document("businessCode", model.getString("relateBusinessCode"))).first();
        assertEquals(tenantId, business.getString("adpTenantId"));
        assertEquals("order", business.getString("modelId"));
        assertEquals(0, mongoTemplate.getCollection("businessDir").countDocuments(new Document("businessCode", "BN_old" + RUN)));
    }
}
