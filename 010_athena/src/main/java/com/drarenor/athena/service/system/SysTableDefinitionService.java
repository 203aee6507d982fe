package com.drarenor.athena.service.system;

import com.drarenor.athena.mongodb.domain.system.SysBranchCollection;
import com.drarenor.athena.mongodb.domain.system.SysTableDefinition;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;

import java.util.List;

/**
 * The design collections of an application (t_collection_pk) and the collections that take part
 * in branches (sys_branchCollection), those in use only.
 */
public interface SysTableDefinitionService {

    /**
     * The collections compiled (and archived) with an application.
     */
    List<CollectionPKPO> getOpenCompileCollection();

    /**
     * The collections backed up before an application is deleted.
     */
    List<CollectionPKPO> getDeleteApplicationNeedBakCollection();

    /**
     * The collections an application's documents are deleted from.
     */
    List<CollectionPKPO> getDeleteApplicationCollection();

    List<SysBranchCollection> getOpenSysBranchCollection();

    /**
     * Each application collection with the field naming its application.
     */
    List<SysTableDefinition> getAllTableDefinitions();
}
