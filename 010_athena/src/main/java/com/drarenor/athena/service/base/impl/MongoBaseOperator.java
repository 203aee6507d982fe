package com.drarenor.athena.service.base.impl;

import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.UpdateUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Reads and writes documents of one type, the type argument of the subclass (class X extends
 * MongoBaseOperator&lt;Doc&gt;), in the versioned database of the current branch.
 */
public abstract class MongoBaseOperator<T> {

    @Autowired
    protected MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @SuppressWarnings("unchecked")
    private final Class<T> documentClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), MongoBaseOperator.class);

    protected T queryOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, documentClass);
    }

    protected List<T> queryList(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, documentClass);
    }

    /**
     * The matches, oldest first (by createDate).
     */
    protected List<T> queryListByCreateTimeAsc(Query query) {
        return queryList(query.with(Sort.by(Sort.Direction.ASC, "createDate")));
    }

    protected void insert(T document) {
        mongoMultiVersionsRepositoryDecorator.insert(document);
    }

    /**
     * Sets the document's non-null fields on the first match of the query.
     */
    protected void update(T document, Query query) {
        mongoMultiVersionsRepositoryDecorator.updateFirst(query, UpdateUtils.getUpdate(document), documentClass);
    }

    protected void delete(Query query) {
        mongoMultiVersionsRepositoryDecorator.delete(query, documentClass);
    }
}
