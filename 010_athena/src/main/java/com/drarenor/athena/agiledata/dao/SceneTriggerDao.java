package com.drarenor.athena.agiledata.dao;

import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;

import lombok.Data;

@Data
public class SceneTriggerDao {
    private SceneTrigger openSceneTrigger;
    private SceneTrigger sceneTrigger;
}
