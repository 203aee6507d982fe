package com.drarenor.athena.agiledata.domain.sceneTrigger;

import lombok.Data;

/**
 * Class Name: ShowData
 * Description: 模板的showData
 */
@Data
public class ShowData {
    /**
     * 大表id，_id，bi_dataset
     */
    private BasicConfig basicConfig;
    /**
     * 固定活动show
     */
    private ShowConfig showConfig;
    /**
     * 默认时间范围
     */
    private DefaultConfig defaultConfig;
}
