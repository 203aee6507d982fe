/*
 * Finds model grants by the tenant they were given to, reading ModelTenantAuth records through the
 * Mongo repository decorator.
 */
package com.drarenor.athena.mlops.dao.tenant;

import com.drarenor.athena.mlops.domain.tenant.ModelTenantAuth;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Which tenants may use which models.
 */
@Repository
public class SysModelTenantAuthDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public List<ModelTenantAuth> findByAuthTenantId(String authTenantId) {
        // An exact match on authTenantId; each record found pairs that tenant with one
        // application.
        return mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("authTenantId").is(authTenantId)), ModelTenantAuth.class);
    }
}
