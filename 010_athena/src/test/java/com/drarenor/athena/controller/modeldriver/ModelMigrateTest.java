package com.drarenor.athena.controller.modeldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.AthenaTestBase;
import com.mongodb.client.MongoClient;

import java.util.List;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

public class ModelMigrateTest extends AthenaTestBase {
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private MongoClient mongoClient;
    @Autowired
    private JdbcTemplate jdbc;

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

    @Test
    public void espActionsAreCopiedFromTheDevelopBranchToTheOthers() {
        String actionId = "esp_svc" + RUN + ".order.create";
        mongoTemplate.getCollection("actionMetadata").insertOne(new Document("actionId", actionId).append("label", "EspAction"));

        post("/modelDriverMigrate/modelAssign/espActionToAppBranch", "{}");
        for (String branch : new String[]{"athena_master", "athena_test", "athena_bak"}) {
            assertEquals(branch, 1, mongoClient.getDatabase(branch).getCollection("actionMetadata").countDocuments(new Document("actionId", actionId)));
        }
    }

    @Test
    public void migrateToMongoRebuildsTheModelFromTheModelTables() {
        String app = "mm" + RUN;
        String serviceCode = "svm" + RUN;
        mongoTemplate.getCollection("application").insertOne(new Document("code", app).append("appType", 1).append("tenantId", "mig-" + RUN));
        jdbc.update("INSERT INTO t_model_assignment(model_id, name, service_code, application, is_main_model, need_create_api, sub_table_count, abandon, children, pk, tenant_id)"
                + " VALUES ('order', 'Order', ?, ?, 1, 1, 1, 0, '[\"order_line\"]', 'order_no', ?), ('order_line', 'Order line', ?, ?, 0, 0, 0, 0, NULL, NULL, ?)",
                serviceCode, app, "mig-" + RUN, serviceCode, app, "mig-" + RUN);
        jdbc.update("INSERT INTO t_model_field(field_id, model_id, service_code, field_name, field_type, type, pk_flag, sort, group_name) VALUES"
                + " ('order_no', 'order', ?, 'Order No', 'VARCHAR', 'INPUT', 1, 1, 'base'), ('amount', 'order', ?, 'Amount', 'DECIMAL', 'INPUT', 0, 2, NULL),"
                + " ('item', 'order_line', ?, 'Item', 'VARCHAR', 'INPUT', 0, 1, NULL)", serviceCode, serviceCode, serviceCode);
        jdbc.update("INSERT INTO t_field_group(model_id, service_code, group_name, sort) VALUES ('order', ?, 'base', 0)", serviceCode);

        mongoTemplate.getCollection("pageDesignModel").insertOne(new Document("code", "other").append("serviceCode", "o" + serviceCode));
        mongoTemplate.getCollection("pageDesignModel").insertOne(new Document("code", "order").append("serviceCode", serviceCode));
        List<?> migrated = post("/modelDriverMigrate/modelAssign/MigrateToMongo", "{\"code\":\"order\",\"serviceCode\":\"" + serviceCode + "\"}")
                .getJSONObject("data").getJSONArray("modelIds");
        assertEquals(List.of("order"), migrated);
        assertEquals(1, mongoTemplate.getCollection("pageDesignModel").countDocuments(new Document("serviceCode", "o" + serviceCode)));
        assertEquals(1, mongoTemplate.getCollection("pageDesignModel").countDocuments(new Document("serviceCode", serviceCode)));
        Document model = mongoTemplate.getCollection("pageDesignModel").find(new Document("serviceCode", serviceCode)).first();
        assertEquals("mig-" + RUN, model.getString("tenantId"));
        List<Document> fields = model.get("model", Document.class).getList("fields", Document.class);
        assertEquals("GROUP", fields.get(0).getString("type"));
        assertEquals("order_no", fields.get(0).getList("children", Document.class).get(0).getString("fieldId"));
        assertEquals("amount", fields.get(1).getString("fieldId"));
        Document child = model.get("model", Document.class).getList("children", Document.class).get(0);
        assertEquals("item", child.getList("fields", Document.class).get(0).getString("fieldId"));
        assertEquals(1, mongoTemplate.getCollection("pageDesignModelChild").countDocuments(new Document("mainModelId", "order")
                .append("serviceCode", serviceCode).append("childModelId", "order_line")));
    }
}
