/*
 * Declares the moving of business collection data within a branch: generating primary-key lists
 * and data sets from an application, importing them into another application with flags for
 * overwriting and key remapping, and replacing one code value inside given collection data.
 */
package com.drarenor.athena.service.application;

import com.drarenor.athena.domain.system.CollectionData;
import com.drarenor.athena.domain.system.CollectionPk;
import com.drarenor.athena.domain.system.PkValueMap;
import java.util.List;
import java.util.Map;

public interface ApplicationMigrateService {
    List<CollectionPk> generateBusinessCollectionPk(String application, String branch);

    List<CollectionData> generateBusinessCollectionData(String application, String branch);

    /**
     * allPkValueMapList is passed next to pkValueMapList so that remapping can consult key
     * mappings beyond the current batch. The returned map carries the import's result.
     */
    Map<String,Object> importBusinessCollectionData(String application, String fromApplication, String branch, List<CollectionData> collectionDataList, List<PkValueMap> pkValueMapList, boolean overwrite, boolean replacePkValue, List<PkValueMap> allPkValueMapList);

    void singleReplaceCode(String application, List<CollectionData> collectionDataList, String oldValue, String newValue, String collectionName);
}
