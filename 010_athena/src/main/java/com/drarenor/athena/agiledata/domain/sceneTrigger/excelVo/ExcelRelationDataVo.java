package com.drarenor.athena.agiledata.domain.sceneTrigger.excelVo;

import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplate;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;

import java.util.Map;

import lombok.Data;

/**
 *  ExcelRelationDataVo excel关联数据封装类
 */
@Data
public class ExcelRelationDataVo {

    /**
     * 语系
     */
    private Map<String, DictionaryValue> dictionaryValueMap;

    /**
     * 根据对应的uuid封装智能看板
     */
    private Map<String, SceneTemplate> sceneTemplateMap;

    /**
     * 根据对应的uuid封装数据流
     */
    private Map<String, DataFlow> dataFlowMap;

    /**
     * 活动排程
     */
    private Map<String, SceneTrigger> sceneTriggerMap;

    /**
     * 数据名称
     */
    private Map<String, ActionMetaData> dataNameMap;


}
