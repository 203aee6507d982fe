package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * Class Name: SceneTemp
 * Description: 场景推荐结果输出 temp字段
 */
@Data
public class SceneTemp {
    /**
     * 	场景相关模板数据code
     */
    private String tempCode;
    /**
     * 	场景相关模板数据id
     */
    private String targetId;
    /**
     * 	场景相关模板数据名称
     */
    private String targetName;
    /**
     * 	场景相关模板数据code
     */
    private String templateCode;
    /**
     * 	场景相关模板数据名称
     */
    private String templateName;
    /**
     * 	多语言文本内容
     */
    private Map<String, MultiLanguageDTO> lang;
}
