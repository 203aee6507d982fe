package com.drarenor.athena.service.application;

import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;

import java.util.List;

public interface ApplicationRelationService {

    List<ApplicationRelation> queryByApplicationAndCode(String appCode, String code);

    void save(ApplicationRelation applicationRelation);

    void updateTenantId(String code, TreeNodeTypeEnum type, String tenantId);

    void updateAppName(String appCode, String appName);

    /**
     * Keeps the relation of the object (code, type) to the application with the object's current
     * name, creating it when there is none.
     */
    void updateAppRelationWithSpecifyType(String appCode, String code, String name, String type);
}
