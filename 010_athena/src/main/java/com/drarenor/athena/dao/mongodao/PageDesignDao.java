/*
 * Reads and inserts PageDesign documents through the multi-versions repository decorator. Reads go
 * by code, business code, application, service and model code, or by a caller-built Query.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Page designs of the current branch.
 */
@Repository
public class PageDesignDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public List<PageDesign> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, PageDesign.class);
    }

    public List<PageDesign> findByBusinessCode(String businessCode) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("businessCode").is(businessCode)), PageDesign.class);
    }

    public List<PageDesign> findByBusinessCodes(List<String> businessCodes) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("businessCode").in(businessCodes)), PageDesign.class);
    }

    public PageDesign findByCode(String code) {
        // Builds the same query as selectByCode, so both return the same kind of single match for
        // a code.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), PageDesign.class);
    }

    public List<PageDesign> findByCodesAndApplication(List<String> codes, String application) {
        // Both conditions must hold. For example, codes [X, Y] with application A return only the
        // pages among X and Y that belong to A.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("code").in(codes).and("application").is(application)), PageDesign.class);
    }

    public void insert(PageDesign entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public PageDesign selectByCode(String code) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), PageDesign.class);
    }

    public List<PageDesign> selectByAppCodeAndServiceCodeAndModelCode(PageDesign pageDesign) {
        // Only the probe's application, serviceCode and simpleModelCode are used; any other field
        // set on it is ignored. A null getter value becomes is(null), which also matches pages
        // where that field is missing.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(pageDesign.getApplication())
                .and("serviceCode").is(pageDesign.getServiceCode()).and("simpleModelCode").is(pageDesign.getSimpleModelCode())), PageDesign.class);
    }
}
