/*
 * Reads and writes BusinessDirModel documents through the multi-versions repository decorator,
 * building one Query per call. Each Query uses Criteria equality or $in matches on code,
 * businessCode, serviceCode and application. Lookups by several fields chain the conditions with
 * and(), so every one of them must hold. The find(Query) and findOne(Query) pass-throughs let a
 * service supply its own query, and updateById goes through save with no separate update document.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Business directory nodes of the current branch.
 */
@Repository
public class BusinessMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void deleteByBusinessCode(String businessCode) {
        // Removes every document whose businessCode equals the argument, not only the first. For a
        // null argument, is(null) also hits documents where the field is null or missing.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("businessCode").is(businessCode)), BusinessDirModel.class);
    }

    public List<BusinessDirModel> findByApplication(String application) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(application)), BusinessDirModel.class);
    }

    public List<BusinessDirModel> findByApplicationAndBusinessCode(String application, String businessCode) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(application).and("businessCode").is(businessCode)), BusinessDirModel.class);
    }

    public BusinessDirModel findByBusinessCodeAndServiceCode(String businessCode, String serviceCode) {
        // Returns a single document; if several nodes share the same business and service code,
        // only one of them comes back.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("businessCode").is(businessCode).and("serviceCode").is(serviceCode)), BusinessDirModel.class);
    }

    public BusinessDirModel findByCode(String code) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), BusinessDirModel.class);
    }

    public List<BusinessDirModel> findByCodes(List<String> codes) {
        // An empty codes list gives an $in with no values, which matches nothing, so the result is
        // empty.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("code").in(codes)), BusinessDirModel.class);
    }

    public BusinessDirModel findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, BusinessDirModel.class);
    }

    public List<BusinessDirModel> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, BusinessDirModel.class);
    }

    public void insert(BusinessDirModel entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public void updateById(BusinessDirModel entity) {
        mongoMultiVersionsRepositoryDecorator.save(entity);
    }

    /**
     * Business nodes of an application, of one business code when it is given.
     */
    public List<BusinessDirModel> find(String application, String businessCode) {
        Criteria criteria = Criteria.where("application").is(application);
        if (businessCode != null) {
            // The result of and() is not reassigned, yet the condition still applies because
            // Criteria.and appends to the chain shared with criteria. A null businessCode skips
            // the filter entirely, unlike is(null). For example, application A with businessCode
            // null returns every node of A.
            criteria.and("businessCode").is(businessCode);
        }
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), BusinessDirModel.class);
    }
}
