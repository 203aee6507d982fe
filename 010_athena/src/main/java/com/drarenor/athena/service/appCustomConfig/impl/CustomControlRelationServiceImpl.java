/*
 * Passes each relation-service call straight to the Mongo DAO, changing only the argument shapes
 * the DAO expects.
 */
package com.drarenor.athena.service.appCustomConfig.impl;

import com.drarenor.athena.dao.mongodao.appCustomConfig.CustomControlRelationMongoDao;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation;
import com.drarenor.athena.service.appCustomConfig.CustomControlRelationService;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomControlRelationServiceImpl implements CustomControlRelationService {

    @Autowired
    private CustomControlRelationMongoDao customControlRelationMongoDao;

    @Override
    public void deleteByTargetCode(String targetCode) {
        customControlRelationMongoDao.deleteByTargetCode(targetCode);
    }

    @Override
    public List<CustomControlRelation> getRelationInfoList(String customControlType) {
        // The DAO query takes a list of types, so the single type is wrapped in a one-element
        // list.
        return customControlRelationMongoDao.selectRelationByType(Collections.singletonList(customControlType));
    }

    @Override
    public List<String> getUsedControlTypes(String adpCode) {
        // The second argument is null, so the lookup goes by adpCode, which the event manager
        // stores as each relation's sourceCode.
        return customControlRelationMongoDao.selectControlTypeBySourceCodeAndType(adpCode, null);
    }
}
