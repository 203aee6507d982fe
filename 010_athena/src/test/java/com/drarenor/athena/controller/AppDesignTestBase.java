package com.drarenor.athena.controller;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Puts an application in the stores the way the designer keeps it, for the compile, export and delete tests.
 */
public abstract class AppDesignTestBase extends AthenaTestBase {
    protected final String tenant = "app2-" + RUN;

    @Autowired
    protected MongoClient mongoClient;
    @Autowired
    protected JdbcTemplate jdbc;

    /** A user of the tenant holding every application right (tenant:super). */
    protected String admin() {
        String token = IAM.login(JSONObject.parseObject(String.format("{\"tenantId\":\"%s\",\"tenantName\":\"%s\",\"userId\":\"admin@%s\",\"name\":\"admin@%s\"}",
                tenant, tenant, tenant, tenant)));
        grant(token, "admin@" + tenant, "tenant:super");
        return token;
    }

    protected MongoDatabase develop() {
        return mongoClient.getDatabase("athena_develop");
    }

    /** An application with one task: Mongo documents, MySQL row and develop branch. */
    protected void application(String code) {
        jdbc.update("INSERT INTO t_application(code, tenant_id, abandon) VALUES (?,?,0)", code, tenant);
        jdbc.update("INSERT INTO t_app_branch(application, name, abandon) VALUES (?,'develop',0)", code);
        develop().getCollection("application").insertOne(new Document("code", code).append("tenantId", tenant).append("name", code).append("abandon", 0));
        develop().getCollection("task").insertOne(new Document("code", code + "_TK").append("application", code).append("name", "task"));
    }

    /** The files of a zip archive, name to content. */
    protected static Map<String, String> entries(byte[] zip) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }
}
