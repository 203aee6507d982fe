package com.drarenor.athena.config;

import cn.hutool.core.io.resource.ResourceUtil;
import com.drarenor.athena.config.mongodb.MongodbConfig;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Puts the system data the jobs read (db/data-mongo.json: collection name to its documents) into the
 * primary database at start: each document of which no stored one has the value of its first field
 * (the preset's key, the branch collection's name).
 */
@Component
public class SystemDataLoader {

    @Autowired
    private MongoClient mongoClient;

    @Autowired
    private MongodbConfig mongodbConfig;

    @PostConstruct
    public void load() {
        Document data = Document.parse(ResourceUtil.readUtf8Str("db/data-mongo.json"));
        for (String collectionName : data.keySet()) {
            MongoCollection<Document> collection = mongoClient.getDatabase(mongodbConfig.getDatabase()).getCollection(collectionName);
            for (Document document : data.getList(collectionName, Document.class)) {
                Map.Entry<String, Object> first = document.entrySet().iterator().next();
                if (collection.countDocuments(Filters.eq(first.getKey(), first.getValue())) == 0) {
                    collection.insertOne(document);
                }
            }
        }
    }
}
