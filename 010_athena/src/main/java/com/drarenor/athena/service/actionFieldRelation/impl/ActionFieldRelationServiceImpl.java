package com.drarenor.athena.service.actionFieldRelation.impl;

import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.actionFieldRelation.ActionFieldRelationService;
import com.drarenor.athena.utils.QueryUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Field relations (collection of ActionFieldRelation) link a field of one action to a field of another.
 */
@Service
public class ActionFieldRelationServiceImpl implements ActionFieldRelationService {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Each relation of the source application is inserted anew, with every code of the copy mapping (application,
     * tenant, action ids ...) replaced in it, the way the application copy rewrites its other documents.
     */
    @Override
    public void copyActionFieldRelation(ApplicationCopyMappingDto applicationCopyMappingDto) {
        for (ActionFieldRelation relation : mongoMultiVersionsRepositoryDecorator.find(
                QueryUtils.findByApplication(applicationCopyMappingDto.getSourceAppCode()), ActionFieldRelation.class)) {
            relation.setObjectId(null);
            relation.setCreateBy(null);
            relation.setCreateDate(null);
            relation.setEditBy(null);
            relation.setEditDate(null);
            String value = applicationCopyMappingDto.getGson().toJson(relation);
            for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                value = value.replaceAll(entry.getKey(), entry.getValue());
            }
            mongoMultiVersionsRepositoryDecorator.insert(applicationCopyMappingDto.getGson().fromJson(value, ActionFieldRelation.class));
        }
    }
}
