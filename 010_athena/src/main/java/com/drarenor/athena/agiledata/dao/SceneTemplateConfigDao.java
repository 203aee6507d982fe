/*
 * Saves scene template configs with one batch call to the multi-versions Mongo decorator;
 * SceneTemplateConfig maps to the agiledata_scene_template_config collection.
 */
package com.drarenor.athena.agiledata.dao;

import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * @Desc :场景模板配置表 Dao
 */
@Repository
public class SceneTemplateConfigDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void insertBatch(List<SceneTemplateConfig> configList) {
        mongoMultiVersionsRepositoryDecorator.insertAll(configList);
    }
}
