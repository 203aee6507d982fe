package com.drarenor.athena.service.pageDesigner;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Indexes;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Hands out the collections the page designer reads rule data from, each with an ascending index over the
 * given fields (created once, kept by MongoDB afterwards).
 */
@Component
public class RulesMongoDBManager {

    @Autowired
    private MongoTemplate mongoTemplate;

    public MongoCollection<Document> getCollection(String name, String... indexes) {
        MongoCollection<Document> collection = mongoTemplate.getCollection(name);
        if (indexes != null && indexes.length > 0) {
            collection.createIndex(Indexes.ascending(indexes));
        }
        return collection;
    }
}
