/*
 * Reads and replaces the structured list of a mechanism in the versioned repository. Both
 * operations go through the shared byMechanismCode query.
 */
package com.drarenor.athena.service.component.impl;

import com.drarenor.athena.mongodb.domain.component.ComponentStructuredList;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.component.ComponentService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * One structured list per mechanism code, in the versioned database like the mechanisms themselves.
 */
@Service
public class ComponentServiceImpl implements ComponentService {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Override
    public ComponentStructuredList getComponentStructuredListByMechanismCode(String mechanismCode) {
        return mongoMultiVersionsRepositoryDecorator.findOne(byMechanismCode(mechanismCode), ComponentStructuredList.class);
    }

    @Override
    public void saveComponentStructuredList(ComponentStructuredList componentStructuredList) {
        // The delete must run before the insert, because in the reverse order the delete would
        // also remove the list just inserted. In this order, after a save only the inserted list
        // matches the code.
        mongoMultiVersionsRepositoryDecorator.delete(byMechanismCode(componentStructuredList.getMechanismCode()), ComponentStructuredList.class);
        mongoMultiVersionsRepositoryDecorator.insert(componentStructuredList);
    }

    /**
     * The query matches on the "mechanismCode" field, so a null code matches lists that have none.
     */
    private Query byMechanismCode(String mechanismCode) {
        return new Query(Criteria.where("mechanismCode").is(mechanismCode));
    }
}
