/*
 * Reads and writes ApplicationRelation records through the multi-version Mongo repository,
 * matching on appCode, code and type. Only updateAppRelationWithSpecifyType also reads the primary
 * repository, to find the Application's name when it has to build a new relation. The two
 * updateMulti methods set one field on every matching record in a single call, without reading the
 * records first.
 */
package com.drarenor.athena.service.application.impl;

import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.utils.QueryUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class ApplicationRelationServiceImpl implements ApplicationRelationService {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Override
    public List<ApplicationRelation> queryByApplicationAndCode(String appCode, String code) {
        // Both criteria are exact matches, so the list can hold several relations with the same
        // appCode and code that differ in type.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("appCode").is(appCode).and("code").is(code)), ApplicationRelation.class);
    }

    @Override
    public void save(ApplicationRelation applicationRelation) {
        mongoMultiVersionsRepositoryDecorator.save(applicationRelation);
    }

    @Override
    public void updateTenantId(String code, TreeNodeTypeEnum type, String tenantId) {
        // Matches on the enum's code rather than its name. Every relation with that code and type
        // gets the tenant, whatever its appCode.
        mongoMultiVersionsRepositoryDecorator.updateMulti(new Query(Criteria.where("code").is(code).and("type").is(type.getCode())),
                new Update().set("tenantId", tenantId), ApplicationRelation.class);
    }

    @Override
    public void updateAppName(String appCode, String appName) {
        // Keeps the denormalised appName of every relation of the application in step with a
        // renamed application.
        mongoMultiVersionsRepositoryDecorator.updateMulti(new Query(Criteria.where("appCode").is(appCode)),
                new Update().set("appName", appName), ApplicationRelation.class);
    }

    @Override
    public void updateAppRelationWithSpecifyType(String appCode, String code, String name, String type) {
        // This is an upsert on appCode, code and type. A found relation keeps all its other fields
        // and only its name changes. Example: no match for ("app1", "t1", "task") builds a
        // relation with those three keys and an appName taken from the Application whose code is
        // app1, or a null appName if there is no such application.
        Query query = new Query(Criteria.where("appCode").is(appCode).and("code").is(code).and("type").is(type));
        ApplicationRelation relation = mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationRelation.class);
        if (relation == null) {
            Application application = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(appCode), Application.class);
            relation = ApplicationRelation.builder().appCode(appCode).appName(application == null ? null : application.getName())
                    .code(code).type(type).build();
        }
        // Set after the branch, so found and newly built relations both carry the name before the
        // save.
        relation.setName(name);
        mongoMultiVersionsRepositoryDecorator.save(relation);
    }
}
