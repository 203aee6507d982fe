package com.drarenor.athena.service.transformActionRule.impl;

import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.mongodb.domain.action.TransformActionRule;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.transformActionRule.TransformActionRuleService;
import com.drarenor.athena.utils.QueryUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transform rules (TransformActionRule) of an application's actions.
 */
@Service
public class TransformActionRuleServiceImpl implements TransformActionRuleService {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * The rules of the source application go in as new documents; the codes of the copy mapping are replaced in
     * their JSON, so they belong to the target application and point at the copied actions and rules.
     */
    @Override
    public void copyTransformActionRule(ApplicationCopyMappingDto applicationCopyMappingDto) {
        List<TransformActionRule> rules = mongoMultiVersionsRepositoryDecorator.find(
                QueryUtils.findByApplication(applicationCopyMappingDto.getSourceAppCode()), TransformActionRule.class);
        List<TransformActionRule> copies = rules.stream().map(rule -> {
            rule.setObjectId(null);
            rule.setCreateBy(null);
            rule.setCreateDate(null);
            rule.setEditBy(null);
            rule.setEditDate(null);
            String json = applicationCopyMappingDto.getGson().toJson(rule);
            for (String code : applicationCopyMappingDto.getMapping().keySet()) {
                json = json.replaceAll(code, applicationCopyMappingDto.getMapping().get(code));
            }
            return applicationCopyMappingDto.getGson().fromJson(json, TransformActionRule.class);
        }).collect(Collectors.toList());
        copies.forEach(mongoMultiVersionsRepositoryDecorator::insert);
    }
}
