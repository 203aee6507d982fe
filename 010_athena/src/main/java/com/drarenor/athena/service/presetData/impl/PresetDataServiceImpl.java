/*
 * Reads preset documents by key, or by key and title, from the primary Mongo store. It turns them
 * into field lists or title-keyed maps. All three field-list methods go through
 * getPreSetFieldsConfig, which prefers the stored obj, re-serialized to JSON, and falls back to
 * the raw value string.
 */
package com.drarenor.athena.service.presetData.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.presetData.PresetDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Preset data lives in the primary database, one document per key.
 */
@Service
public class PresetDataServiceImpl implements PresetDataService {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Override
    public PresetData getPresetDataObject(String key) {
        // findOne yields the first match or null; getPreSetFieldsConfig treats null as an empty
        // field list.
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("key").is(key)), PresetData.class);
    }

    @Override
    public List<ModelField> getModelDrivenFieldsConfig(String tableName) {
        List<ModelField> fields = getPreSetFieldsConfig("modelDrivenFieldsConfig");
        // Only fields with isPk exactly true are renamed; null or false are skipped. With
        // tableName "order", each key field gets fieldId "order_id". forEach changes the list's
        // own elements, so the returned list carries the new ids.
        fields.stream().filter(f -> Boolean.TRUE.equals(f.getIsPk())).forEach(f -> f.setFieldId(tableName + "_id"));
        return fields;
    }

    @Override
    public List<ModelField> getApiModelDrivenFieldsConfig() {
        return getPreSetFieldsConfig("apiModelDrivenFieldsConfig");
    }

    /**
     * A new list each call (callers change the fields): the preset's obj, else its value, read as a list of fields.
     */
    @Override
    public List<ModelField> getPreSetFieldsConfig(String key) {
        PresetData presetData = getPresetDataObject(key);
        if (presetData == null) {
            return new ArrayList<>();
        }
        // An obj of any shape is written back to JSON text so one parseArray call handles both
        // storage forms.
        return JSON.parseArray(presetData.getObj() != null ? JSON.toJSONString(presetData.getObj()) : presetData.getValue(), ModelField.class);
    }

    @Override
    public Object getPresetDataObjByKeyAndTitle(String key, String title) {
        PresetData presetData = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("key").is(key).and("title").is(title)), PresetData.class);
        // Null both when no document matches and when the matching one has no obj.
        return presetData == null ? null : presetData.getObj();
    }

    @Override
    public Map<String, Object> getTitleMapPresetDataObjByKey(String key) {
        Map<String, Object> map = new HashMap<>();
        // Documents sharing a title overwrite each other, so the last one returned wins. The
        // HashMap keeps no order, and a null title becomes the null key.
        mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("key").is(key)), PresetData.class).forEach(p -> map.put(p.getTitle(), p.getObj()));
        return map;
    }
}
