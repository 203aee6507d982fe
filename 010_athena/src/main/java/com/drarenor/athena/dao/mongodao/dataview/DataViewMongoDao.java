/*
 * Queries and changes data views (DataView) through the multi-versions repository decorator. The
 * named lookups build equality or in filters on businessCode and productCode and route through the
 * generic find, so every read ends in that one decorator call.
 */
package com.drarenor.athena.dao.mongodao.dataview;

import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Data views of the current branch; a data view belongs to a business object (businessCode) of a
 * service (productCode).
 */
@Repository
public class DataViewMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public DataView findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, DataView.class);
    }

    public List<DataView> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, DataView.class);
    }

    public List<DataView> findByBusinessCode(String businessCode) {
        return find(new Query(Criteria.where("businessCode").is(businessCode)));
    }

    public List<DataView> findByBusinessCodes(List<String> businessCodes) {
        // Matches views whose businessCode is any of the given codes; an empty list matches no
        // views.
        return find(new Query(Criteria.where("businessCode").in(businessCodes)));
    }

    public List<DataView> findByProductCodeAndBusinessCode(String productCode, String businessCode) {
        // Requires both codes to match, which narrows findByBusinessCode to one service.
        return find(new Query(Criteria.where("productCode").is(productCode).and("businessCode").is(businessCode)));
    }

    public void insert(DataView dataView) {
        mongoMultiVersionsRepositoryDecorator.insert(dataView);
    }

    public void deleteByCode(String code) {
        // Removes every view with this code, not only the first one.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("code").is(code)), DataView.class);
    }
}
