/*
 * Wraps MongoTemplate so each call names its database: every method first takes the template for
 * dbName from a shared cache, building it on first use, then delegates the rest of its arguments,
 * at times reordered, and some reduce the result to a count. All cached templates share one
 * MongoClient and one MappingMongoConverter, so only the database name differs between them. The
 * class keeps no branch or user state; the caller picks the database on each call.
 */
package com.drarenor.athena.mongodb.repository;

import com.mongodb.client.MongoClient;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Runs each operation on the database named by its first argument, with one MongoTemplate per
 * database on the shared client.
 */
@Component("mongoDynamicRepository")
public class MongoRepository {

    @Autowired
    private MongoClient mongoClient;

    @Autowired
    private MappingMongoConverter mappingMongoConverter;

    /**
     * One template per database name, shared across threads; entries are never removed, so the map
     * grows by one for each distinct name ever passed.
     */
    private final Map<String, MongoTemplate> templates = new ConcurrentHashMap<>();

    public MongoTemplate getTargetMongoTemplate(String dbName) {
        // computeIfAbsent builds the template at most once per name, even when two threads ask at
        // the same moment, and later calls get that same instance. A null dbName makes
        // ConcurrentHashMap throw NullPointerException.
        return templates.computeIfAbsent(dbName,
                k -> new MongoTemplate(new SimpleMongoClientDatabaseFactory(mongoClient, k), mappingMongoConverter));
    }

    public MongoDatabaseFactory getMongoDbFactory(String dbName) {
        // The factory of the cached template, bound to the shared client and to dbName.
        return getTargetMongoTemplate(dbName).getMongoDatabaseFactory();
    }

    public UpdateResult upsert(String dbName, Query query, Update update, String collection) {
        // Updates the first document in the named collection that matches query, or inserts one
        // built from the query and update when none matches.
        return getTargetMongoTemplate(dbName).upsert(query, update, collection);
    }

    public <T> long updateMulti(String dbName, Class<T> tClass, Query query, Update update) {
        // Returns only the modified count: matched documents that already hold the new values are
        // not counted, so 0 does not mean nothing matched.
        return getTargetMongoTemplate(dbName).updateMulti(query, update, tClass).getModifiedCount();
    }

    public <T> UpdateResult updateFirst(String dbName, Class<T> tClass, Query query, Update update) {
        // Updates at most one match in the collection mapped from tClass and returns the whole
        // UpdateResult, with matched and modified counts.
        return getTargetMongoTemplate(dbName).updateFirst(query, update, tClass);
    }

    public UpdateResult updateFirst(String dbName, String collection, Query query, Update update) {
        // Same as above, on a collection named by the caller.
        return getTargetMongoTemplate(dbName).updateFirst(query, update, collection);
    }

    public <T> T insert(String dbName, T t) {
        // insert fails on a duplicate _id instead of replacing the document, unlike save.
        return getTargetMongoTemplate(dbName).insert(t);
    }

    public <T> T insert(String dbName, String collection, T t) {
        // This and the next overload differ only in argument order; both insert into the named
        // collection.
        return getTargetMongoTemplate(dbName).insert(t, collection);
    }

    public <T> T insert(String dbName, T t, String collection) {
        return getTargetMongoTemplate(dbName).insert(t, collection);
    }

    public <T> Collection<T> insert(String dbName, Collection<? extends T> batch, Class<?> entityClass) {
        // Batch insert into the collection mapped from entityClass, returning the inserted
        // objects.
        return getTargetMongoTemplate(dbName).insert(batch, entityClass);
    }

    public <T> void insertAll(String dbName, Class<T> tClass, List<T> list) {
        // Batch insert whose returned objects are discarded.
        getTargetMongoTemplate(dbName).insert(list, tClass);
    }

    public <T> void insertAll(String dbName, String collection, List<T> list) {
        getTargetMongoTemplate(dbName).insert(list, collection);
    }

    public <T> Collection<T> insertAll(String dbName, Collection<? extends T> collection) {
        // insertAll picks a collection per element from its own class, so a mixed collection may
        // be written to several collections.
        return getTargetMongoTemplate(dbName).insertAll(collection);
    }

    public <T> T save(String dbName, T t) {
        // save replaces the document with the same id, or inserts when the id is null or not yet
        // stored.
        return getTargetMongoTemplate(dbName).save(t);
    }

    public <T> T save(String dbName, String collection, T t) {
        // This and the next overload differ only in argument order.
        return getTargetMongoTemplate(dbName).save(t, collection);
    }

    public <T> T save(String dbName, T t, String collection) {
        return getTargetMongoTemplate(dbName).save(t, collection);
    }

    public <T> DeleteResult delete(String dbName, T obj) {
        // Removes the document with the object's id from the collection mapped from its class.
        return getTargetMongoTemplate(dbName).remove(obj);
    }

    public <T> DeleteResult delete(String dbName, T obj, String collection) {
        return getTargetMongoTemplate(dbName).remove(obj, collection);
    }

    public <T> DeleteResult delete(String dbName, Class<T> tClass, Query query) {
        // Removes every match and returns the DeleteResult; remove below gives only the deleted
        // count.
        return getTargetMongoTemplate(dbName).remove(query, tClass);
    }

