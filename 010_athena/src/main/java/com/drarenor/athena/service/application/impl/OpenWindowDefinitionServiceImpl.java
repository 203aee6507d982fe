/*
 * Turns one stored OpenWindowDefinition into a flat list of code/value parameter items, and turns
 * such a list back into a definition. getOpenWindowDataByCode serialises the definition to JSON
 * with fastjson and emits one item per property. saveOpenWindowData maps the items back onto the
 * bean by property name. Both directions skip the names in NOT_PARAMS, so objectId and audit
 * fields never travel through the item list.
 */
package com.drarenor.athena.service.application.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.OpenWindowDefinition;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.application.OpenWindowDefinitionService;
import com.drarenor.athena.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenWindowDefinitionServiceImpl implements OpenWindowDefinitionService {

    /**
     * Stored properties that are not parameters of the definition.
     */
    private static final List<String> NOT_PARAMS = Arrays.asList("objectId", "createBy", "createDate", "editBy", "editDate", "isMigrate");

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Override
    public List<ApplicationParamConfigDto> getOpenWindowDataByCode(String key, String locale) {
        // Returns null rather than an empty list when no definition has the key.
        OpenWindowDefinition definition = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(key), OpenWindowDefinition.class);
        if (definition == null) {
            return null;
        }
        // The title is replaced by its translation only when lang has a non-empty "title" entry
        // for this locale. Otherwise the stored title stays.
        if (definition.getLang() != null && definition.getLang().get("title") != null
                && StringUtils.isNotEmpty(definition.getLang().get("title").get(locale))) {
            definition.setTitle(definition.getLang().get("title").get(locale));
        }
        List<ApplicationParamConfigDto> items = new ArrayList<>();
        // Every property left after the NOT_PARAMS filter becomes one item whose code is the
        // property name, including lang and the possibly translated title.
        for (Map.Entry<String, Object> property : ((JSONObject) JSON.toJSON(definition)).entrySet()) {
            if (!NOT_PARAMS.contains(property.getKey())) {
                ApplicationParamConfigDto item = new ApplicationParamConfigDto();
                item.setCode(property.getKey());
                item.setValue(property.getValue());
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void deleteOpenWindowDataByCode(String key) {
        // Removes the definitions that match the key.
        mongoMultiVersionsRepositoryDecorator.remove(QueryUtils.findByKey(key), OpenWindowDefinition.class);
    }

    @Override
    public void saveOpenWindowData(ApplicationParam applicationParam) {
        JSONObject properties = new JSONObject();
        for (ApplicationParamConfigDto item : applicationParam.getValue()) {
            // Items named in NOT_PARAMS are dropped, so objectId can only come from the stored
            // record looked up below.
            if (!NOT_PARAMS.contains(item.getCode())) {
                properties.put(item.getCode(), item.getValue());
            }
        }
        // application and tenantId are then overwritten from the param, whatever the items held
        // for them.
        OpenWindowDefinition definition = properties.toJavaObject(OpenWindowDefinition.class);
        definition.setApplication(applicationParam.getAppCode());
        definition.setTenantId(applicationParam.getTenantId());
        // Lookup by the key taken from the items. A match lends its objectId, so the save replaces
        // that definition; with no match, objectId stays as the items left it, which is null.
        OpenWindowDefinition stored = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey(definition.getKey()), OpenWindowDefinition.class);
        if (stored != null) {
            definition.setObjectId(stored.getObjectId());
        }
        mongoMultiVersionsRepositoryDecorator.save(definition);
    }
}
