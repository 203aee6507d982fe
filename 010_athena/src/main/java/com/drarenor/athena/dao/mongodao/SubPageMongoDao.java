/*
 * Updates SubPage documents and lists them for a caller-built query, through the multi-versions
 * repository decorator.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.pagedesign.SubPage;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Sub-pages of page designs, in the current branch.
 */
@Repository
public class SubPageMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void update(SubPage entity) {
        // Uses save, so the entity is handed over whole rather than as a set of changed fields.
        mongoMultiVersionsRepositoryDecorator.save(entity);
    }

    public List<SubPage> querySubPageList(Query query) {
        // The caller's Query decides filter, sort and paging; none are added here.
        return mongoMultiVersionsRepositoryDecorator.find(query, SubPage.class);
    }
}
