/*
 * Implements extend field storage on Mongo: each read and delete filters on primaryKey and
 * sceneCode through one shared query builder, and the narrower delete adds secondKey. Copying
 * reads the source object's fields with the same query, clones each one and inserts them all in
 * one batch under the new primary key.
 */
package com.drarenor.athena.service.extendField.impl;

import com.drarenor.athena.dao.mongodao.extend.ExtendFieldMongoDao;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.extendField.ExtendFieldService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ExtendFieldServiceImpl implements ExtendFieldService {

    @Autowired
    private ExtendFieldMongoDao extendFieldMongoDao;

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Override
    public List<ExtendField> getExtendFieldData(String primaryKey, String sceneCode) {
        return extendFieldMongoDao.find(byPkAndSc(primaryKey, sceneCode));
    }

    @Override
    public void deleteExtendFieldByPkAndSc(String primaryKey, String sceneCode) {
        extendFieldMongoDao.delete(byPkAndSc(primaryKey, sceneCode));
    }

    @Override
    public void deleteExtendFieldByPkAndSkAndSc(String primaryKey, String secondKey, String sceneCode) {
        Query query = byPkAndSc(primaryKey, sceneCode);
        // Added to the pk-and-scene query, so only the fields of that second key are removed.
        query.addCriteria(Criteria.where("secondKey").is(secondKey));
        extendFieldMongoDao.delete(query);
    }

    @Override
    public void copyExtendFields(String primaryKey, String sceneCode, String newPrimaryKey) {
        List<ExtendField> extendFields = getExtendFieldData(primaryKey, sceneCode);
        // When the source object has no fields in the scene (an empty or null list), the method
        // returns before inserting anything.
        if (CollectionUtils.isEmpty(extendFields)) {
            return;
        }
        List<ExtendField> copies = new ArrayList<>();
        for (ExtendField extendField : extendFields) {
            ExtendField copy = new ExtendField();
            BeanUtils.copyProperties(extendField, copy);
            // Cleared so the copy does not carry the source document's object id into the insert.
            copy.setObjectId(null);
            // Each copy gets a new code made from the source field's application with the EI
            // prefix, instead of keeping the copied code.
            copy.setCode(buildGeneratorCodeUtil.createStandardCode(extendField.getApplication(), "EI"));
            copy.setPrimaryKey(newPrimaryKey);
            copies.add(copy);
        }
        extendFieldMongoDao.insertAll(copies);
    }

    private Query byPkAndSc(String primaryKey, String sceneCode) {
        return new Query(Criteria.where("primaryKey").is(primaryKey).and("sceneCode").is(sceneCode));
    }
}
