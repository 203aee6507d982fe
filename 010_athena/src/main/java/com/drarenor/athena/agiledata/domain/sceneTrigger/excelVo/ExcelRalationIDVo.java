package com.drarenor.athena.agiledata.domain.sceneTrigger.excelVo;

import java.util.List;

import lombok.Data;

/**
 * ExcelRalationIDVo
 */
@Data
public class ExcelRalationIDVo {

    /**
     * 报表模板名称
     */
    private List<String> templateNameList;
    /**
     * 数据名称
     */
    private List<String> targetDataList;

    /**
     * 数据流名称
     */
    private List<String> dataStreamIdList;

    /**
     * 智能看板名称
     */
    private List<String> sceneIdList;

}