    public <T> long remove(String dbName, Class<T> tClass, Query query) {
        return getTargetMongoTemplate(dbName).remove(query, tClass).getDeletedCount();
    }

    public long remove(String dbName, String collection, Query query) {
        // This overload returns the deleted count, while the next one returns the DeleteResult for
        // the same arguments in another order.
        return getTargetMongoTemplate(dbName).remove(query, collection).getDeletedCount();
    }

    public DeleteResult remove(String dbName, Query query, String collection) {
        return getTargetMongoTemplate(dbName).remove(query, collection);
    }

    public <T> List<T> find(String dbName, Class<T> tClass, Query query) {
        // Every match mapped to tClass; an empty list when nothing matches.
        return getTargetMongoTemplate(dbName).find(query, tClass);
    }

    public <T> List<T> find(String dbName, String collection, Query query, Class<T> tClass) {
        // Both collection overloads read the named collection and map each document to tClass;
        // they differ only in argument order.
        return getTargetMongoTemplate(dbName).find(query, tClass, collection);
    }

    public <T> List<T> find(String dbName, Query query, Class<T> tClass, String collection) {
        return getTargetMongoTemplate(dbName).find(query, tClass, collection);
    }

    public <T> List<T> findAll(String dbName, Class<T> tClass) {
        // Reads the whole mapped collection with no limit.
        return getTargetMongoTemplate(dbName).findAll(tClass);
    }

    public <T> T findOne(String dbName, Class<T> tClass, Query query) {
        // null when nothing matches; with several matches, the query's sort, if it has one,
        // decides which is returned.
        return getTargetMongoTemplate(dbName).findOne(query, tClass);
    }

    public <T> T findOne(String dbName, Class<T> tClass, String collection, Query query) {
        return getTargetMongoTemplate(dbName).findOne(query, tClass, collection);
    }

    public <T> T findOne(String dbName, Query query, Class<T> tClass, String collection) {
        return getTargetMongoTemplate(dbName).findOne(query, tClass, collection);
    }

    public <T> T findById(String dbName, Object id, Class<T> tClass) {
        // null when no document has this id.
        return getTargetMongoTemplate(dbName).findById(id, tClass);
    }

    public <T> List<T> findAllAndRemove(String dbName, Query query, Class<T> tClass, String collection) {
        // Returns the matching documents and removes them from the named collection.
        return getTargetMongoTemplate(dbName).findAllAndRemove(query, tClass, collection);
    }

    public long count(String dbName, Query query, Class<?> entityClass) {
        // Counts the matches in the collection mapped from entityClass; the next overload counts
        // in a named collection.
        return getTargetMongoTemplate(dbName).count(query, entityClass);
    }

    public long count(String dbName, Query query, Class<?> entityClass, String collection) {
        return getTargetMongoTemplate(dbName).count(query, entityClass, collection);
    }

    public boolean exists(String dbName, Query query, Class<?> entityClass, String collection) {
        // True as soon as one document matches, without reading all of them.
        return getTargetMongoTemplate(dbName).exists(query, entityClass, collection);
    }

    /**
     * The count ignores the page's skip and limit; the page itself applies them.
     */
    public <T> Page<T> findWithPage(String dbName, Pageable pageable, Class<T> tClass, Query query) {
        MongoTemplate template = getTargetMongoTemplate(dbName);
        // Counts on a copy made by Query.of, so the caller's query is left as it was, with -1
        // passed as limit and skip. For example, 45 matches give a total of 45 whatever page is
        // asked for.
        long total = template.count(Query.of(query).limit(-1).skip(-1), tClass);
        // A second copy takes the page's skip, limit and sort: page 2 of size 10 skips 20
        // documents and returns at most 10. The count and this find run separately, so a write
        // between them can make the total and the list disagree.
        List<T> list = template.find(Query.of(query).with(pageable), tClass);
        // PageImpl derives the page count from total and size: 45 matches at size 10 give 5 pages.
        return new PageImpl<>(list, pageable, total);
    }

    public <O> AggregationResults<O> aggregate(String dbName, Aggregation aggregation, Class<?> inputType, Class<O> outputType) {
        // Reads the collection mapped from inputType and maps each output document to outputType.
        return getTargetMongoTemplate(dbName).aggregate(aggregation, inputType, outputType);
    }

    public <O> AggregationResults<O> aggregate(String dbName, TypedAggregation<?> aggregation, Class<O> outputType) {
        // The input collection comes from the type carried by the TypedAggregation.
        return getTargetMongoTemplate(dbName).aggregate(aggregation, outputType);
    }

    public <O> AggregationResults<O> aggregate(String dbName, Aggregation aggregation, String collection, Class<O> outputType) {
        // Reads the named collection instead of one mapped from a class.
        return getTargetMongoTemplate(dbName).aggregate(aggregation, collection, outputType);
    }

    public BulkOperations bulkOps(String dbName, BulkOperations.BulkMode mode, Class<?> entityType) {
        // The returned BulkOperations only queues operations; nothing reaches the database until
        // its execute is called.
        return getTargetMongoTemplate(dbName).bulkOps(mode, entityType);
    }

    public Set<String> getCollectionNames(String dbName) {
        // Lists the collection names present in dbName.
        return getTargetMongoTemplate(dbName).getCollectionNames();
    }
}
