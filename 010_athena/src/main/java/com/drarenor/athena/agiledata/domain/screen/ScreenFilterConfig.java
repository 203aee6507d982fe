package com.drarenor.athena.agiledata.domain.screen;

import lombok.Data;

/**
 * 看板筛选器基础配置
 * {
 *     "basicConfig": { // 看板级筛选器相关
 *
 *     },
 *     "globalFiltering": { // 全域生效的分群
 *
 *     }
 * }
 */
@Data
public class ScreenFilterConfig {

    /**
     * 筛选器基础配置
     */
    private FilterBasicConfig basicConfig;

    /**
     * 筛选器全域生效的分群
     */
    private GlobalFiltering globalFiltering;
}
