/*
 * Reads design collections from the MySQL table through CollectionPKMapper, keeping only rows
 * whose abandon column holds IN_USE. Branch collections come from the primary Mongo database
 * instead. The backup list, the delete list and the table definitions are all derived from the
 * same in-use query, so one filter governs compile, backup and delete alike.
 */
package com.drarenor.athena.service.system.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.mongodb.domain.system.SysBranchCollection;
import com.drarenor.athena.mongodb.domain.system.SysTableDefinition;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.service.system.SysTableDefinitionService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class SysTableDefinitionServiceImpl implements SysTableDefinitionService {
    /**
     * Value of the abandon column that marks a row in use; rows with any other value are left out
     * of the mapper query.
     */
    private static final int IN_USE = 0;

    @Autowired
    private CollectionPKMapper collectionPKMapper;

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Override
    public List<CollectionPKPO> getOpenCompileCollection() {
        return collectionPKMapper.selectList(new QueryWrapper<CollectionPKPO>().eq("abandon", IN_USE));
    }

    @Override
    public List<CollectionPKPO> getDeleteApplicationNeedBakCollection() {
        // Returns the same list as getOpenCompileCollection, so changing that filter also changes
        // what is backed up before an application is deleted.
        return getOpenCompileCollection();
    }

    @Override
    public List<CollectionPKPO> getDeleteApplicationCollection() {
        // Again the in-use list; the collections deleted from are exactly those backed up.
        return getOpenCompileCollection();
    }

    @Override
    public List<SysBranchCollection> getOpenSysBranchCollection() {
        // Filters on SysBranchCollection.VALID_ABANDON, not on IN_USE, so the two sources can use
        // different markers for "in use".
        return mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("abandon").is(SysBranchCollection.VALID_ABANDON)), SysBranchCollection.class);
    }

    @Override
    public List<SysTableDefinition> getAllTableDefinitions() {
        // Builds a new definition for each in-use row, carrying only collection and
        // applicationKey; every other field keeps SysTableDefinition's defaults, and no rows give
        // an empty list.
        return getOpenCompileCollection().stream().map(collectionPK -> {
            SysTableDefinition definition = new SysTableDefinition();
            definition.setCollection(collectionPK.getCollection());
            definition.setApplicationKey(collectionPK.getApplicationKey());
            return definition;
        }).collect(Collectors.toList());
    }
}
