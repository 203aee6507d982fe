/*
 * Reads and removes the stored links between custom control types and the designer objects that
 * use them, looked up by target code, by control type or by plugin code.
 */
package com.drarenor.athena.service.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation;

import java.util.List;

public interface CustomControlRelationService {

    void deleteByTargetCode(String targetCode);

    List<CustomControlRelation> getRelationInfoList(String customControlType);

    List<String> getUsedControlTypes(String adpCode);
}
