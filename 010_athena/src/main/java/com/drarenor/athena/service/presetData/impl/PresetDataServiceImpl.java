package com.drarenor.athena.service.presetData.impl;

import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.presetData.PresetDataService;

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
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("key").is(key)), PresetData.class);
    }
}
